package com.example.stagebox.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.example.stagebox.StageBox;
import com.example.stagebox.client.model.SpeakerWireBakedModel;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

import org.junit.jupiter.api.Test;

/** Job 10, its last part: a wire's arm toward a floodlight bends onto the floodlight's connector. */
class WireModelJobsTest {
    @Test
    void theArmTowardAFloodlightEndsOnItsConnectorAndTheOthersStay() {
        StageBoxExample game = Game.open();
        Game.placeOnFloor(game, StageBox.STAGE_FLOODLIGHT_ITEM.get(), 1, 0);
        Game.placeOnFloor(game, StageBox.SPEAKER_WIRE_ITEMS.get(DyeColor.RED).get(), -1, 0);
        Game.placeOnFloor(game, StageBox.SPEAKER_WIRE_ITEMS.get(DyeColor.RED).get(), 0, 0);
        BlockPos pos = new BlockPos(0, 64, 0);
        BlockState wire = game.clientLevel.m_8055_(pos);
        // As the chunk renderer does: the wire's model gives its data for the spot, then the quads.
        ModelData data = Minecraft.m_91087_().m_91304_().getModel(BlockModelShaper.m_110895_(wire))
                .getModelData(game.clientLevel, pos, wire, ModelData.EMPTY);
        game.close();
        // No model files give the wire quads here, so the ends of its east and west arms are given.
        BakedQuad east = endFace(1.0f, Direction.EAST);
        BakedQuad west = endFace(0.0f, Direction.WEST);
        SpeakerWireBakedModel model = new SpeakerWireBakedModel(new SimpleBakedModel(List.of(east, west)));
        assertSame(west, model.getQuads(wire, Direction.WEST, null, data, null).get(0));
        // The standard floodlight's side connector is 2/16 in and 1/16 up; the wire end is half as tall there.
        int[] bent = model.getQuads(wire, Direction.EAST, null, data, null).get(0).m_111303_();
        assertEquals(List.of(1.125f, 0.0f, 0.375f, 1.125f, 0.125f, 0.625f),
                IntStream.of(0, 1, 2, 16, 17, 18).mapToObj(i -> Float.intBitsToFloat(bent[i])).toList());
    }

    /** The square end of a wire arm (0.375 to 0.625 across) on the block face at x. */
    private static BakedQuad endFace(float x, Direction side) {
        int[] vertices = new int[32];
        float[] ys = {0.375f, 0.375f, 0.625f, 0.625f};
        float[] zs = {0.375f, 0.625f, 0.625f, 0.375f};
        for (int vertex = 0; vertex < 4; vertex++) {
            vertices[vertex * 8] = Float.floatToRawIntBits(x);
            vertices[vertex * 8 + 1] = Float.floatToRawIntBits(ys[vertex]);
            vertices[vertex * 8 + 2] = Float.floatToRawIntBits(zs[vertex]);
        }
        return new BakedQuad(vertices, -1, side, null, true, true);
    }
}
