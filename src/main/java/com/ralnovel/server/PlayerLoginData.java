/*
 * Immutable record of one player login: the UUID, the name, the connecting address as text and a
 * long timestamp.
 */
package com.ralnovel.server;

import java.util.UUID;

public class PlayerLoginData {
    public final UUID playerUuid;
    public final String playerName;
    public final String ip;
    public final long occurredAt;

    public PlayerLoginData(UUID playerUuid, String playerName, String ip, long occurredAt) {
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.ip = ip;
        this.occurredAt = occurredAt;
    }
}
