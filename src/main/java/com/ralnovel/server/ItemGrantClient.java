/*
 * Converts an ItemGrantData to JSON, adds the configured server id, and queues it through
 * HttpJsonClient.postAsync to the item-grants path, so submit does not wait for the network. A
 * null itemName or executorName is sent as an empty string; the other fields are passed as given.
 */
package com.ralnovel.server;

import com.ralnovel.handlers.CrashLoggerConfig;

/** Posts item-grant audit records to POST /api/v1/item-grants. */
public class ItemGrantClient {

    public static final ItemGrantClient INSTANCE = new ItemGrantClient();

    private static final String PATH = "/api/v1/item-grants";

    private ItemGrantClient() {}

    public void submit(ItemGrantData d) {
        HttpJsonClient.INSTANCE.postAsync(PATH, toJson(d), "item grant for " + d.playerName);
    }

    private static String toJson(ItemGrantData d) {
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        // playerUuid must be non-null, because toString is called on it.
        JsonUtil.appendField(sb, "playerUuid", d.playerUuid.toString(), true);
        JsonUtil.appendField(sb, "playerName", d.playerName, true);
        JsonUtil.appendField(sb, "serverId", CrashLoggerConfig.serverId, true);
        JsonUtil.appendField(sb, "itemId", d.itemId, true);
        JsonUtil.appendField(sb, "itemName", d.itemName == null ? "" : d.itemName, true);
        // amount and occurredAt are numbers and go in with false, while source between them is
        // text and goes in with true.
        JsonUtil.appendField(sb, "amount", String.valueOf(d.amount), false);
        JsonUtil.appendField(sb, "source", d.source, true);
        JsonUtil.appendField(sb, "executorName", d.executorName == null ? "" : d.executorName, true);
        JsonUtil.appendField(sb, "occurredAt", String.valueOf(d.occurredAt), false);
        JsonUtil.trimTrailingComma(sb);
        sb.append('}');
        return sb.toString();
    }
}
