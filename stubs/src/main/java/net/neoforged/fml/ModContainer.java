// Stand-in for NeoForge's ModContainer (the loader is not served): loads a mod's config file.
package net.neoforged.fml;

import java.nio.file.Path;
import java.util.Locale;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {

    private final String modId;
    private final Path gameDir;

    /** A container for mod {@code modId}, whose config files live in {@code gameDir/config}. */
    public ModContainer(String modId, Path gameDir) {
        this.modId = modId;
        this.gameDir = gameDir;
    }

    /** Loads {@code config/<modid>-<type>.toml} into {@code spec}, writing what is missing. */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        spec.load(gameDir.resolve("config")
                .resolve(modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml"));
    }
}
