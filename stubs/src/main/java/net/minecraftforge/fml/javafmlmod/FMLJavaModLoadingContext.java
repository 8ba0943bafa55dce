// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraftforge.fml.javafmlmod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.config.IConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

/** What the loader hands a mod's constructor: its own mod bus, and where its configs go. */
public class FMLJavaModLoadingContext {
    private final String modId;
    private final IEventBus modEventBus = new EventBus();
    private final List<ModConfig> configs = new ArrayList<>();

    public FMLJavaModLoadingContext(String modId) {
        this.modId = modId;
    }

    public IEventBus getModEventBus() {
        return this.modEventBus;
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec<?> spec) {
        this.configs.add(new ModConfig(type, spec, this.modId));
    }

    public List<ModConfig> getConfigs() {
        return Collections.unmodifiableList(this.configs);
    }
}
