package net.minecraft.server.management;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.entity.player.EntityPlayerMP;

/** Stand-in for the game's class of this name, for builds and runs without the game; not the game's code. */
public class ServerConfigurationManager {

    /** playerEntityList */
    public final List<EntityPlayerMP> field_72404_b = new CopyOnWriteArrayList<>();
}
