// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** The renderer of one player skin ("default" or "slim"): the player's box, then its layers. */
public class PlayerRenderer extends LivingEntityRenderer<Player, EntityModel<Player>> {
    private final ResourceLocation texture;

    public PlayerRenderer(boolean slim) {
        super(new BoxModel());
        this.texture = new ResourceLocation("minecraft", slim ? "textures/entity/player/slim/alex.png"
                : "textures/entity/player/wide/steve.png");
    }

    @Override
    public ResourceLocation m_5478_(Player player) {
        return texture;
    }

    /** A player-sized box, 0.6 wide and 1.8 high, standing on the origin. */
    private static final class BoxModel extends EntityModel<Player> {
        /** Per face: the normal, then four corners as x, y, z bits (1 = the far side). */
        private static final int[][] FACES = {
            {0, -1, 0, 0b000, 0b100, 0b101, 0b001}, {0, 1, 0, 0b010, 0b011, 0b111, 0b110},
            {0, 0, -1, 0b000, 0b010, 0b110, 0b100}, {0, 0, 1, 0b001, 0b101, 0b111, 0b011},
            {-1, 0, 0, 0b000, 0b001, 0b011, 0b010}, {1, 0, 0, 0b100, 0b110, 0b111, 0b101},
        };
        private static final float[][] UV = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};

        @Override
        public void m_7695_(PoseStack poseStack, VertexConsumer consumer, int packedLight, int packedOverlay,
                            float red, float green, float blue, float alpha) {
            Matrix4f pose = poseStack.m_85850_().m_252922_();
            Matrix3f normal = poseStack.m_85850_().m_252943_();
            for (int[] face : FACES) {
                for (int corner = 0; corner < 4; corner++) {
                    int bits = face[3 + corner];
                    consumer.m_252986_(pose, (bits & 4) != 0 ? 0.3F : -0.3F, (bits & 2) != 0 ? 1.8F : 0.0F,
                                    (bits & 1) != 0 ? 0.3F : -0.3F)
                            .m_6122_((int) (red * 255.0F), (int) (green * 255.0F), (int) (blue * 255.0F),
                                    (int) (alpha * 255.0F))
                            .m_7421_(UV[corner][0], UV[corner][1])
                            .m_86008_(packedOverlay)
                            .m_85969_(packedLight)
                            .m_252939_(normal, face[0], face[1], face[2])
                            .m_5752_();
                }
            }
        }
    }
}
