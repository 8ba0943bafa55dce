/*
 * Checks that a line array transform clamps yaw and roll to ±180, pitch to ±90 and each offset to
 * ±1, that it turns NaN and infinite values into 0, and that save and load round-trip, with load
 * clamping again and treating missing keys as 0.
 */
package com.example.stagebox.linearray;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

/** Guards the limits of a line array's transform: angles and offsets are clamped, also when loaded. */
class LineArrayTransformTest {
    @Test
    void constructorClampsAnglesAndOffsetsAndZeroesNonFinite() {
        // Arguments are in the order yaw, pitch, roll, x, y, z, matching the accessors compared
        // below.
        var t = new LineArrayTransform(270, -100, -181, 2, -1.5F, Float.NaN);
        assertEquals(List.of(180F, -90F, -180F, 1F, -1F, 0F),
                List.of(t.yaw(), t.pitch(), t.roll(), t.x(), t.y(), t.z()));
        // Infinities become 0 rather than the nearest limit, so this transform equals ZERO.
        assertEquals(LineArrayTransform.ZERO, new LineArrayTransform(Float.POSITIVE_INFINITY,
                Float.NEGATIVE_INFINITY, Float.NaN, Float.NaN, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY));
    }

    @Test
    void loadReadsSavedValuesAndClampsAgain() {
        var transform = new LineArrayTransform(-30, 45, 10, 0.25F, -0.5F, 0.75F);
        assertEquals(transform, LineArrayTransform.load(transform.save()));
        var tag = transform.save();
        // A yaw of 500 written straight into the tag checks that load clamps the value and does
        // not trust the saved data.
        tag.m_128350_("Yaw", 500);
        tag.m_128350_("Z", Float.NaN);
        var loaded = LineArrayTransform.load(tag);
        assertEquals(List.of(180F, 0F), List.of(loaded.yaw(), loaded.z()));
        // An empty tag loads as ZERO because CompoundTag reads each missing float key as 0.
        assertEquals(LineArrayTransform.ZERO, LineArrayTransform.load(new CompoundTag()));
    }
}
