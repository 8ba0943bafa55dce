// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.core.particles;

/** A kind of particle, registered by name; the client's particle engine has a provider per type. */
public abstract class ParticleType<T extends ParticleOptions> {
    /** The stand-in's particle engine has no particle limit to override. */
    protected ParticleType(boolean overrideLimiter) {
    }
}
