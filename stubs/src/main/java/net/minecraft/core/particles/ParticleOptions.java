// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.core.particles;

/** What a particle is made from: its type and any settings. */
public interface ParticleOptions {
    ParticleType<?> m_6012_();
}
