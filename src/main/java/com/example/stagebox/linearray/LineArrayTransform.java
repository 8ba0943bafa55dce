/*
 * Holds a cabinet's rotation in degrees and its offset in blocks. Every component is clamped on
 * construction, and the values are written to and read from NBT under fixed keys.
 */
package com.example.stagebox.linearray;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;

public record LineArrayTransform(
        float yaw,
        float pitch,
        float roll,
        float x,
        float y,
        float z
) {
    public static final LineArrayTransform ZERO = new LineArrayTransform(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);

    /**
     * Every instance is clamped here, including those built by load. Yaw and roll stay in [-180,
     * 180], pitch in [-90, 90] and each offset in [-1, 1].
     */
    public LineArrayTransform {
        yaw = bounded(yaw, 180.0F);
        pitch = bounded(pitch, 90.0F);
        roll = bounded(roll, 180.0F);
        x = bounded(x, 1.0F);
        y = bounded(y, 1.0F);
        z = bounded(z, 1.0F);
    }

    private static float bounded(float value, float limit) {
        // Non-finite input becomes 0 instead of being clamped. For example, bounded(NaN, 90) is 0,
        // while bounded(120, 90) is 90.
        return Float.isFinite(value) ? Mth.m_14036_(value, -limit, limit) : 0.0F;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128350_("Yaw", yaw);
        tag.m_128350_("Pitch", pitch);
        tag.m_128350_("Roll", roll);
        tag.m_128350_("X", x);
        tag.m_128350_("Y", y);
        tag.m_128350_("Z", z);
        return tag;
    }

    /**
     * A missing key reads as 0, so an empty tag loads with the same values as ZERO.
     */
    public static LineArrayTransform load(CompoundTag tag) {
        return new LineArrayTransform(
                tag.m_128457_("Yaw"),
                tag.m_128457_("Pitch"),
                tag.m_128457_("Roll"),
                tag.m_128457_("X"),
                tag.m_128457_("Y"),
                tag.m_128457_("Z")
        );
    }
}
