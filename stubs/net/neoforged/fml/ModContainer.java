// Stand-in for NeoForge's ModContainer.
package net.neoforged.fml;

import java.nio.file.Path;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final String modId;

    public ModContainer(String modId) {
        this.modId = modId;
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        // Loads at once; NeoForge loads configs later.
        spec.load(Path.of("config", modId + "-" + type.name().toLowerCase() + ".toml"));
    }
}
