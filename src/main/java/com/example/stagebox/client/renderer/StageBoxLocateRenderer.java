/*
 * Highlights one block with an outline box for a limited time. show records the position and
 * current level with an expiry 100 game ticks ahead, and render draws the box at the
 * after-block-entities stage each frame. The state is static and holds a single target, so each
 * show replaces the previous one. Rendering clears the target once the level differs, the time has
 * passed, the level check on the position fails or the block entity there is gone.
 */
package com.example.stagebox.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

public final class StageBoxLocateRenderer {
    private static BlockPos target;
    private static Level targetLevel;
    private static long expiresAt;

    private StageBoxLocateRenderer() {
    }

    public static void show(BlockPos position) {
        Level level = Minecraft.m_91087_().f_91073_;
        // A position that fails this check is ignored, and any existing target stays.
        if (level != null && level.m_46805_(position)) {
            target = position.m_7949_();
            targetLevel = level;
            // 100 ticks is five seconds at the normal 20 ticks per second.
            expiresAt = level.m_46467_() + 100L;
        }
    }

    public static void clear() {
        target = null;
        targetLevel = null;
    }

    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            return;
        }
        Level level = Minecraft.m_91087_().f_91073_;
        // Any failed condition clears the target, so a removed block entity ends the highlight
        // early.
        if (target == null || level != targetLevel || level.m_46467_() >= expiresAt
            || !level.m_46805_(target) || level.m_7702_(target) == null) {
            clear();
            return;
        }
        PoseStack pose = event.getPoseStack();
        Vec3 camera = event.getCamera().m_90583_();
        MultiBufferSource.BufferSource buffers = Minecraft.m_91087_().m_91269_().m_110104_();
        pose.m_85836_();
        // Shifts by minus the camera position so the world-space box is drawn camera-relative.
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        // The box is grown by 0.06 on every side so the outline sits just outside the block faces,
        // coloured 0.2, 0.96, 1 at full alpha.
        LevelRenderer.m_109646_(pose, buffers.m_6299_(RenderType.m_110504_()),
            new AABB(target).m_82400_(0.06), 0.2F, 0.96F, 1F, 1F);
        pose.m_85849_();
        // Flushes the line batch at once so the outline is drawn during this stage.
        buffers.m_109912_(RenderType.m_110504_());
    }
}
