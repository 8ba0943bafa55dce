// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Something in a level with a position, a look direction and a box. */
public abstract class Entity {
    private Level level;
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    public double f_19854_;
    public double f_19855_;
    public double f_19856_;
    private float yRot;
    private float xRot;
    private boolean removed;
    private boolean invisible;
    private boolean shiftKeyDown;

    protected Entity(Level level) {
        this.level = level;
    }

    public Level m_9236_() {
        return this.level;
    }

    public UUID m_20148_() {
        return this.uuid;
    }

    public void m_20084_(UUID uuid) {
        this.uuid = uuid;
    }

    public double m_20185_() {
        return this.x;
    }

    public double m_20186_() {
        return this.y;
    }

    public double m_20189_() {
        return this.z;
    }

    public Vec3 m_20182_() {
        return new Vec3(this.x, this.y, this.z);
    }

    /** Moves the entity; its old position is kept for interpolation, as after a tick. */
    public void m_6034_(double x, double y, double z) {
        // Minecraft's Entity.setPos leaves the old position alone. This stub copies the current
        // position into it on every move.
        this.f_19854_ = this.x;
        this.f_19855_ = this.y;
        this.f_19856_ = this.z;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float m_146908_() {
        return this.yRot;
    }

    public float m_146909_() {
        return this.xRot;
    }

    public void m_146922_(float yRot) {
        this.yRot = yRot;
    }

    public void m_146926_(float xRot) {
        this.xRot = xRot;
    }

    /** The unit vector the entity looks along: yaw 0 looks south (+z), pitch 90 looks down. */
    public Vec3 m_20154_() {
        double yaw = Math.toRadians(this.yRot);
        double pitch = Math.toRadians(this.xRot);
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    /**
     * This stub returns a set width of 0.6 and, below, a set height of 1.8. Minecraft reads an
     * entity's size from its type and pose.
     */
    public float m_20205_() {
        return 0.6f;
    }

    public float m_20206_() {
        return 1.8f;
    }

    /**
     * Eye height here is 0.85 × 1.8 = 1.53. Minecraft gives a standing player 1.62.
     */
    public float m_20192_() {
        return m_20206_() * 0.85f;
    }

    public Vec3 m_146892_() {
        return new Vec3(this.x, this.y + m_20192_(), this.z);
    }

    public AABB m_20191_() {
        double half = m_20205_() / 2.0;
        return new AABB(this.x - half, this.y, this.z - half, this.x + half, this.y + m_20206_(), this.z + half);
    }

    public double m_20275_(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double m_20238_(Vec3 pos) {
        return m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    public boolean m_6084_() {
        return !this.removed;
    }

    public boolean m_20145_() {
        return this.invisible;
    }

    public boolean m_20159_() {
        return false;
    }

    public boolean m_5833_() {
        return false;
    }

    public boolean m_6144_() {
        return this.shiftKeyDown;
    }

    public void m_20260_(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }
}
