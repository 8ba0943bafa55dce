// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.RandomSource;

/** The sprites of one particle type. */
public interface SpriteSet {
    /** The sprite for a particle of this age and lifetime. */
    TextureAtlasSprite m_5819_(int age, int lifetime);

    /** A random sprite. */
    TextureAtlasSprite m_213979_(RandomSource random);
}
