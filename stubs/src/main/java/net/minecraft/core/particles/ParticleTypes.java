// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;

/** The game's own particle types that the mod names. */
public class ParticleTypes {
    public static final SimpleParticleType f_123777_ = register("campfire_cosy_smoke", new SimpleParticleType(true));

    private static SimpleParticleType register(String name, SimpleParticleType type) {
        ((ForgeRegistry<ParticleType<?>>) (Object) ForgeRegistries.PARTICLE_TYPES).register(new ResourceLocation("minecraft", name), type);
        return type;
    }
}
