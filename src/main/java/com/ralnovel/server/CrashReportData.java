/*
 * Groups one finished crash report into final fields: player identity, exception class and
 * message, full report text and time. BackendClient reads these fields to build the JSON it posts.
 */
package com.ralnovel.server;

import java.util.UUID;

/** Immutable snapshot of a report to be sent to the backend. */
public class CrashReportData {

    /**
     * Must be non-null, because BackendClient calls toString on it.
     */
    public final UUID playerUuid;
    public final String playerName;
    public final String exceptionClass;
    public final String exceptionMessage;
    public final String reportText;
    public final long occurredAt;

    public CrashReportData(UUID playerUuid, String playerName, String exceptionClass,
                           String exceptionMessage, String reportText, long occurredAt) {
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.exceptionClass = exceptionClass;
        this.exceptionMessage = exceptionMessage;
        this.reportText = reportText;
        this.occurredAt = occurredAt;
    }
}
