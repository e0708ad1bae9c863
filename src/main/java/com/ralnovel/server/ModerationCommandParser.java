package com.ralnovel.server;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Recognizes well-known moderation commands and parses out a structured
 * {@link ModerationActionData}. This classification is heuristic (commands
 * differ across mods), so recognition is limited to a fixed set of common
 * moderation command names.
 */
public final class ModerationCommandParser {

    private static final Set<String> MODERATION_COMMANDS = new HashSet<>(Arrays.asList(
        "ban", "tempban", "kick", "mute", "tempmute", "tp", "teleport", "gamemode", "gm"
    ));

    private static final Set<String> TARGET_IS_SECOND_ARG = new HashSet<>(Arrays.asList(
        "gamemode", "gm"
    ));

    private ModerationCommandParser() {}

    public static boolean isModerationCommand(String commandName) {
        return MODERATION_COMMANDS.contains(commandName.toLowerCase());
    }

    /**
     * @return a populated {@link ModerationActionData}, or null if
     * {@code commandName} isn't a recognized moderation action. The target is
     * heuristically the first argument for ban/kick-style commands and the
     * second for gamemode-style commands (whose first arg is the gamemode).
     */
    public static ModerationActionData parse(String commandName, String[] args, UUID executorUuid,
                                             String executorName, long occurredAt) {
        if (!isModerationCommand(commandName)) {
            return null;
        }
        boolean targetIsSecond = TARGET_IS_SECOND_ARG.contains(commandName.toLowerCase());
        int targetIndex = targetIsSecond ? 1 : 0;
        String target = args.length > targetIndex ? args[targetIndex] : (targetIsSecond ? executorName : null);
        String arguments = String.join(" ", args);
        return new ModerationActionData(executorUuid, executorName, commandName.toLowerCase(), target, arguments,
            occurredAt);
    }
}
