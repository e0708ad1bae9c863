package net.minecraft.util;

/** Stand-in for the game's class of this name, for builds and runs without the game; not the game's code. */
public class DamageSource {

    private final String damageType;

    public DamageSource(String damageType) {
        this.damageType = damageType;
    }

    /** getDamageType, e.g. "lava" */
    public String func_76355_l() {
        return damageType;
    }
}
