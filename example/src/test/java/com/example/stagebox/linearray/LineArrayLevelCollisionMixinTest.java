package com.example.stagebox.linearray;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.entity.LineArraySpeakerBlockEntity;
import com.example.stagebox.example.Game;
import com.example.stagebox.example.StageBoxExample;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.junit.jupiter.api.Test;

/**
 * Guards the Level mixin: the loader's agent merges its m_186434_ into Level, so a level's block
 * collisions also hold the line array cabinets that reach into the box from further away than
 * the walk over the blocks around the box goes.
 */
class LineArrayLevelCollisionMixinTest {
    @Test
    void aCabinetTiltedUpCollidesTwoCellsAbove() {
        StageBoxExample game = Game.open();
        try {
            Game.placeOnFloor(game, StageBox.LINE_ARRAY_SPEAKER_ITEM.get(), 0, 0);
            LineArraySpeakerBlockEntity cabinet = (LineArraySpeakerBlockEntity) game.level.m_7702_(new BlockPos(0, 64, 0));
            // Pitched 90 and raised a block, the cabinet reaches y 65.9 to 66.6.
            cabinet.setTransform(new LineArrayTransform(0, 90, 0, 0, 1, 0));
            game.tick(1);
            // The walk over the blocks around this box (y 65 to 67) never reaches the cabinet's own
            // cell, so only the index can give its shape.
            List<VoxelShape> shapes = new ArrayList<>();
            game.level.m_186434_(null, new AABB(0.25, 66.1, 0.25, 0.75, 66.6, 0.75)).forEach(shapes::add);
            assertEquals(List.of(cabinet.getWorldCollision()), shapes);
        } finally {
            game.close();
        }
    }
}
