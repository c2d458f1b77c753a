/*
 * Pins down how Rules.allowed evaluates Mojang-style rule lists. It also covers how
 * Arguments.parse builds argument lists from both the arguments object and the legacy
 * minecraftArguments string. The cases use the host's own OS and arch names from OsUtil, so they
 * pass on any host. beos and mips serve as names that never match.
 */
package org.welnevel.loader.install;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.welnevel.loader.util.Json;
import org.welnevel.loader.util.OsUtil;

class RulesArgumentsTest {
    private static JsonArray rules(String json) {
        return Json.parseArray(json);
    }

    @Test
    void osNameAndArchMustBothMatchAndTheLastMatchingRuleWins() {
        String os = OsUtil.mojangOs(), arch = OsUtil.mojangArch();
        // A null rule list means allowed.
        assertTrue(Rules.allowed(null));
        assertTrue(Rules.allowed(rules("[{\"action\":\"allow\",\"os\":{\"name\":\"" + os + "\"}}]")));
        // The only rule names another OS and so does not match. With no matching rule the result
        // is disallowed.
        assertFalse(Rules.allowed(rules("[{\"action\":\"allow\",\"os\":{\"name\":\"beos\"}}]")));
        assertTrue(Rules.allowed(rules("[{\"action\":\"allow\",\"os\":{\"name\":\"" + os + "\",\"arch\":\"" + arch + "\"}}]")));
        // The OS name matches but the arch does not, so the rule does not apply.
        assertFalse(Rules.allowed(rules("[{\"action\":\"allow\",\"os\":{\"name\":\"" + os + "\",\"arch\":\"mips\"}}]")));
        // allow everywhere, then disallow this OS: the later rule wins
        assertFalse(Rules.allowed(rules("[{\"action\":\"allow\"},{\"action\":\"disallow\",\"os\":{\"name\":\"" + os + "\"}}]")));
        // The disallow names another OS and does not match, so the earlier allow still decides.
        assertTrue(Rules.allowed(rules("[{\"action\":\"allow\"},{\"action\":\"disallow\",\"os\":{\"name\":\"beos\"}}]")));
    }

    @Test
    void argumentsApplyRulesAndFeatureRulesNeverApply() {
        // %s is filled with the host OS, so the second conditional entry always matches.
        var version = Json.parseObject("""
                {"arguments":{"game":["--username","${auth_player_name}",
                  {"rules":[{"action":"allow","features":{"is_demo_user":true}}],"value":"--demo"},
                  {"rules":[{"action":"allow","os":{"name":"%s"}}],"value":["--a","--b"]},
                  {"rules":[{"action":"allow","os":{"name":"beos"}}],"value":"--never"}]}}
                """.formatted(OsUtil.mojangOs()));
        // --demo is dropped because feature rules never apply. The matching array value is spliced
        // in order as --a, --b. --never is dropped. Placeholders are returned unexpanded.
        assertEquals(List.of("--username", "${auth_player_name}", "--a", "--b"), Arguments.parse(version, "game"));
        // A missing jvm list gives an empty list, not null.
        assertEquals(List.of(), Arguments.parse(version, "jvm"));
    }

    @Test
    void legacyMinecraftArgumentsAreSplitOnSpaces() {
        var legacy = Json.parseObject("{\"minecraftArguments\":\"--username  ${auth_player_name} --version x\"}");
        // The double space produces no empty token. Legacy versions have no jvm arguments.
        assertEquals(List.of("--username", "${auth_player_name}", "--version", "x"), Arguments.parse(legacy, "game"));
        assertEquals(List.of(), Arguments.parse(legacy, "jvm"));
    }
}
