/*
 * Turns one moderation action into a JSON object and hands it to the shared HTTP client under a
 * fixed API path. The constructor is private, so the INSTANCE field is the only way to reach it.
 */
package com.ralnovel.server;

import com.ralnovel.handlers.CrashLoggerConfig;

/**
 * Submits {@link ModerationActionData} to the CrashLogger backend.
 */
public class ModerationActionClient {

    public static final ModerationActionClient INSTANCE = new ModerationActionClient();

    private static final String PATH = "/api/v1/moderation-actions";

    private ModerationActionClient() {}

    /**
     * The JSON is built on the calling thread and then passed on with a label naming the executor.
     */
    public void submit(ModerationActionData data) {
        HttpJsonClient.INSTANCE.postAsync(PATH, toJson(data), "moderation action by " + data.executorName);
    }

    private static String toJson(ModerationActionData data) {
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        JsonUtil.appendField(sb, "executorUuid", data.executorUuid.toString(), true);
        JsonUtil.appendField(sb, "executorName", data.executorName, true);
        JsonUtil.appendField(sb, "serverId", CrashLoggerConfig.serverId, true);
        JsonUtil.appendField(sb, "actionType", data.actionType, true);
        // A null target or null arguments are sent as empty strings. For example, a bare ban with
        // no arguments arrives with an empty targetName.
        JsonUtil.appendField(sb, "targetName", data.targetName == null ? "" : data.targetName, true);
        JsonUtil.appendField(sb, "arguments", data.arguments == null ? "" : data.arguments, true);
        JsonUtil.appendField(sb, "occurredAt", String.valueOf(data.occurredAt), false);
        JsonUtil.trimTrailingComma(sb);
        sb.append('}');
        return sb.toString();
    }
}
