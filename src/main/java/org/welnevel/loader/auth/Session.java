/*
 * Immutable player session: name, UUID, access token and xuid, set once in the constructor and
 * read through accessors.
 */
package org.welnevel.loader.auth;

import java.util.UUID;

/** Minimal player session. */
public final class Session {
    private final String username;
    private final UUID uuid;
    private final String accessToken;
    private final String xuid;

    public Session(String username, UUID uuid, String accessToken, String xuid) {
        this.username = username;
        this.uuid = uuid;
        this.accessToken = accessToken;
        // A null xuid is stored as an empty string, so xuid() never returns null; the other
        // arguments are kept as given.
        this.xuid = xuid == null ? "" : xuid;
    }

    public String username() {
        return username;
    }

    public UUID uuid() {
        return uuid;
    }

    public String uuidString() {
        return uuid.toString();
    }

    public String accessToken() {
        return accessToken;
    }

    public String xuid() {
        return xuid;
    }
}
