/*
 * Holds one command use as final fields set once in the constructor: the player, the command name
 * and its arguments, the dimension, the x, y and z coordinates, and the time. CommandLogClient
 * reads these fields directly to build its JSON.
 */
package com.ralnovel.server;

import java.util.UUID;

/** Immutable snapshot of a command usage record to be sent to the backend. */
public class CommandLogData {

    /**
     * Must not be null, because CommandLogClient calls toString on it.
     */
    public final UUID playerUuid;
    public final String playerName;
    public final String commandName;
    /**
     * Arguments are kept as one string rather than a list.
     */
    public final String arguments;
    public final String dimension;
    public final double x;
    public final double y;
    public final double z;
    public final long occurredAt;

    public CommandLogData(UUID playerUuid, String playerName, String commandName, String arguments,
                          String dimension, double x, double y, double z, long occurredAt) {
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.commandName = commandName;
        this.arguments = arguments;
        this.dimension = dimension;
        this.x = x;
        this.y = y;
        this.z = z;
        this.occurredAt = occurredAt;
    }
}
