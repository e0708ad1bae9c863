/*
 * Immutable snapshot of one death as PlayerDeathTracker builds it: the player's identity, the
 * world name, exact double coordinates at death, a cause string and the dropped items already
 * rendered as a JSON array.
 */
package com.ralnovel.server;

import java.util.UUID;

public class PlayerDeathData {
    public final UUID playerUuid;
    public final String playerName;
    public final String world;
    public final double x;
    public final double y;
    public final double z;
    public final String cause;
    /** JSON array of {@code {itemId, itemName, amount, nbt}} objects. */
    public final String itemsJson;
    public final long occurredAt;

    public PlayerDeathData(UUID playerUuid, String playerName, String world, double x, double y, double z,
                           String cause, String itemsJson, long occurredAt) {
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        // Empty when the damage source is missing or cannot be described.
        this.cause = cause;
        this.itemsJson = itemsJson;
        this.occurredAt = occurredAt;
    }
}
