// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.client.particle;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.RandomSource;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Makes particles through the provider registered for their type, keeps the live ones and ticks
 * them; particles that are no longer alive after a tick are dropped.
 */
public class ParticleEngine {
    /** The atlas particle sprites are taken from. */
    private static final ResourceLocation PARTICLE_ATLAS = new ResourceLocation("minecraft", "textures/atlas/particles.png");

    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final List<Particle> particles = new ArrayList<>();

    public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) {
        providers.put(type, provider);
    }

    /**
     * Registers the provider made from the type's sprites: the "textures" of its particle
     * definition, assets/<namespace>/particles/<name>.json, taken from the particle atlas.
     */
    public <T extends ParticleOptions> void registerSpriteSet(ParticleType<T> type,
                                                              SpriteParticleRegistration<T> registration) {
        ResourceLocation id = ForgeRegistries.PARTICLE_TYPES.getKey(type);
        ResourceLocation definition = new ResourceLocation(id.m_135827_(), "particles/" + id.m_135815_() + ".json");
        Resource resource = Minecraft.m_91087_().getResourceManager().m_213713_(definition)
                .orElseThrow(() -> new IllegalStateException("Missing particle definition " + definition));
        JsonObject json;
        try (InputStreamReader reader = new InputStreamReader(resource.m_215507_(), StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        List<TextureAtlasSprite> sprites = new ArrayList<>();
        json.getAsJsonArray("textures").forEach(texture -> sprites.add(Minecraft.m_91087_()
                .m_91258_(PARTICLE_ATLAS).apply(ResourceLocation.m_135822_(texture.getAsString()))));
        register(type, registration.create(new SpriteList(List.copyOf(sprites))));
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

    /** Drops every particle, as when the client level changes. */
    public void clearParticles() {
        particles.clear();
    }

    /** Makes a particle type's provider from its sprites. */
    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    /** The sprites of a particle definition: by age from first to last, or at random. */
    private record SpriteList(List<TextureAtlasSprite> sprites) implements SpriteSet {
        @Override
        public TextureAtlasSprite m_5819_(int age, int lifetime) {
            return sprites.get(age * (sprites.size() - 1) / lifetime);
        }

        @Override
        public TextureAtlasSprite m_213979_(RandomSource random) {
            return sprites.get(random.m_188503_(sprites.size()));
        }
    }
}
