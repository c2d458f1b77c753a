package org.welnevel.loader.auth;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import net.lenni0451.commons.httpclient.HttpClient;
import net.raphimc.minecraftauth.MinecraftAuth;
import net.raphimc.minecraftauth.java.JavaAuthManager;
import net.raphimc.minecraftauth.java.model.MinecraftProfile;
import net.raphimc.minecraftauth.java.model.MinecraftToken;
import net.raphimc.minecraftauth.msa.model.MsaDeviceCode;
import net.raphimc.minecraftauth.msa.service.impl.DeviceCodeMsaAuthService;

import org.welnevel.loader.LoaderConfig;
import org.welnevel.loader.util.Json;

/** Microsoft account sign-in via the MinecraftAuth device code flow; returns a vanilla Session.
 *
 *  The auth state is persisted to the tokens file with JavaAuthManager.toJson()/fromJson().
 */
public final class AuthService {
    private final HttpClient http =
            MinecraftAuth.createHttpClient("WelneVelLoader/" + LoaderConfig.LAUNCHER_VERSION);
    /**
     * Null means signed out. It is set only once a restore or login fully succeeds.
     */
    private JavaAuthManager authManager;

    /** Called with (url, userCode, directUrl) so the UI can show the login link/code. */
    public interface DeviceCodeCallback {
        void show(String verificationUri, String userCode, String directUri);
    }

    /** Try to restore a previous sign-in without showing any prompt. True if we have a session. */
    public boolean restore() {
        var f = LoaderConfig.tokensFile();
        if (!Files.exists(f)) return false;
        try {
            JsonObject json = Json.parseObject(Files.readString(f));
            JavaAuthManager mgr = JavaAuthManager.fromJson(http, json);
            // Refresh the tokens if needed, then read the profile.
            mgr.getMinecraftToken().getUpToDate();
            mgr.getMinecraftProfile().getUpToDate();
            // Assigned only after both refreshes succeed, so a failed restore leaves the field
            // unchanged.
            authManager = mgr;
            // The listener goes first, then an immediate save, so both this refresh and later ones
            // reach the tokens file.
            attachAutoSave();
            save(); // persist any refreshed tokens
            return true;
        } catch (Exception ignored) {
            return false; // expired/invalid → caller shows the login button
        }
    }

    /** Interactive device-code sign-in (shows a code the user enters on Microsoft's device page). */
    public Session login(DeviceCodeCallback callback) throws IOException {
        try {
            // getDirectVerificationUri() is the device-code URL with the user code pre-filled.
            Consumer<MsaDeviceCode> consumer = dc -> callback.show(
                    dc.getVerificationUri(), dc.getUserCode(), dc.getDirectVerificationUri());
            authManager = JavaAuthManager.create(http).login(DeviceCodeMsaAuthService::new, consumer);
            // Same order as restore: the listener saves later token refreshes, and save() saves
            // this one.
            attachAutoSave();
            save();
            return session();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Microsoft sign-in failed: " + e.getMessage(), e);
        }
    }

    /** Username without a network call. Null if not signed in. */
    public String cachedName() {
        if (authManager == null) return null;
        try {
            var p = authManager.getMinecraftProfile().getCached();
            return p != null ? p.getName() : null;
        } catch (Exception e) {
            return null;
        }
    }

    public void logout() {
        authManager = null;
        // Deleting the file keeps restore() from signing back in on the next start. A failed
        // delete is ignored.
        try { Files.deleteIfExists(LoaderConfig.tokensFile()); } catch (IOException ignored) {}
    }

    /** The current vanilla session, refreshing tokens if needed. */
    public Session session() throws IOException {
        if (authManager == null) throw new IOException("Not signed in");
        // Refreshing here can fire the change listeners, which rewrite the tokens file.
        MinecraftProfile profile = authManager.getMinecraftProfile().getUpToDate();
        String mcToken = authManager.getMinecraftToken().getUpToDate().getToken();
        // This flow provides no xuid, so it is passed empty.
        return new Session(profile.getName(), profile.getId(), mcToken, "");
    }

    public boolean isSignedIn() {
        return authManager != null;
    }

    /** Save whenever the auth library refreshes/changes any token in the chain. */
    private void attachAutoSave() {
        try {
            // If registration fails, tokens are still saved at login and restore, but later
            // refreshes are not persisted.
            authManager.getChangeListeners().add(this::saveQuietly);
        } catch (Exception ignored) {}
    }

    private void saveQuietly() {
        // Used as a listener, which cannot throw checked exceptions, so write failures are
        // dropped.
        try { save(); } catch (IOException ignored) {}
    }

    private void save() throws IOException {
        if (authManager == null) return;
        JsonObject json = JavaAuthManager.toJson(authManager);
        Files.writeString(LoaderConfig.tokensFile(), json.toString());
    }
}
