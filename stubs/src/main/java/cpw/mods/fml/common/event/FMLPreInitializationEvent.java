package cpw.mods.fml.common.event;

import java.io.File;

/** Stand-in for FML's class of this name, for builds and runs without the game; not FML's code. */
public class FMLPreInitializationEvent {

    private final File configDir;

    public FMLPreInitializationEvent(File configDir) {
        this.configDir = configDir;
    }

    public File getModConfigurationDirectory() {
        return configDir;
    }
}
