// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Sends a baked model's quads to a vertex consumer. */
public class ModelBlockRenderer {
    private static final Direction[] SIDES = Direction.values();

    /**
     * renderModel: every quad of every side (and the side-less ones), transformed by the pose.
     * Tinted quads (tint index not -1) take the given colour, others stay white.
     */
    public void m_111067_(PoseStack.Pose pose, VertexConsumer consumer, BlockState state, BakedModel model,
                          float red, float green, float blue, int packedLight, int packedOverlay) {
        // The random source is unseeded and never reseeded in this stub. The game reseeds it with
        // 42 before each side, so quads that depend on the random may differ from call to call
        // here.
        RandomSource random = RandomSource.m_216327_();
        for (Direction side : SIDES) {
            renderQuads(pose, consumer, model, state, side, random, red, green, blue, packedLight, packedOverlay);
        }
        renderQuads(pose, consumer, model, state, null, random, red, green, blue, packedLight, packedOverlay);
    }

    private static void renderQuads(PoseStack.Pose pose, VertexConsumer consumer, BakedModel model, BlockState state,
                                    Direction side, RandomSource random, float red, float green, float blue,
                                    int packedLight, int packedOverlay) {
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normalMatrix = pose.m_252943_();
        for (BakedQuad quad : model.getQuads(state, side, random, ModelData.EMPTY, null)) {
            boolean tinted = quad.m_111305_() != -1;
            int r = tinted ? channel(red) : 255;
            int g = tinted ? channel(green) : 255;
            int b = tinted ? channel(blue) : 255;
            int[] data = quad.m_111303_();
            for (int vertex = 0; vertex < 4; vertex++) {
                int offset = vertex * 8;
                int normal = data[offset + 7];
                float nx = (byte) normal / 127.0F;
                float ny = (byte) (normal >> 8) / 127.0F;
                float nz = (byte) (normal >> 16) / 127.0F;
                if (normal == 0 && quad.m_111306_() != null) {
                    nx = quad.m_111306_().m_122429_();
                    ny = quad.m_111306_().m_122430_();
                    nz = quad.m_111306_().m_122431_();
                }
                consumer.m_252986_(matrix, Float.intBitsToFloat(data[offset]), Float.intBitsToFloat(data[offset + 1]),
                                Float.intBitsToFloat(data[offset + 2]))
                        .m_6122_(r, g, b, 255)
                        .m_7421_(Float.intBitsToFloat(data[offset + 4]), Float.intBitsToFloat(data[offset + 5]))
                        .m_86008_(packedOverlay)
                        .m_85969_(packedLight)
                        .m_252939_(normalMatrix, nx, ny, nz)
                        .m_5752_();
            }
        }
    }

    private static int channel(float value) {
        return Math.round(Math.max(0.0F, Math.min(1.0F, value)) * 255.0F);
    }
}
