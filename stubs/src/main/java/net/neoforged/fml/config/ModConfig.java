// Stand-in for NeoForge's ModConfig (the loader is not served); only the type the mod uses.
package net.neoforged.fml.config;

public final class ModConfig {

    private ModConfig() {}

    public enum Type { COMMON }
}
