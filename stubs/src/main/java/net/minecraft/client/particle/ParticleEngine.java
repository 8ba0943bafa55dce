// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

/**
 * Makes particles through the provider registered for their type, keeps the live ones and ticks
 * them; particles that are no longer alive after a tick are dropped.
 */
public class ParticleEngine {
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final List<Particle> particles = new ArrayList<>();

    public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) {
        providers.put(type, provider);
    }

    /**
     * createParticle: the provider of the options' type makes the particle in the client level,
     * and it is added to the live ones. Null when no provider is registered for the type or the
     * provider makes none.
     */
    @SuppressWarnings("unchecked")
    public Particle m_107370_(ParticleOptions options, double x, double y, double z,
                              double xSpeed, double ySpeed, double zSpeed) {
        ParticleProvider<ParticleOptions> provider = options instanceof ParticleType<?> type
                ? (ParticleProvider<ParticleOptions>) providers.get(type) : null;
        if (provider == null) {
            return null;
        }
        Particle particle = provider.m_6966_(options, Minecraft.m_91087_().f_91073_, x, y, z, xSpeed, ySpeed, zSpeed);
        if (particle != null) {
            particles.add(particle);
        }
        return particle;
    }

    /** Ticks every live particle once, then drops the dead ones. */
    public void tick() {
        for (Particle particle : List.copyOf(particles)) {
            particle.m_5989_();
        }
        particles.removeIf(particle -> !particle.m_107276_());
    }

    /** The live particles. */
    public List<Particle> particles() {
        return particles.stream().filter(Particle::m_107276_).toList();
    }

    public int particleCount() {
        return particles().size();
    }
}
