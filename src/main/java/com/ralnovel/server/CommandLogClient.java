/*
 * Builds a JSON object from a CommandLogData, adds the configured server id, and queues it with
 * HttpJsonClient.postAsync to the command-logs path, so submit never blocks on the network.
 * Coordinates and occurredAt are passed to appendField with false; the text fields are passed with
 * true.
 */
package com.ralnovel.server;

import com.ralnovel.handlers.CrashLoggerConfig;

/**
 * Posts command usage records to POST /api/v1/command-logs.
 */
public class CommandLogClient {

    public static final CommandLogClient INSTANCE = new CommandLogClient();

    private static final String PATH = "/api/v1/command-logs";

    private CommandLogClient() {}

    public void submit(CommandLogData d) {
        // The log context names the player, so failure messages from the HTTP client show whose
        // record was lost.
        HttpJsonClient.INSTANCE.postAsync(PATH, toJson(d), "command log for " + d.playerName);
    }

    private static String toJson(CommandLogData d) {
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        // playerUuid must be non-null, because toString is called on it.
        JsonUtil.appendField(sb, "playerUuid", d.playerUuid.toString(), true);
        JsonUtil.appendField(sb, "playerName", d.playerName, true);
        JsonUtil.appendField(sb, "serverId", CrashLoggerConfig.serverId, true);
        JsonUtil.appendField(sb, "commandName", d.commandName, true);
        JsonUtil.appendField(sb, "arguments", d.arguments, true);
        JsonUtil.appendField(sb, "dimension", d.dimension, true);
        // Coordinates are doubles and go through JsonUtil.formatNumber, while the long occurredAt
        // uses String.valueOf.
        JsonUtil.appendField(sb, "x", JsonUtil.formatNumber(d.x), false);
        JsonUtil.appendField(sb, "y", JsonUtil.formatNumber(d.y), false);
        JsonUtil.appendField(sb, "z", JsonUtil.formatNumber(d.z), false);
        JsonUtil.appendField(sb, "occurredAt", String.valueOf(d.occurredAt), false);
        JsonUtil.trimTrailingComma(sb);
        sb.append('}');
        return sb.toString();
    }
}
