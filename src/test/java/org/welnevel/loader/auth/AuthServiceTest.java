/*
 * Runs the whole sign-in cycle against the shared StandIn process. The steps are: login, restoring
 * the saved session, refreshing an expired Minecraft token, treating an unusable token file as
 * signed out, and logging out. Each step uses a new AuthService, so state carries over only
 * through LoaderConfig.tokensFile().
 */
package org.welnevel.loader.auth;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.welnevel.loader.LauncherSettings;
import org.welnevel.loader.LoaderConfig;
import org.welnevel.loader.StandIns;
import org.welnevel.loader.util.Http;
import org.welnevel.loader.util.Json;

import stubs.SignIn;

class AuthServiceTest {
    @TempDir Path home;

    @BeforeEach
    void setUp() throws Exception {
        // shared() starts the process on first use and copies its client properties into system
        // properties. The later user.home change does not touch those properties.
        StandIns.shared();
        System.setProperty("user.home", home.toString());
    }

    /** The user signs in on the verification page that the dialog opens, as the account Alex. */
    private static Session login(AuthService auth) throws Exception {
        // The callback acts as the user. It requests the direct link itself, appending the name
        // Alex, instead of opening a page. Any failure is rethrown unchecked so that login sees
        // it.
        return auth.login((uri, code, direct) -> {
            try {
                Http.getString(direct + "&name=Alex");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    void loginRestoreRefreshAndLogout() throws Exception {
        LauncherSettings.load(); // as Main does, before any sign-in
        Session session = login(new AuthService());
        assertEquals("Alex", session.username());
        // The expected UUID comes from SignIn.uuidOf, so the same name always gives the same UUID.
        assertEquals(SignIn.uuidOf("Alex"), session.uuid());
        assertTrue(Files.exists(LoaderConfig.tokensFile()));

        AuthService next = new AuthService();
        assertTrue(next.restore());
        assertTrue(next.isSignedIn());
        assertEquals("Alex", next.cachedName());

        // With the Minecraft token expired, restore() refreshes it through the stand-in and saves it.
        JsonObject saved = Json.parseObject(Files.readString(LoaderConfig.tokensFile()));
        JsonObject mc = minecraftToken(saved);
        String old = mc.get("token").getAsString();
        // An expiry of 0 ms is long past, which forces restore() down its refresh path.
        mc.addProperty("expireTimeMs", 0);
        Files.writeString(LoaderConfig.tokensFile(), saved.toString());
        AuthService refreshed = new AuthService();
        assertTrue(refreshed.restore());
        JsonObject again = minecraftToken(Json.parseObject(Files.readString(LoaderConfig.tokensFile())));
        // A different token with a future expiry read back from the file shows the refresh was
        // both done and saved.
        assertNotEquals(old, again.get("token").getAsString());
        assertTrue(again.get("expireTimeMs").getAsLong() > System.currentTimeMillis());
        assertEquals("Alex", refreshed.session().username());

        // An empty object holds no tokens. restore() must report false rather than throw.
        Files.writeString(LoaderConfig.tokensFile(), "{}");
        AuthService invalid = new AuthService();
        assertFalse(invalid.restore(), "invalid tokens mean signed out");
        assertFalse(invalid.isSignedIn());

        refreshed.logout();
        // logout removes the token file, so a later restore has nothing to load.
        assertFalse(Files.exists(LoaderConfig.tokensFile()));
        assertFalse(new AuthService().restore());
    }

    /**
     * The key of the Minecraft token is not assumed. It is found by shape: an object with
     * expireTimeMs and type "Bearer". An AssertionError is thrown if none exists.
     */
    private static JsonObject minecraftToken(JsonObject saved) {
        for (String key : saved.keySet()) {
            JsonObject o = Json.obj(saved, key);
            if (o != null && o.has("expireTimeMs") && "Bearer".equals(Json.string(o, "type", null))) return o;
        }
        throw new AssertionError("no Minecraft token in " + saved);
    }
}
