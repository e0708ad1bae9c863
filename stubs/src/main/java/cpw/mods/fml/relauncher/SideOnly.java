package cpw.mods.fml.relauncher;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for FML's class of this name, for builds and runs without the game; not FML's code. */
@Retention(RetentionPolicy.RUNTIME)
public @interface SideOnly {
    Side value();
}
