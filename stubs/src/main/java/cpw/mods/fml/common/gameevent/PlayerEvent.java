package cpw.mods.fml.common.gameevent;

import net.minecraft.entity.player.EntityPlayer;

/** Stand-in for FML's class of this name, for builds and runs without the game; not FML's code. */
public class PlayerEvent {

    public final EntityPlayer player;

    public PlayerEvent(EntityPlayer player) {
        this.player = player;
    }

    public static class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent(EntityPlayer player) {
            super(player);
        }
    }
}
