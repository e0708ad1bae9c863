/*
 * Turns a CrashReportData into one JSON object and hands it to HttpJsonClient.postAsync for the
 * crash path. submit returns at once, and delivery failures are only logged on the HTTP threads.
 * The server id is read from CrashLoggerConfig when the JSON is built, not taken from the report.
 */
package com.ralnovel.server;

import com.ralnovel.handlers.CrashLoggerConfig;

/**
 * Posts finalized crash reports to the backend as JSON. Uses
 * {@link HttpJsonClient} for async dispatch + retry and builds the JSON
 * with {@link JsonUtil}.
 */
public class BackendClient {

    public static final BackendClient INSTANCE = new BackendClient();

    private static final String PATH = "/api/v1/crashes";

    private BackendClient() {}

    public void submit(CrashReportData data) {
        HttpJsonClient.INSTANCE.postAsync(PATH, toJson(data), "crash report for " + data.playerName);
    }

    private static String toJson(CrashReportData d) {
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        // playerUuid must be non-null, because toString is called on it directly.
        JsonUtil.appendField(sb, "playerUuid", d.playerUuid.toString(), true);
        JsonUtil.appendField(sb, "playerName", d.playerName, true);
        JsonUtil.appendField(sb, "serverId", CrashLoggerConfig.serverId, true);
        JsonUtil.appendField(sb, "exceptionClass", d.exceptionClass, true);
        JsonUtil.appendField(sb, "exceptionMessage", d.exceptionMessage, true);
        JsonUtil.appendField(sb, "reportText", d.reportText, true);
        // occurredAt is a number, so it is passed with false, unlike the text fields above.
        JsonUtil.appendField(sb, "occurredAt", String.valueOf(d.occurredAt), false);
        JsonUtil.trimTrailingComma(sb);
        sb.append('}');
        return sb.toString();
    }
}
