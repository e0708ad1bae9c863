/*
 * Serializes one player death into a JSON object and posts it through the shared HTTP client to
 * the deaths path, labelled with the player's name. The private constructor leaves INSTANCE as the
 * single entry point.
 */
package com.ralnovel.server;

import com.ralnovel.handlers.CrashLoggerConfig;

/**
 * Submits {@link PlayerDeathData} to the CrashLogger backend.
 */
public class PlayerDeathClient {

    public static final PlayerDeathClient INSTANCE = new PlayerDeathClient();

    private static final String PATH = "/api/v1/deaths";

    private PlayerDeathClient() {}

    public void submit(PlayerDeathData data) {
        HttpJsonClient.INSTANCE.postAsync(PATH, toJson(data), "death report for " + data.playerName);
    }

    private static String toJson(PlayerDeathData data) {
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        JsonUtil.appendField(sb, "playerUuid", data.playerUuid.toString(), true);
        JsonUtil.appendField(sb, "playerName", data.playerName, true);
        JsonUtil.appendField(sb, "serverId", CrashLoggerConfig.serverId, true);
        JsonUtil.appendField(sb, "world", data.world, true);
        // Coordinates go through JsonUtil.formatNumber and are appended with false, as occurredAt
        // is. The text fields pass true instead.
        JsonUtil.appendField(sb, "x", JsonUtil.formatNumber(data.x), false);
        JsonUtil.appendField(sb, "y", JsonUtil.formatNumber(data.y), false);
        JsonUtil.appendField(sb, "z", JsonUtil.formatNumber(data.z), false);
        // A null cause is sent as an empty string. itemsJson has no such guard.
        JsonUtil.appendField(sb, "cause", data.cause == null ? "" : data.cause, true);
        JsonUtil.appendField(sb, "itemsJson", data.itemsJson, true);
        JsonUtil.appendField(sb, "occurredAt", String.valueOf(data.occurredAt), false);
        JsonUtil.trimTrailingComma(sb);
        sb.append('}');
        return sb.toString();
    }
}
