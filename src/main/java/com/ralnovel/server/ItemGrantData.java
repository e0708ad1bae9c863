/*
 * Carries one item grant as final fields read by ItemGrantClient: the player, the item's id and
 * name, the amount, a source label, the executor's name and the time.
 */
package com.ralnovel.server;

import java.util.UUID;

/** Immutable snapshot of an item grant to be sent to the backend. */
public class ItemGrantData {

    public final UUID playerUuid;
    public final String playerName;
    public final String itemId;
    /**
     * May be null; ItemGrantClient sends a null here, and a null executorName, as an empty string.
     */
    public final String itemName;
    /**
     * A count of items, sent as a number rather than text.
     */
    public final int amount;
    public final String source;
    public final String executorName;
    public final long occurredAt;

    public ItemGrantData(UUID playerUuid, String playerName, String itemId, String itemName,
                         int amount, String source, String executorName, long occurredAt) {
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.itemId = itemId;
        this.itemName = itemName;
        this.amount = amount;
        this.source = source;
        this.executorName = executorName;
        this.occurredAt = occurredAt;
    }
}
