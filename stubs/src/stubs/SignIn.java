/*
 * No token issued here is checked for age: an MSA access token stays valid past its expires_in of
 * 3600 and a Minecraft token past 86400, whereas the real services reject expired tokens.
 */
package stubs;

import static stubs.StandIn.arr;
import static stubs.StandIn.obj;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Microsoft's sign-in (login.live.com), Xbox Live (device.auth.xboxlive.com,
 * sisu.xboxlive.com) and Minecraft services (api.minecraftservices.com), answering the requests
 * that MinecraftAuth makes for a device-code sign-in. A code is approved by a GET of the
 * verification page with {@code otc=<code>} and the account's {@code name}, which stands for the
 * user signing in on Microsoft's page. Every token is random, remembered for the account it was
 * issued to and checked when it comes back; the profile is that account's name with a UUID
 * derived from the name.
 */
public final class SignIn {
    static final String VERIFICATION_URI = "https://login.live.com/oauth20_remoteconnect.srf";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final class DeviceCode {
        final String userCode;
        final Instant expires = Instant.now().plusSeconds(900);
        volatile String account;

        DeviceCode(String userCode) {
            this.userCode = userCode;
        }
    }

    private final Map<String, DeviceCode> deviceCodes = new ConcurrentHashMap<>();
    private final Map<String, String> userCodes = new ConcurrentHashMap<>();
    /** Token to account, one map for each kind of token. */
    private final Map<String, String> msaAccess = new ConcurrentHashMap<>(), msaRefresh = new ConcurrentHashMap<>(),
            xboxTokens = new ConcurrentHashMap<>(), minecraftTokens = new ConcurrentHashMap<>();
    private final Map<String, String> userHashes = new ConcurrentHashMap<>();
    private final Set<String> deviceTokens = ConcurrentHashMap.newKeySet();

    private SignIn() {}

    /** The profile UUID of an account: derived from its name, so the same account keeps one UUID. */
    public static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("stand-in account:" + name).getBytes(StandardCharsets.UTF_8));
    }

    static void publish(StandIn s) {
        SignIn in = new SignIn();
        s.route("login.live.com", in::live);
        s.route("device.auth.xboxlive.com", r -> r.path().equals("/device/authenticate") ? in.device() : null);
        s.route("sisu.xboxlive.com", r -> r.path().equals("/authorize") ? in.sisu(r) : null);
        s.route("api.minecraftservices.com", in::minecraft);
    }

    private static String token() {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static StandIn.Reply error(int status, String error, String description) {
        return StandIn.Reply.json(status, obj("error", error, "error_description", description));
    }

    private StandIn.Reply live(StandIn.Request r) {
        switch (r.path()) {
            case "/oauth20_connect.srf": {
                Map<String, String> form = r.form();
                if (!"device_code".equals(form.get("response_type")) || form.get("client_id") == null) {
                    return error(400, "invalid_request", "Expected response_type=device_code and a client_id.");
                }
                String deviceCode = token();
                String userCode = token().substring(0, 8).toUpperCase();
                deviceCodes.put(deviceCode, new DeviceCode(userCode));
                userCodes.put(userCode, deviceCode);
                return StandIn.Reply.json(200, obj("device_code", deviceCode, "user_code", userCode,
                        "verification_uri", VERIFICATION_URI, "expires_in", 900, "interval", 1));
            }
            case "/oauth20_token.srf":
                return redeem(r.form());
            case "/oauth20_remoteconnect.srf":
                return approve(r.query().get("otc"), r.query().get("name"));
            default:
                return null;
        }
    }

    /** The token endpoint: a device code once approved, or a refresh token, for new tokens. */
    private StandIn.Reply redeem(Map<String, String> form) {
        String account;
        if ("refresh_token".equals(form.get("grant_type"))) {
            account = msaRefresh.remove(String.valueOf(form.get("refresh_token")));
            if (account == null) return error(400, "invalid_grant", "The refresh token is unknown or was used.");
        } else if ("device_code".equals(form.get("grant_type"))) {
            DeviceCode code = deviceCodes.get(String.valueOf(form.get("device_code")));
            if (code == null || code.expires.isBefore(Instant.now())) {
                return error(400, "expired_token", "The device code is unknown or has expired.");
            }
            if (code.account == null) {
                return error(400, "authorization_pending", "The user has not signed in yet.");
            }
            deviceCodes.remove(String.valueOf(form.get("device_code")));
            userCodes.remove(code.userCode);
            account = code.account;
        } else {
            return error(400, "unsupported_grant_type", "Unsupported grant_type: " + form.get("grant_type"));
        }
        String access = token(), refresh = token();
        msaAccess.put(access, account);
        msaRefresh.put(refresh, account);
        return StandIn.Reply.json(200, obj("token_type", "bearer", "access_token", access,
                "refresh_token", refresh, "expires_in", 3600, "scope", "service::user.auth.xboxlive.com::MBI_SSL"));
    }

    private StandIn.Reply approve(String userCode, String name) {
        String deviceCode = userCode != null ? userCodes.get(userCode.toUpperCase()) : null;
        DeviceCode code = deviceCode != null ? deviceCodes.get(deviceCode) : null;
        if (code == null || name == null || name.isBlank()) {
            return new StandIn.Reply(400, "text/html", StandIn.utf8(
                    "<html><body>Unknown code, or no account name: nothing was approved.</body></html>"), Map.of());
        }
        code.account = name;
        return new StandIn.Reply(200, "text/html", StandIn.utf8(
                "<html><body>Signed in as " + name + ". You can close this page.</body></html>"), Map.of());
    }

    private static String notAfter() {
        return Instant.now().plus(Duration.ofHours(16)).toString();
    }

    /**
     * Issues a device token whatever the request body holds, without checking the proof key or
     * request signature that Xbox Live's device authentication requires.
     */
    private StandIn.Reply device() {
        String t = token();
        deviceTokens.add(t);
        return StandIn.Reply.json(200, obj("IssueInstant", Instant.now().toString(), "NotAfter", notAfter(),
                "Token", t, "DisplayClaims", obj("xdi", obj("did", "F" + token().substring(0, 15).toUpperCase()))));
    }

    /**
     * Only the MSA access token and the device token are checked; the request signature that Xbox
     * Live's SISU authorize endpoint requires is not verified in this stub.
     */
    private StandIn.Reply sisu(StandIn.Request r) {
        JsonObject body = r.json();
        String access = body.has("AccessToken") ? body.get("AccessToken").getAsString().replaceFirst("^t=", "") : "";
        String account = msaAccess.get(access);
        boolean device = body.has("DeviceToken") && deviceTokens.contains(body.get("DeviceToken").getAsString());
        if (account == null || !device) {
            return new StandIn.Reply(401, "application/json", StandIn.utf8("{}"), Map.of("X-Err", "2148916233"));
        }
        String uhs = userHashes.computeIfAbsent(account, a -> token().substring(0, 19));
        String authorization = token();
        xboxTokens.put(authorization, account);
        JsonObject user = obj("xui", arr(obj("uhs", uhs)));
        return StandIn.Reply.json(200, obj(
                "UserToken", obj("NotAfter", notAfter(), "Token", token(), "DisplayClaims", user),
                "TitleToken", obj("NotAfter", notAfter(), "Token", token(),
                        "DisplayClaims", obj("xti", obj("tid", "1739947436"))),
                "AuthorizationToken", obj("NotAfter", notAfter(), "Token", authorization, "DisplayClaims", user)));
    }

    private StandIn.Reply minecraft(StandIn.Request r) {
        if (r.path().equals("/launcher/login") && r.method().equals("POST")) {
            JsonObject body = r.json();
            String xtoken = body.has("xtoken") ? body.get("xtoken").getAsString() : "";
            String[] parts = xtoken.replaceFirst("^XBL3\\.0 x=", "").split(";", 2);
            String account = parts.length == 2 ? xboxTokens.get(parts[1]) : null;
            if (account == null || !parts[0].equals(userHashes.get(account))) {
                return StandIn.Reply.json(401, obj("errorMessage", "Invalid Xbox Live token"));
            }
            String t = token();
            minecraftTokens.put(t, account);
            return StandIn.Reply.json(200, obj("username", UUID.randomUUID().toString(), "access_token", t,
                    "token_type", "Bearer", "expires_in", 86400));
        }
        if (r.path().equals("/minecraft/profile")) {
            String auth = String.valueOf(r.header("Authorization"));
            String account = minecraftTokens.get(auth.replaceFirst("^Bearer ", ""));
            if (account == null) return StandIn.Reply.json(401, obj("errorMessage", "Invalid Minecraft token"));
            // Skins and capes are always empty lists in this stub, where Minecraft services list
            // the skins of the account.
            return StandIn.Reply.json(200, obj("id", uuidOf(account).toString().replace("-", ""), "name", account,
                    "skins", arr(), "capes", arr()));
        }
        return null;
    }
}
