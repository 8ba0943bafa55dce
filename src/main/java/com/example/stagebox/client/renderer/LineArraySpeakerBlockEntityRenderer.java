/*
 * Draws a line-array speaker as two baked block models, cabinet then rigging, placed by a
 * LineArrayTransform. The transform comes from FixtureEditorScreen.preview for the speaker. The
 * pose is first turned by the block's facing about the block centre, then shifted by the
 * transform's offset. Yaw, pitch and roll are then applied about a pivot inside the cabinet before
 * both models are drawn with the same pose.
 */
package com.example.stagebox.client.renderer;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.LineArraySpeakerBlock;
import com.example.stagebox.block.entity.LineArraySpeakerBlockEntity;
import com.example.stagebox.client.screen.FixtureEditorScreen;
import com.example.stagebox.linearray.LineArrayTransform;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.state.BlockState;

public final class LineArraySpeakerBlockEntityRenderer implements BlockEntityRenderer<LineArraySpeakerBlockEntity> {
    /**
     * Model ids looked up in the model manager on each render.
     */
    public static final ResourceLocation CABINET = StageBox.id("block/line_array_cabinet");
    public static final ResourceLocation RIGGING = StageBox.id("block/line_array_rigging");

    public LineArraySpeakerBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void m_6922_(LineArraySpeakerBlockEntity speaker, float partialTick, PoseStack pose,
                        MultiBufferSource buffer, int light, int overlay) {
        BlockState state = speaker.m_58900_();
        LineArrayTransform transform = FixtureEditorScreen.preview(speaker);
        pose.m_85836_();
        pose.m_85837_(0.5, 0, 0.5);
        // Yaw from the facing, 180 minus its angle, applied about the block centre before the
        // transform offset, so the offset is in facing-relative axes.
        pose.m_252781_(Axis.f_252436_.m_252977_(180 - state.m_61143_(LineArraySpeakerBlock.f_54117_).m_122435_()));
        pose.m_85837_(-0.5, 0, -0.5);
        pose.m_252880_(transform.x(), transform.y(), transform.z());
        // Pivot for the yaw, pitch and roll of the transform.
        pose.m_85837_(0.5, 31D / 32D, 13D / 16D);
        pose.m_252781_(Axis.f_252436_.m_252977_(-transform.yaw()));
        pose.m_252781_(Axis.f_252529_.m_252977_(transform.pitch()));
        pose.m_252781_(Axis.f_252403_.m_252977_(transform.roll()));
        pose.m_85837_(-0.5, -31D / 32D, -13D / 16D);
        renderModel(CABINET, speaker, pose, buffer, light, overlay);
        renderModel(RIGGING, speaker, pose, buffer, light, overlay);
        pose.m_85849_();
    }

    @Override
    public boolean m_5932_(LineArraySpeakerBlockEntity speaker) {
        return true;
    }

    private static void renderModel(ResourceLocation id, LineArraySpeakerBlockEntity speaker, PoseStack pose,
                                    MultiBufferSource buffer, int light, int overlay) {
        Minecraft client = Minecraft.m_91087_();
        BakedModel model = client.m_91304_().getModel(id);
        // Drawn with the block state and a white tint of 1, 1, 1, into a buffer for the block
        // atlas.
        client.m_91289_().m_110937_().m_111067_(
            pose.m_85850_(),
            buffer.m_6299_(RenderType.m_110446_(InventoryMenu.f_39692_)),
            speaker.m_58900_(),
            model,
            1F,
            1F,
            1F,
            light,
            overlay
        );
    }
}
