/*
 * Client-side spark particle that moves under drag and gravity, fades over the last part of its
 * life and pulses in alpha and size on its own sine wave. The Provider builds each particle with
 * its spawn velocity, and a caller may then call configure to override lifetime, size, alpha,
 * colour and sparkle depth. A static counter goes up on each construction and down once per
 * particle on removal, so getActiveCount reports sparks not yet removed. clearActiveCount resets
 * it to zero, and later removals are clamped so the count never goes below zero.
 */
package com.example.stagebox.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

public final class StageBoxSparkParticle extends TextureSheetParticle {
    /**
     * Drag scales all three velocity components each tick, and gravity is subtracted from the
     * vertical one after drag, e.g. vertical 0.2 becomes 0.2 * 0.986 - 0.04 = 0.1572.
     */
    static final double DRAG = 0.986;
    static final double GRAVITY = 0.04;

    /**
     * Shared by every spark: the constructor raises it and the first removal of each particle
     * lowers it.
     */
    private static int activeCount;

    private final SpriteSet spriteSet;
    private float baseSize = 0.055F;
    private float baseAlpha = 0.95F;
    private float sparkleStrength = 1F;
    private final float sparklePhase;
    private final float sparkleFrequency;
    /**
     * Cleared on the first removal, so repeated removal calls lower the shared count only once.
     */
    private boolean counted = true;

    private StageBoxSparkParticle(ClientLevel level, double x, double y, double z,
                                  double xVelocity, double yVelocity, double zVelocity, SpriteSet spriteSet) {
        super(level, x, y, z);
        this.spriteSet = spriteSet;
        this.f_107215_ = xVelocity;
        this.f_107216_ = yVelocity;
        this.f_107217_ = zVelocity;
        // Phase and frequency are drawn per particle so sparks spawned together do not pulse in
        // step, and the frequency ranges from 0.7 to 1.55 per tick.
        this.sparklePhase = this.f_107223_.m_188501_() * 6.2831855F;
        this.sparkleFrequency = 0.7F + this.f_107223_.m_188501_() * 0.85F;
        this.f_172258_ = 1F;
        this.f_107663_ = baseSize;
        this.f_107230_ = baseAlpha;
        // Lifetime is 48 ticks unless configure replaces it.
        this.f_107225_ = 48;
        this.f_107226_ = 0.0F;
        this.f_107219_ = false;
        this.m_108335_(spriteSet);
        activeCount++;
    }

    public void configure(int lifetimeTicks, float size, float alpha, int rgb, int sparklePercent) {
        // Inputs are clamped: lifetime to 5..140 ticks, size to 0.025..0.130 and alpha to 0.15..1.
        // sparklePercent is not clamped here, but its depth is capped at 0.56 during ticking,
        // which is reached at 200.
        this.f_107225_ = Mth.m_14045_(lifetimeTicks, 5, 140);
        this.baseSize = Mth.m_14036_(size, 0.025F, 0.130F);
        this.baseAlpha = Mth.m_14036_(alpha, 0.15F, 1F);
        this.sparkleStrength = sparklePercent / 100F;
        // Unpacks 0xRRGGBB into 0..1 channels and ignores the top byte, e.g. 0xFF8000 gives red
        // 1.0, green about 0.502 and blue 0.
        this.f_107227_ = ((rgb >>> 16) & 0xFF) / 255F;
        this.f_107228_ = ((rgb >>> 8) & 0xFF) / 255F;
        this.f_107229_ = (rgb & 0xFF) / 255F;
        // Reapplied here so the configured size and alpha are visible before the first tick
        // recomputes them.
        this.f_107663_ = baseSize;
        this.f_107230_ = baseAlpha;
        this.m_108339_(spriteSet);
    }

    public static int getActiveCount() {
        return activeCount;
    }

    public static void clearActiveCount() {
        activeCount = 0;
    }

    @Override
    public void m_5989_() {
        // The current position is copied to the previous one first, so the frame interpolation
        // starts from where this tick begins.
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;
        // Age is compared before it is incremented, so with lifetime 48 the call that sees age 48
        // removes the particle without moving it.
        if (this.f_107224_++ >= this.f_107225_) {
            this.m_107274_();
            return;
        }
        this.m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);
        this.f_107215_ *= DRAG;
        this.f_107217_ *= DRAG;
        this.f_107216_ = this.f_107216_ * DRAG - GRAVITY;
        this.m_108339_(spriteSet);

        // Fade envelope: full until 65% of life, linear from 1 down to 0.82 by 80%, then
        // smoothstep down to 0. For example, at lifetime 40 and age 36 the progress is 0.9, the
        // ratio is 0.5, the eased value is 0.5 and the fade is 0.41.
        float progress = (float) this.f_107224_ / this.f_107225_;
        float fadeFrom = 0.82F;
        float fade;
        if (progress <= 0.65F) {
            fade = 1F;
        } else if (progress <= 0.80F) {
            fade = Mth.m_14179_((progress - 0.65F) / 0.15F, 1F, fadeFrom);
        } else {
            float lifespanRatio = Mth.m_14036_((progress - 0.80F) / 0.20F, 0F, 1F);
            float eased = (float) smoothstep(lifespanRatio);
            fade = fadeFrom * (1F - eased);
        }

        float sparkle = 1F;
        if (this.sparkleStrength > 0F) {
            // The pulse runs from 0 to 1, and the sparkle lerps from 1 toward 0.55..1 by depth. At
            // sparklePercent 100 the depth is 0.28, so at pulse 0 the sparkle is 1 + 0.28 * (0.55
            // - 1) = 0.874.
            float pulse = 0.5F + 0.5F * Mth.m_14031_(this.f_107224_ * this.sparkleFrequency + this.sparklePhase);
            float sparkleDepth = Mth.m_14036_(this.sparkleStrength * 0.28F, 0F, 0.56F);
            sparkle = Mth.m_14179_(sparkleDepth, 1F, 0.55F + pulse * 0.45F);
        }
        this.f_107230_ = baseAlpha * fade * sparkle;
        // Size follows the sparkle, so at sparkle 1 it is 1.12 times the base size and it shrinks
        // as the pulse dims.
        this.f_107663_ = baseSize * (0.82F + 0.30F * sparkle);
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    @Override
    protected int m_6355_(float partialTicks) {
        // Packed light at full brightness, so sparks ignore world lighting.
        return 0xF000F0;
    }

    @Override
    public void m_107274_() {
        if (counted) {
            // The count is clamped at zero because clearActiveCount may have reset it while this
            // particle was still counted.
            activeCount = Math.max(0, activeCount - 1);
            counted = false;
        }
        super.m_107274_();
    }

    /**
     * Cubic ease 3t² - 2t³, mapping 0 to 0, 0.5 to 0.5 and 1 to 1 with flat ends.
     */
    private static double smoothstep(double value) {
        return value * value * (3D - 2D * value);
    }

    public static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet spriteSet;

        public Provider(SpriteSet spriteSet) {
            this.spriteSet = spriteSet;
        }

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level,
                                double x, double y, double z,
                                double xSpeed, double ySpeed, double zSpeed) {
            return new StageBoxSparkParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, spriteSet);
        }
    }
}
