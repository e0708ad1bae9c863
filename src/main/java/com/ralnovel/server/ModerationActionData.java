/*
 * Immutable record of one moderation command as ModerationCommandParser fills it: the executor,
 * the lowercased command name, the guessed target (null when none was given), the space-joined
 * arguments and an epoch-millisecond time.
 */
package com.ralnovel.server;

import java.util.UUID;

public class ModerationActionData {
    public final UUID executorUuid;
    public final String executorName;
    public final String actionType;
    public final String targetName;
    public final String arguments;
    public final long occurredAt;

    public ModerationActionData(UUID executorUuid, String executorName, String actionType, String targetName,
                                String arguments, long occurredAt) {
        this.executorUuid = executorUuid;
        this.executorName = executorName;
        this.actionType = actionType;
        this.targetName = targetName;
        this.arguments = arguments;
        this.occurredAt = occurredAt;
    }
}
