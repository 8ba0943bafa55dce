// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** Registry keys, in the order the host fires registration. */
public class Registries {
    /**
     * This stub declares only these seven keys, whereas Minecraft's Registries has a key for every
     * built-in registry, such as entity types.
     */
    public static final ResourceKey<Registry<Block>> f_256747_ = key("block");
    public static final ResourceKey<Registry<Item>> f_256913_ = key("item");
    public static final ResourceKey<Registry<BlockEntityType<?>>> f_256922_ = key("block_entity_type");
    public static final ResourceKey<Registry<MenuType<?>>> f_256798_ = key("menu");
    public static final ResourceKey<Registry<ParticleType<?>>> f_256890_ = key("particle_type");
    public static final ResourceKey<Registry<CreativeModeTab>> f_279569_ = key("creative_mode_tab");
    public static final ResourceKey<Registry<Level>> f_256858_ = key("dimension");

    private static <T> ResourceKey<Registry<T>> key(String name) {
        return ResourceKey.m_135788_(new ResourceLocation("minecraft", name));
    }
}
