// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.world.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistry;

/** The game's own creative tabs that the mod names. */
public class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> f_256788_ = ResourceKey.m_135785_(Registries.f_279569_, new ResourceLocation("minecraft", "building_blocks"));

    /** Registers the game's tabs, before the mods' tabs are registered. */
    public static void bootstrap(ForgeRegistry<CreativeModeTab> registry) {
        registry.register(f_256788_.m_135782_(), CreativeModeTab.builder().m_257652_());
    }
}
