/*
 * Places stage decor blocks through the game harness and checks the facing each one takes and the
 * boxes of its shape. Each test gets its own game, closed after it. Blocks placed on the floor at
 * (x, z) are read back at y 64. Shapes are asked at a fixed position and probed at fractions
 * between 0 and 1, so each probe is a point inside the block's own cube. contains answers whether
 * one such point falls inside any box of a shape.
 */
package com.example.stagebox.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.StageTrussCornerBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 22: stage decor, truss and truss corner are placed facing as their rules say, with their shapes. */
class DecorJobsTest {
    /**
     * JUnit makes a new instance for each test method, so each test opens a game of its own.
     */
    private final StageBoxExample game = Game.open();

    /**
     * Runs after every test, even a failing one, so no game outlives its test.
     */
    @AfterEach
    void close() {
        this.game.close();
    }

    @Test
    void decorFacesThePlayerStepsFaceAwayAndShapesFollow() {
        Game.placeOnFloor(this.game, StageBox.STAGE_STEPS.get(), 0, 0);
        Game.placeOnFloor(this.game, StageBox.STAGE_FLIGHT_CASE.get(), 2, 0);
        BlockState steps = this.game.level.m_8055_(new BlockPos(0, 64, 0));
        BlockState flightCase = this.game.level.m_8055_(new BlockPos(2, 64, 0));
        // Both blocks were placed under the same look, yet they face opposite ways. The steps face
        // north, away from the player, and the flight case faces south, back toward the player.
        assertEquals(Direction.NORTH, steps.m_61143_(HorizontalDirectionalBlock.f_54117_));
        assertEquals(Direction.SOUTH, flightCase.m_61143_(HorizontalDirectionalBlock.f_54117_));
        // The high step is on the side the steps face; the flight case is inset and 14/16 high.
        VoxelShape stepsShape = steps.m_60808_(this.game.level, BlockPos.f_121853_);
        // (0.5, 0.75, 0.25) is high in the north half, so it lies inside the high step because the
        // steps face north. At the same height in the south half (z 0.75) the shape is empty.
        assertTrue(contains(stepsShape, 0.5, 0.75, 0.25));
        assertFalse(contains(stepsShape, 0.5, 0.75, 0.75));
        VoxelShape caseShape = flightCase.m_60808_(this.game.level, BlockPos.f_121853_);
        // 14/16 is 0.875, so y 0.8 is inside the case and y 0.9 is above its top. x 0.02 lies in
        // the inset margin at the side.
        assertTrue(contains(caseShape, 0.5, 0.8, 0.5));
        assertFalse(contains(caseShape, 0.5, 0.9, 0.5) || contains(caseShape, 0.02, 0.5, 0.5));
    }

    @Test
    void trussCornerJoinsTheClickedFaceWithTheLookAndCollidesAsItsArms() {
        // Clicking the top of the floor while looking north: the corner joins down with north.
        this.game.look(180.0f, 30.0f);
        Game.placeOnFloor(this.game, StageBox.STAGE_TRUSS_CORNER.get(), 0, 0);
        BlockState corner = this.game.level.m_8055_(new BlockPos(0, 64, 0));
        assertEquals(StageTrussCornerBlock.Joint.DOWN_NORTH, corner.m_61143_(StageTrussCornerBlock.JOINT));
        VoxelShape collision = corner.m_60742_(this.game.level, BlockPos.f_121853_, CollisionContext.m_82749_());
        // Down and north arms: a low centre point (y 0.1) and a north-side point (z 0.1) collide.
        // The top (y 0.9) and the south side (z 0.9) do not, so only the two arms collide.
        assertTrue(contains(collision, 0.5, 0.1, 0.5) && contains(collision, 0.5, 0.5, 0.1));
        assertFalse(contains(collision, 0.5, 0.9, 0.5) || contains(collision, 0.5, 0.5, 0.9));
        // Clicking the top face of (0, 63, 2) puts a plain truss one block up, at y 64.
        this.game.place(new ItemStack(StageBox.STAGE_TRUSS.get()), new BlockPos(0, 63, 2), Direction.UP);
        assertEquals(StageBox.STAGE_TRUSS.get(), this.game.level.m_8055_(new BlockPos(0, 64, 2)).m_60734_());
    }

    private static boolean contains(VoxelShape shape, double x, double y, double z) {
        for (AABB box : shape.m_83299_()) {
            // Comparisons are strict, so a point lying exactly on a box face counts as outside. An
            // empty shape contains no point.
            if (x > box.f_82288_ && x < box.f_82291_ && y > box.f_82289_ && y < box.f_82292_ && z > box.f_82290_ && z < box.f_82293_) {
                return true;
            }
        }
        return false;
    }
}
