/*
 * Draws a stage floodlight as four separately posed model parts chosen by the block's tier. It
 * reads the pose and lamp state from the editor preview for the fixture, not from the block state.
 * Each part's transform stacks on the previous one inside one pushed pose, so the mount inherits
 * the facing, the head inherits facing and yaw, and the lens follows the tilted head. The lens
 * alone changes light and tint with the active flag.
 */
package com.example.stagebox.client.renderer;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.StageFloodlightBlock;
import com.example.stagebox.block.entity.StageFloodlightBlockEntity;
import com.example.stagebox.client.screen.FixtureEditorScreen;
import com.example.stagebox.floodlight.StageFloodlightSettings;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Renders the fixture's model parts in the pose given by the editor preview
 * settings.
 */
public final class StageFloodlightBlockEntityRenderer implements BlockEntityRenderer<StageFloodlightBlockEntity> {
    public static final ResourceLocation BASE = StageBox.id("block/floodlight_base");
    public static final ResourceLocation HEAD = StageBox.id("block/floodlight_head");
    public static final ResourceLocation MOUNT = StageBox.id("block/floodlight_mount");
    public static final ResourceLocation LENS = StageBox.id("block/floodlight_lens");

    /**
     * Builds the id as "block/floodlight_" plus the part name plus the tier's suffix, so each tier
     * needs its own model for every part.
     */
    public static ResourceLocation model(String part, StageFloodlightBlock.Tier tier) {
        return StageBox.id("block/floodlight_" + part + tier.suffix);
    }

    public StageFloodlightBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void m_6922_(StageFloodlightBlockEntity fixture, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        BlockState state = fixture.m_58900_();
        StageFloodlightBlock.Tier tier = ((StageFloodlightBlock) state.m_60734_()).tier();
        // The pose and colour come from the preview settings, so edits show live before they are
        // saved to the fixture.
        StageFloodlightSettings settings = FixtureEditorScreen.preview(fixture);

        pose.m_85836_();
        pose.m_85837_(0.5D, 0.0D, 0.5D);
        // Turns about the vertical axis through the block centre by 180 minus the facing angle; a
        // facing angle of 90 gives a 90 degree turn.
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F
                - state.m_61143_(StageFloodlightBlock.f_54117_).m_122435_()));
        pose.m_85837_(-0.5D, 0.0D, -0.5D);

        // 1. Base plate, stays with the block.
        renderModel(model("base", tier), fixture, pose, buffers, light, overlay, 0xFFFFFF);

        // 2. Mount turns on the pole only.
        pose.m_85837_(0.5D, 0.0D, 0.5D);
        // Negative yaw is applied about the block centre; it stays on the stack, so the head and
        // lens turn with the mount.
        pose.m_252781_(Axis.f_252436_.m_252977_(-settings.yawDegrees()));
        pose.m_85837_(-0.5D, 0.0D, -0.5D);
        renderModel(model("mount", tier), fixture, pose, buffers, light, overlay, 0xFFFFFF);

        // 3. Head tilts on the yoke only.
        pose.m_85837_(0.5D, 0.625D, 0.5D);
        // Pitch pivots about a horizontal axis at height 0.625, the yoke point, through the block
        // centre.
        pose.m_252781_(Axis.f_252529_.m_252977_(settings.pitchDegrees()));
        pose.m_85837_(-0.5D, -0.625D, -0.5D);
        renderModel(model("head", tier), fixture, pose, buffers, light, overlay, 0xFFFFFF);

        // 4. Lens last. While lit it is emissive and tinted to the lamp
        //    colour; while off it keeps the world light and a dark grey tint.
        renderModel(model("lens", tier), fixture, pose, buffers,
            settings.active() ? LightTexture.m_109885_(15, LightTexture.m_109894_(light)) : light, overlay,
            settings.active() ? settings.colorRgb() : 0x30343A);
        // Pops the pose pushed at the start so the renderer leaves the caller's stack as it found
        // it.
        pose.m_85849_();
    }

    private static void renderModel(ResourceLocation id, StageFloodlightBlockEntity fixture, PoseStack pose,
                                    MultiBufferSource buffers, int light, int overlay, int color) {
        Minecraft minecraft = Minecraft.m_91087_();
        BakedModel model = minecraft.m_91304_().getModel(id);
        // Splits the packed RGB into channels divided by 255; 0x30343A gives about 0.188, 0.204
        // and 0.227.
        minecraft.m_91289_().m_110937_().m_111067_(
            pose.m_85850_(), buffers.m_6299_(RenderType.m_110446_(InventoryMenu.f_39692_)), fixture.m_58900_(), model,
            ((color >> 16) & 0xFF) / 255.0F, ((color >> 8) & 0xFF) / 255.0F, (color & 0xFF) / 255.0F,
            light, overlay);
    }

    @Override
    public boolean m_5932_(StageFloodlightBlockEntity fixture) {
        return true;
    }

    @Override
    public int m_142163_() {
        return 128;
    }
}
