// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.util.RandomSource;

/**
 * A client-side particle: position, previous position, velocity, age and lifetime, colour, alpha
 * and roll. The default tick ages it, applies gravity, moves it and applies friction.
 */
public abstract class Particle {
    protected final ClientLevel level;
    /** xo, yo, zo: position at the previous tick */
    protected double f_107209_;
    protected double f_107210_;
    protected double f_107211_;
    /** x, y, z */
    protected double f_107212_;
    protected double f_107213_;
    protected double f_107214_;
    /** xd, yd, zd: velocity per tick */
    protected double f_107215_;
    protected double f_107216_;
    protected double f_107217_;
    /** hasPhysics */
    protected boolean f_107219_ = true;
    /** random */
    protected final RandomSource f_107223_ = RandomSource.m_216327_();
    /** age in ticks */
    protected int f_107224_;
    /** lifetime in ticks */
    protected int f_107225_;
    /** gravity: fraction of 0.04 per tick pulled from yd */
    protected float f_107226_;
    /** rCol, gCol, bCol */
    protected float f_107227_ = 1.0F;
    protected float f_107228_ = 1.0F;
    protected float f_107229_ = 1.0F;
    /** alpha */
    protected float f_107230_ = 1.0F;
    /** roll and oRoll */
    protected float f_107231_;
    protected float f_107204_;
    /** friction: velocity kept per tick */
    protected float f_172258_ = 0.98F;
    private boolean removed;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        this.f_107212_ = this.f_107209_ = x;
        this.f_107213_ = this.f_107210_ = y;
        this.f_107214_ = this.f_107211_ = z;
        this.f_107225_ = 20;
    }

    protected Particle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        this(level, x, y, z);
        this.f_107215_ = xSpeed;
        this.f_107216_ = ySpeed;
        this.f_107217_ = zSpeed;
    }

    /** tick */
    public void m_5989_() {
        f_107209_ = f_107212_;
        f_107210_ = f_107213_;
        f_107211_ = f_107214_;
        if (f_107224_++ >= f_107225_) {
            m_107274_();
            return;
        }
        f_107216_ -= 0.04D * f_107226_;
        m_6257_(f_107215_, f_107216_, f_107217_);
        f_107215_ *= f_172258_;
        f_107216_ *= f_172258_;
        f_107217_ *= f_172258_;
    }

    /** move: there is no block collision here, so the particle always moves the full distance. */
    public void m_6257_(double dx, double dy, double dz) {
        f_107212_ += dx;
        f_107213_ += dy;
        f_107214_ += dz;
    }

    /** remove */
    public void m_107274_() {
        removed = true;
    }

    /** isAlive */
    public boolean m_107276_() {
        return !removed;
    }

    /** getRenderType */
    public abstract ParticleRenderType m_7556_();

    /** getLightColor: without a light engine, full sky light and no block light. */
    protected int m_6355_(float partialTick) {
        return LightTexture.m_109885_(0, 15);
    }

    public double x() {
        return f_107212_;
    }

    public double y() {
        return f_107213_;
    }

    public double z() {
        return f_107214_;
    }

    public int age() {
        return f_107224_;
    }

    public int lifetime() {
        return f_107225_;
    }

    public float alpha() {
        return f_107230_;
    }

    /** rCol, gCol, bCol as 0xRRGGBB. */
    public int rgb() {
        return Math.round(f_107227_ * 255.0F) << 16 | Math.round(f_107228_ * 255.0F) << 8 | Math.round(f_107229_ * 255.0F);
    }
}
