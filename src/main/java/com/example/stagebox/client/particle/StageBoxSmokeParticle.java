/*
 * Drifting, growing grey smoke particle whose live instances are tallied in a static count kept
 * apart from the spark count. The constructor picks a random shade, spin and turbulence, then
 * applies default settings through `configure`. Callers may call `configure` again to override
 * those defaults, and each call re-selects the sprite. Each tick ages the particle and moves it,
 * then adds sideways and vertical wobble and applies drag and capped lift. It also updates spin,
 * sprite, alpha and size. Removal decrements the static count at most once per particle, guarded
 * by `counted`. `Provider` creates each instance from the registered sprite set.
 */
package com.example.stagebox.client.particle;

import com.example.stagebox.smoke.SmokeMachineSettings;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

/**
 * StageBox 烟幕粒子。
 * - 升腾时逐渐发散并扩大；
 * - 独立预算计数，不被火花计数压制。
 */
public final class StageBoxSmokeParticle extends TextureSheetParticle {
    /**
     * Shared by all smoke particles on the client; the constructor raises it and removal lowers
     * it.
     */
    private static int activeCount;

    private final SpriteSet spriteSet;
    private float initialSize;
    private float initialAlpha;
    /**
     * Per-tick upward push, scaled in gradually by `riseBlend` in the tick.
     */
    private double riseAcceleration;
    private float spinSpeed;
    /**
     * Horizontal direction along which the sideways curl is applied.
     */
    private double rightAxisX;
    private double rightAxisZ;
    private double turbulenceStrength;
    private double riseScale;
    private final double turbulencePhase;
    private final double turbulenceFrequency;
    private final double verticalWobbleFrequency;
    /**
     * Guards the decrement so repeated removal calls lower `activeCount` only once.
     */
    private boolean counted = true;

    private StageBoxSmokeParticle(ClientLevel level, double x, double y, double z,
                           double velocityX, double velocityY, double velocityZ,
                           SpriteSet spriteSet) {
        super(level, x, y, z, velocityX, velocityY, velocityZ);
        this.spriteSet = spriteSet;
        // Per-particle turbulence phase and frequencies.
        this.turbulencePhase = this.f_107223_.m_188500_() * Math.PI * 2.0D;
        this.turbulenceFrequency = 0.095D + this.f_107223_.m_188500_() * 0.075D;
        this.verticalWobbleFrequency = 0.060D + this.f_107223_.m_188500_() * 0.055D;

        // 随机的浅灰色调。
        float shade = 0.76F + this.f_107223_.m_188501_() * 0.16F;
        this.f_107227_ = shade;
        this.f_107228_ = Math.min(1.0F, shade * 1.005F);
        this.f_107229_ = Math.min(1.0F, shade * 1.010F);
        this.f_172258_ = 1.0F;
        this.f_107226_ = 0.0F;

        // 烟雾不参与碰撞。
        this.f_107219_ = false;
        this.f_107231_ = this.f_107223_.m_188501_() * ((float) Math.PI * 2.0F);
        this.f_107204_ = this.f_107231_;

        m_108335_(spriteSet);
        // Defaults: 120-tick life, size 0.32, alpha 0.24.
        configure(120, 0.32F, 0.24F, 0.00038D, 0.0045F, 1.0D, 0.0D, 0.00042D, 0.5D);
        activeCount++;
    }

    public void configure(int lifetimeTicks, float size, float alpha, double riseAcceleration,
                          float spinSpeed, double rightAxisX, double rightAxisZ,
                          double turbulenceStrength, double riseScale) {
        // Lifetime is clamped to the smoke machine's allowed range whatever the caller passes.
        this.f_107225_ = Mth.m_14045_(lifetimeTicks, SmokeMachineSettings.MIN_LIFETIME_TICKS, SmokeMachineSettings.MAX_LIFETIME_TICKS);
        this.initialSize = Math.max(0.010F, size);
        // Alpha is kept within 0.01–0.35 so smoke never becomes opaque.
        this.initialAlpha = Mth.m_14036_(alpha, 0.010F, 0.35F);
        this.riseAcceleration = riseAcceleration;
        this.spinSpeed = spinSpeed;
        this.rightAxisX = rightAxisX;
        this.rightAxisZ = rightAxisZ;
        this.turbulenceStrength = turbulenceStrength;
        this.riseScale = riseScale;
        // Starting at 62% size and 32% alpha matches the values the first tick's growth and
        // fade-in produce.
        this.f_107663_ = Math.max(0.010F, this.initialSize * 0.62F);
        this.f_107230_ = Math.max(0.010F, this.initialAlpha * 0.32F);
        m_108339_(this.spriteSet);
    }

    public static int getActiveCount() {
        return activeCount;
    }

    public static void clearActiveCount() {
        activeCount = 0;
    }

    @Override
    public void m_5989_() {
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;
        this.f_107204_ = this.f_107231_;

        // The age is compared before it increments, so the particle is removed on the tick where
        // its age reaches the lifetime.
        if (this.f_107224_++ >= this.f_107225_) {
            m_107274_();
            return;
        }

        m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);

        float life = (float) this.f_107224_ / (float) this.f_107225_;
        // Turbulence ramps in after the first part of the particle's life.
        double dispersion = smoothstep(Mth.m_14008_((life - 0.08D) / 0.62D, 0.0D, 1.0D));
        double curl = Math.sin(this.f_107224_ * this.turbulenceFrequency + this.turbulencePhase)
                * this.turbulenceStrength * dispersion;
        this.f_107215_ += this.rightAxisX * curl;
        this.f_107217_ += this.rightAxisZ * curl;
        this.f_107216_ += Math.cos(this.f_107224_ * this.verticalWobbleFrequency + this.turbulencePhase * 1.37D)
                * this.turbulenceStrength * 0.22D * dispersion;

        // Horizontal drag strengthens from 0.972 to 0.942 per tick over the life.
        double horizontalDrag = Mth.m_14139_(smoothstep(life), 0.972D, 0.942D);
        this.f_107215_ *= horizontalDrag;
        this.f_107217_ *= horizontalDrag;

        double riseBlend = smoothstep(Mth.m_14008_((life - 0.10D) / 0.45D, 0.0D, 1.0D));
        this.f_107216_ = this.f_107216_ * 0.982D + this.riseAcceleration * riseBlend;
        // The upper limit depends on riseScale: the default 0.5 gives 0.037.
        this.f_107216_ = Mth.m_14008_(this.f_107216_, -0.030D, 0.028D + this.riseScale * 0.018D);

        // Spin speeds up as the smoke disperses.
        this.f_107231_ += this.spinSpeed * (0.55F + (float) dispersion * 0.65F);

        m_108339_(this.spriteSet);

        // Fade-in runs from 0.32 to 1 over the first 8 ticks. Fade-out starts at 48% of life and
        // reaches 0 at the end.
        float fadeIn = 0.32F + 0.68F * (float) smoothstep(Mth.m_14036_(this.f_107224_ / 8.0F, 0.0F, 1.0F));
        float fadeOut = 1.0F - (float) smoothstep(Mth.m_14036_((life - 0.48F) / 0.52F, 0.0F, 1.0F));
        this.f_107230_ = this.initialAlpha * fadeIn * fadeOut * (1.0F - (float) dispersion * 0.18F);

        // Starts compact and grows to several times its initial size.
        float growth = 1.0F - (float) Math.pow(1.0F - life, 1.7D);
        // Size grows from 0.62× at birth to 6.22× at death; at half life it is about 4.5×.
        this.f_107663_ = this.initialSize * (0.62F + growth * 5.60F);
    }

    @Override
    public float m_5902_(float partialTick) {
        // Returns the stored size for every partial tick.
        return this.f_107663_;
    }
    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    private static double smoothstep(double value) {
        double clamped = Mth.m_14008_(value, 0.0D, 1.0D);
        return clamped * clamped * (3.0D - 2.0D * clamped);
    }

    @Override
    public void m_107274_() {
        if (this.counted) {
            // Math.max keeps the count from going negative if `clearActiveCount` ran while
            // particles were still alive.
            activeCount = Math.max(0, activeCount - 1);
            this.counted = false;
        }
        super.m_107274_();
    }


    public static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet spriteSet;
        public Provider(SpriteSet spriteSet) {
            this.spriteSet = spriteSet;
        }
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                              double velocityX, double velocityY, double velocityZ) {
            return new StageBoxSmokeParticle(level, x, y, z, velocityX, velocityY, velocityZ, spriteSet);
        }
    }
}
