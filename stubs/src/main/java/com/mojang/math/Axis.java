// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package com.mojang.math;

import org.joml.Quaternionf;

/** A rotation axis through the origin; gives the quaternion for a turn about it. */
@FunctionalInterface
public interface Axis {
    /** Positive X axis. */
    Axis f_252529_ = radians -> new Quaternionf().rotationX(radians);
    /** Positive Y axis. */
    Axis f_252436_ = radians -> new Quaternionf().rotationY(radians);
    /** Positive Z axis. */
    Axis f_252403_ = radians -> new Quaternionf().rotationZ(radians);

    /** Rotation by the given angle in radians. */
    Quaternionf m_252961_(float radians);

    /** Rotation by the given angle in degrees. */
    default Quaternionf m_252977_(float degrees) {
        return m_252961_((float) Math.toRadians(degrees));
    }
}
