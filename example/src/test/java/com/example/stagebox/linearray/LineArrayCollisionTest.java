package com.example.stagebox.linearray;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.junit.jupiter.api.Test;

/**
 * Guards the collision maths of a line array cabinet: the inset body split into 2 x 3 x 2 cells,
 * turned for the facing, shifted in the block's own frame and rotated about the rigging pivot.
 */
class LineArrayCollisionTest {
    private static final float LOW_Y = 1.0F / 64.0F;
    private static final float HIGH_Y = 63.0F / 64.0F;

    private static void assertBox(AABB box, double... expected) {
        assertArrayEquals(expected, new double[] {box.f_82288_, box.f_82289_, box.f_82290_,
                box.f_82291_, box.f_82292_, box.f_82293_}, 1.0E-5);
    }

    @Test
    void facingAndOffsetPlaceTheTwelveCells() {
        VoxelShape north = LineArrayCollision.shape(Direction.NORTH, LineArrayTransform.ZERO);
        assertEquals(12, north.m_83299_().size());
        assertBox(north.m_83215_(), 0.05625, LOW_Y, 0.1375, 0.94375, HIGH_Y, 0.8875);
        // The last cell: column 1, row 2, depth 1.
        assertBox(north.m_83299_().get(11), 0.5, LOW_Y + (HIGH_Y - LOW_Y) * 2 / 3, 0.5125, 0.94375, HIGH_Y, 0.8875);
        // South turns the cabinet half way round the block centre.
        assertBox(LineArrayCollision.shape(Direction.SOUTH, LineArrayTransform.ZERO).m_83215_(),
                0.05625, LOW_Y, 0.1125, 0.94375, HIGH_Y, 0.8625);
        assertBox(LineArrayCollision.shape(Direction.EAST, LineArrayTransform.ZERO).m_83215_(),
                0.1125, LOW_Y, 0.05625, 0.8625, HIGH_Y, 0.94375);
        // The offset is turned with the facing: +x of a south-facing cabinet is world -x.
        var offset = new LineArrayTransform(0, 0, 0, 1, 0.5F, 0);
        assertBox(LineArrayCollision.shape(Direction.SOUTH, offset).m_83215_(),
                -0.94375, LOW_Y + 0.5, 0.1125, -0.05625, HIGH_Y + 0.5, 0.8625);
    }

    @Test
    void rotationTurnsAboutThePivotPitchBeforeYaw() {
        // Pitch 90 then yaw 90 about (0.5, 31/32, 13/16); yaw first would give x 0.425..1.175.
        var tilted = new LineArrayTransform(90, 90, 0, 0, 0, 0);
        assertBox(LineArrayCollision.shape(Direction.NORTH, tilted).m_83215_(),
                0.484375, 0.89375, 0.36875, 1.453125, 1.64375, 1.25625);
        // Each cell gets its own bounds, so the corner of the overall bounds of a 45 degree turn
        // stays open.
        VoxelShape turned = LineArrayCollision.shape(Direction.NORTH, new LineArrayTransform(45, 0, 0, 0, 0, 0));
        AABB bounds = turned.m_83215_();
        var corner = new AABB(bounds.f_82288_, 0.4, bounds.f_82290_,
                bounds.f_82288_ + 0.05, 0.5, bounds.f_82290_ + 0.05);
        assertFalse(turned.m_83299_().stream().anyMatch(corner::m_82381_));
    }
}
