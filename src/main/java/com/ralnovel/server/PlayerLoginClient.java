/*
 * Serializes one login into a JSON object and posts it through the shared HTTP client under the
 * player-logins path. The object holds the player's UUID, name and IP, the configured server id
 * and the time.
 */
package com.ralnovel.server;

import com.ralnovel.handlers.CrashLoggerConfig;

/**
 * Submits {@link PlayerLoginData} to the CrashLogger backend.
 */
public class PlayerLoginClient {

    public static final PlayerLoginClient INSTANCE = new PlayerLoginClient();

    private static final String PATH = "/api/v1/player-logins";

    private PlayerLoginClient() {}

    /**
     * The JSON is built on the calling thread before the client receives the body and a label
     * naming the player.
     */
    public void submit(PlayerLoginData data) {
        HttpJsonClient.INSTANCE.postAsync(PATH, toJson(data), "login for " + data.playerName);
    }

    private static String toJson(PlayerLoginData data) {
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        JsonUtil.appendField(sb, "playerUuid", data.playerUuid.toString(), true);
        JsonUtil.appendField(sb, "playerName", data.playerName, true);
        JsonUtil.appendField(sb, "serverId", CrashLoggerConfig.serverId, true);
        JsonUtil.appendField(sb, "ip", data.ip, true);
        JsonUtil.appendField(sb, "occurredAt", String.valueOf(data.occurredAt), false);
        JsonUtil.trimTrailingComma(sb);
        sb.append('}');
        return sb.toString();
    }
}
