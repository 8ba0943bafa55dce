// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** A particle drawn as one camera-facing quad with a sprite from the particle sheet. */
public abstract class TextureSheetParticle extends Particle {
    /** quadSize: half the width of the quad, in blocks */
    protected float f_107663_;
    protected TextureAtlasSprite sprite;

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
        this.f_107663_ = 0.2F;
    }

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z,
                                   double xSpeed, double ySpeed, double zSpeed) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed);
        this.f_107663_ = 0.2F;
    }

    /** getQuadSize */
    public float m_5902_(float partialTick) {
        return f_107663_;
    }

    /** pickSprite: a random sprite of the set. */
    protected void m_108335_(SpriteSet sprites) {
        sprite = sprites.m_213979_(f_107223_);
    }

    /** setSpriteFromAge */
    protected void m_108339_(SpriteSet sprites) {
        if (m_107276_()) {
            sprite = sprites.m_5819_(f_107224_, f_107225_);
        }
    }

    public TextureAtlasSprite sprite() {
        return sprite;
    }
}
