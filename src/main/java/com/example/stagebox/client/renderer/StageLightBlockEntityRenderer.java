/*
 * Draws stage-light block entities: a box model for each light, then, for active lights near the
 * camera, animated translucent beams. A moving-head light gets one to three laser beams; a disco
 * ball gets a ring of 10 to 18 beams, each ending in a dot. Beam endpoints are computed in the
 * light's local unit-block frame. localToWorld mirrors applyStageLightTransform so that block
 * clipping, cloud clipping and direction-based alpha can be tested in world space. When clouds
 * could cover a laser, the beam is queued in the static LATE_LASER_BEAMS list instead of drawn. In
 * a frame, beginFrame must run before the per-light calls that fill the queue, and
 * renderPendingLaserBeams after them; the latter draws with the pose saved in LATE_CAMERA_POSE and
 * then empties the queue.
 */
package com.example.stagebox.client.renderer;

import com.example.stagebox.block.StageLedScreenBlock;
import com.example.stagebox.block.StageLightBlock;
import com.example.stagebox.block.entity.StageLightBlockEntity;
import com.example.stagebox.light.StageLightType;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Holds no per-instance state, so every renderer instance shares the static queue, saved pose and
 * render types below.
 */
public class StageLightBlockEntityRenderer implements BlockEntityRenderer<StageLightBlockEntity> {

    /**
     * Both textures name the same sprite. Model and beam colours come from per-vertex RGB laid
     * over it, and the sprite's corners supply the UV range.
     */
    private static final ResourceLocation BEAM_TEXTURE = new ResourceLocation("minecraft", "block/white_concrete");
    private static final ResourceLocation MODEL_TEXTURE = new ResourceLocation("minecraft", "block/white_concrete");

    /**
     * Serves as the value returned at the view-distance override below and, squared, as the
     * isCameraNear limit: 320 * 320 = 102400.
     */
    private static final double RENDER_DISTANCE = 320.0D;
    private static final double RENDER_DISTANCE_SQR = RENDER_DISTANCE * RENDER_DISTANCE;
    /**
     * Spacing in blocks between the world-space samples that clipLocalBeam tests along a beam.
     */
    private static final float RAY_STEP = 1.0F;
    /**
     * Extra gap, in blocks, kept between the widened top edge of a clipped laser and the cloud
     * height.
     */
    private static final double LASER_CLOUD_CLEARANCE = 0.125D;
    /**
     * Beam quads are this much wider at their far end than at the source. clipLaserToCloud uses
     * the same factor when it estimates how high the widened edge reaches.
     */
    private static final float LASER_END_WIDTH_SCALE = 1.35F;
    /**
     * With MAX_DOWNWARD_ALPHA_BOOST, sets getBeamDirectionAlphaScale's range: 0.82 for a beam
     * pointing straight up, 1.3 for one pointing straight down.
     */
    private static final float MAX_UPWARD_ALPHA_REDUCTION = 0.18F;
    private static final float MAX_DOWNWARD_ALPHA_BOOST = 0.3F;
    /**
     * Modulus for wrapAnimationRadians; sine and cosine repeat over it, so wrapping leaves their
     * results unchanged.
     */
    private static final double TWO_PI = 6.283185307179586D;

    /**
     * Eight-entry palette for disco beams when the raw colour is the rainbow value.
     * resolveDiscoBeamColor indexes it by time step plus beam index.
     */
    private static final int[] DISCO_BEAM_COLORS = new int[] {
            0xFF4141,
            0xFF9A32,
            0xFFE35C,
            0x58FF6E,
            0x42D9FF,
            0xB077FF,
            0xFF4FA3,
            0xFFFFFF
    };

    /**
     * The names and flags given here make each render type separate, so deferred and immediate
     * geometry are batched apart. The two LATE_ types use mainTarget true and are the only ones
     * renderPendingLaserBeams passes to m_109912_.
     */
    private static final RenderType BEAM_RENDER_TYPE = StageLightBeamRenderState.create();
    private static final RenderType DISCO_CORE_RENDER_TYPE = StageLightBeamRenderState.create("stagebox_disco_core", false, true);
    private static final RenderType LATE_LASER_BEAM_RENDER_TYPE = StageLightBeamRenderState.createLateLaser();
    private static final RenderType LASER_CORE_RENDER_TYPE = StageLightBeamRenderState.createLaserCore(false);
    private static final RenderType LATE_LASER_CORE_RENDER_TYPE = StageLightBeamRenderState.createLaserCore(true);
    /**
     * Filled during block-entity rendering, drained by renderPendingLaserBeams, and emptied by
     * beginFrame or clearPendingLaserBeams. Entries hold live block entities, so the list must not
     * outlive a frame.
     */
    private static final List<LateLaserBeam> LATE_LASER_BEAMS = new ArrayList<>();

    /**
     * The context is ignored; all resources come from static fields or Minecraft.m_91087_().
     */
    public StageLightBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void m_6922_(StageLightBlockEntity blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        Level level = blockEntity.m_58904_();
        if (level == null) {
            return;
        }

        // Fractional tick time drives every animation and colour cycle. It stays a double so the
        // later phase products keep their precision.
        double ageInTicks = (double) level.m_46467_() + partialTick;
        BlockState state = blockEntity.m_58900_();
        // Fallbacks apply when the state lacks a property. Attachment UP hits the default branch
        // of both rotation switches, meaning no attachment rotation; facing NORTH has yaw 0.
        Direction facing = state.m_61138_(StageLightBlock.FACING) ? state.m_61143_(StageLightBlock.FACING) : Direction.NORTH;
        Direction attachment = state.m_61138_(StageLightBlock.ATTACHMENT) ? state.m_61143_(StageLightBlock.ATTACHMENT) : Direction.UP;

        // Turns the special rainbow and cycle values into an animated RGB colour. Plain colours
        // pass through masked to 24 bits.
        int colorRgb = resolveColor(blockEntity.getColorRgb(), ageInTicks, blockEntity.getLightType());
        int speed = Mth.m_14045_(blockEntity.getSpeedPercent(), StageLightBlockEntity.MIN_SPEED, StageLightBlockEntity.MAX_SPEED);
        int effectMode = Mth.m_14045_(blockEntity.getEffectMode(), 0, 2);
        int beamSize = Mth.m_14045_(blockEntity.getBeamSizePercent(), 0, 100);
        int beamRange = Mth.m_14045_(blockEntity.getBeamRangeBlocks(), StageLightBlockEntity.MIN_BEAM_RANGE_BLOCKS, StageLightBlockEntity.MAX_BEAM_RANGE_BLOCKS);
        // Motion is computed once, before either the model or the beam is drawn, so the head yaw
        // and pitch of the model match the beam, including a deferred beam that stores this same
        // object.
        LaserMotion laserMotion = blockEntity.getLightType() == StageLightType.LASER ? resolveLaserMotion(ageInTicks, speed, effectMode) : null;

        TextureAtlasSprite modelSprite = getSprite(MODEL_TEXTURE);
        VertexConsumer modelConsumer = bufferSource.m_6299_(RenderType.m_110458_(InventoryMenu.f_39692_));
        // The model transform is bracketed and undone here. Each beam routine applies
        // applyStageLightTransform itself, starting from the caller's untransformed pose.
        poseStack.m_85836_();
        applyStageLightTransform(poseStack, attachment, facing);
        if (blockEntity.getLightType() == StageLightType.DISCO_BALL) {
            renderDiscoModel(modelConsumer, poseStack, modelSprite, packedLight, packedOverlay, blockEntity.isActive(), ageInTicks, speed, effectMode);
        } else {
            renderMovingHeadModel(modelConsumer, poseStack, modelSprite, packedLight, packedOverlay, blockEntity.isActive(), laserMotion, colorRgb);
        }
        poseStack.m_85849_();

        int brightness = Mth.m_14045_(blockEntity.getBrightnessPercent(), 0, 100);
        // Inactive or zero-brightness lights still show their model; only beams are skipped past
        // this point.
        if (!blockEntity.isActive() || brightness <= 0 || !isCameraNear(blockEntity)) {
            return;
        }

        if (blockEntity.getLightType() == StageLightType.DISCO_BALL) {
            TextureAtlasSprite sprite = getSprite(BEAM_TEXTURE);
            // Disco beams are always drawn immediately; only the laser branch can be deferred.
            renderDiscoBall(blockEntity, bufferSource, poseStack, sprite, packedOverlay, attachment, facing, ageInTicks, colorRgb, speed, effectMode, brightness, beamSize, beamRange, blockEntity.isDiscoWideSpread());
        } else if (shouldRenderLaserAfterClouds(blockEntity, attachment, facing)) {
            // Stores the already resolved motion, colour and bounded settings, so the later pass
            // does not recompute animation for a different moment.
            LATE_LASER_BEAMS.add(new LateLaserBeam(blockEntity, attachment, facing, laserMotion, colorRgb, effectMode, brightness, beamSize, beamRange, packedOverlay));
        } else {
            TextureAtlasSprite sprite = getSprite(BEAM_TEXTURE);
            renderLaser(blockEntity, bufferSource, BEAM_RENDER_TYPE, LASER_CORE_RENDER_TYPE, poseStack, sprite, packedOverlay, attachment, facing, laserMotion, colorRgb, effectMode, brightness, beamSize, beamRange);
        }
    }

    /**
     * True only when a client level exists, clouds are not OFF, the cloud height is finite, and
     * both the camera eye and the laser origin are below it. The local origin (0.5, 0.70, 0.18) is
     * the same start point that renderLaser uses.
     */
    private static boolean shouldRenderLaserAfterClouds(StageLightBlockEntity blockEntity, Direction attachment, Direction facing) {
        if (!(blockEntity.m_58904_() instanceof ClientLevel clientLevel)) {
            return false;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91066_.m_92174_() == CloudStatus.OFF) {
            return false;
        }

        float cloudY = clientLevel.m_104583_().m_108871_();
        if (!Float.isFinite(cloudY)) {
            return false;
        }

        Vec3 eye = minecraft.f_91063_.m_109153_().m_90583_();
        // A camera at or above the clouds gets immediate rendering, so the beam is drawn in the
        // normal order with the terrain.
        if (eye.f_82480_ >= cloudY) {
            return false;
        }

        Vec3 origin = localToWorld(blockEntity.m_58899_(), attachment, facing, 0.5F, 0.70F, 0.18F);
        return origin.f_82480_ < cloudY;
    }

    /**
     * Written by beginFrame and read by renderPendingLaserBeams. The deferred pass builds its own
     * identity PoseStack, so camera rotation has to come from this saved matrix through the
     * model-view stack.
     */
    private static final Matrix4f LATE_CAMERA_POSE = new Matrix4f();

    /**
     * Copies the event pose matrix into LATE_CAMERA_POSE and drops any queued beams. Queued
     * entries from an earlier frame would otherwise be drawn with this frame's camera.
     */
    public static void beginFrame(RenderLevelStageEvent event) {
        LATE_CAMERA_POSE.set(event.getPoseStack().m_85850_().m_252922_());
        clearPendingLaserBeams();
    }

    public static void clearPendingLaserBeams() {
        LATE_LASER_BEAMS.clear();
    }

    /**
     * Draws every queued laser with the saved camera pose, the event's camera position and a
     * terrain fog setup. The finally block restores the model-view stack, resets fog and empties
     * the queue even if drawing throws.
     */
    public static void renderPendingLaserBeams(RenderLevelStageEvent event) {
        // Returns before touching any render state, so a frame with no queued lasers does no setup
        // or teardown.
        if (LATE_LASER_BEAMS.isEmpty()) {
            return;
        }

        Minecraft client = Minecraft.m_91087_();
        // Without a client level the queue is dropped unused; its entries belong to a level that
        // is gone.
        if (client.f_91073_ == null) {
            LATE_LASER_BEAMS.clear();
            return;
        }

        var modelView = RenderSystem.getModelViewStack();
        modelView.m_85836_();
        try {
            // The saved pose is multiplied onto the model-view stack and applied before any vertex
            // is emitted. The per-beam PoseStack below then only needs a camera-relative
            // translation.
            modelView.m_252931_(LATE_CAMERA_POSE);
            RenderSystem.applyModelViewMatrix();

            Vec3 camera = event.getCamera().m_90583_();
            boolean thickFog = client.f_91073_.m_104583_().m_5781_(
                    Mth.m_14107_(camera.f_82479_),
                    Mth.m_14107_(camera.f_82481_)) || client.f_91065_.m_93090_().m_93715_();
            FogRenderer.m_234172_(
                    event.getCamera(),
                    FogRenderer.FogMode.FOG_TERRAIN,
                    Math.max(client.f_91063_.m_109152_(), 32.0F),
                    thickFog,
                    event.getPartialTick());

            MultiBufferSource.BufferSource buffers = Minecraft.m_91087_().m_91269_().m_110104_();
            TextureAtlasSprite sprite = getSprite(BEAM_TEXTURE);
            PoseStack poseStack = new PoseStack();
            for (LateLaserBeam beam : LATE_LASER_BEAMS) {
                StageLightBlockEntity blockEntity = beam.blockEntity();
                // A beam is skipped if, since it was queued, its block entity has moved to another
                // level, m_58901_ now reports true, or the light has gone inactive.
                if (blockEntity.m_58904_() != Minecraft.m_91087_().f_91073_ || blockEntity.m_58901_() || !blockEntity.isActive()) {
                    continue;
                }

                BlockPos pos = blockEntity.m_58899_();
                poseStack.m_85836_();
                // Translates by block position minus camera position. This puts the light's local
                // origin where the block-entity pass would have placed it relative to the camera.
                poseStack.m_85837_(
                        pos.m_123341_() - camera.f_82479_,
                        pos.m_123342_() - camera.f_82480_,
                        pos.m_123343_() - camera.f_82481_);
                renderLaser(blockEntity, buffers, LATE_LASER_BEAM_RENDER_TYPE, LATE_LASER_CORE_RENDER_TYPE, poseStack, sprite, beam.packedOverlay(), beam.attachment(), beam.facing(), beam.motion(), beam.colorRgb(), beam.effectMode(), beam.brightness(), beam.beamSize(), beam.beamRange());
                poseStack.m_85849_();
            }
            // Both late types are handed to m_109912_ here, inside the try, while the model-view
            // and fog state set above is still in effect.
            buffers.m_109912_(LATE_LASER_BEAM_RENDER_TYPE);
            buffers.m_109912_(LATE_LASER_CORE_RENDER_TYPE);
        } finally {
            modelView.m_85849_();
            RenderSystem.applyModelViewMatrix();
            FogRenderer.m_109017_();
            LATE_LASER_BEAMS.clear();
        }
    }

    @Override
    public int m_142163_() {
        // Returns 320, the same radius that isCameraNear checks.
        return (int) RENDER_DISTANCE;
    }

    @Override
    public boolean m_5932_(StageLightBlockEntity blockEntity) {
        // Returns true only for active lights.
        return blockEntity.isActive();
    }

    /**
     * Draws fixed base and side boxes in the local frame, then the head rotated about the pivot
     * (0.5, 0.68, 0.5). Motion may be null when the light is inactive; the ternaries read it only
     * when active. An inactive head rests at yaw 0 and pitch -12 degrees.
     */
    private static void renderMovingHeadModel(VertexConsumer consumer, PoseStack poseStack, TextureAtlasSprite sprite, int packedLight, int packedOverlay, boolean active, LaserMotion motion, int colorRgb) {
        int base = 0x0B0D10;
        int leg = 0x20242A;
        int metal = 0x111419;

        // Box bounds run beyond 0..1 (for example -0.10 to 1.10), so the model overhangs its block
        // on each side.
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, base, -0.10F, 0.00F, -0.04F, 1.10F, 0.08F, 1.04F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x303741, -0.04F, 0.08F, 0.02F, 1.04F, 0.14F, 0.98F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, leg, 0.12F, 0.00F, 0.12F, 0.88F, 0.16F, 0.88F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, metal, 0.18F, 0.16F, 0.18F, 0.82F, 0.28F, 0.82F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x55BEE8, 0.34F, 0.10F, -0.05F, 0.58F, 0.24F, 0.01F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0xD8DDE5, 0.70F, 0.11F, -0.05F, 0.82F, 0.23F, 0.01F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x08090B, 0.16F, 0.10F, -0.05F, 0.24F, 0.22F, 0.01F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x111318, -0.08F, -0.04F, 0.06F, 0.10F, 0.03F, 0.22F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x111318, 0.90F, -0.04F, 0.06F, 1.08F, 0.03F, 0.22F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x111318, -0.08F, -0.04F, 0.78F, 0.10F, 0.03F, 0.94F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x111318, 0.90F, -0.04F, 0.78F, 1.08F, 0.03F, 0.94F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x252B33, -0.02F, 0.24F, 0.20F, 0.18F, 1.12F, 0.80F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x252B33, 0.82F, 0.24F, 0.20F, 1.02F, 1.12F, 0.80F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x3B434D, 0.02F, 0.30F, 0.24F, 0.14F, 1.04F, 0.76F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x3B434D, 0.86F, 0.30F, 0.24F, 0.98F, 1.04F, 0.76F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x596370, 0.03F, 0.48F, 0.34F, 0.17F, 0.66F, 0.66F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x596370, 0.83F, 0.48F, 0.34F, 0.97F, 0.66F, 0.66F);

        float headYaw = active ? motion.yaw() : 0.0F;
        float headPitch = active ? motion.pitch() : -12.0F;
        poseStack.m_85836_();
        // Translate to the pivot, apply yaw and then pitch, and translate back. The head therefore
        // turns about the pivot, and pitch tilts within the already yawed frame.
        poseStack.m_85837_(0.5D, 0.68D, 0.5D);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(headYaw));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(headPitch));
        poseStack.m_85837_(-0.5D, -0.68D, -0.5D);

        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x101217, 0.22F, 0.38F, 0.18F, 0.78F, 1.02F, 0.82F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x343B45, 0.18F, 0.44F, 0.24F, 0.82F, 0.96F, 0.76F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x0A0B0D, 0.24F, 0.50F, 0.12F, 0.76F, 0.90F, 0.24F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x14161B, 0.30F, 0.56F, 0.08F, 0.70F, 0.84F, 0.15F);
        // The lens is drawn at full brightness
        renderBox(consumer, poseStack, sprite, 15728880, packedOverlay, colorRgb, 0.33F, 0.58F, 0.05F, 0.67F, 0.82F, 0.09F);
        renderBox(consumer, poseStack, sprite, 15728880, packedOverlay, 0xF2E9FF, 0.43F, 0.65F, 0.03F, 0.57F, 0.77F, 0.05F);

        poseStack.m_85849_();
    }

    /**
     * Draws a fixed base, then a ball of boxes spun about the vertical axis through (0.5, 0.72,
     * 0.5). The spin comes from resolveDiscoModelRotation in radians and is zero when inactive.
     */
    private static void renderDiscoModel(VertexConsumer consumer, PoseStack poseStack, TextureAtlasSprite sprite, int packedLight, int packedOverlay, boolean active, double ageInTicks, int speed, int effectMode) {
        int base = 0x0B0D10;
        int leg = 0x20242A;
        int metal = 0x111419;
        int seam = 0x2A3038;
        int lens = 0x6A7480;

        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, base, -0.08F, 0.00F, -0.06F, 1.08F, 0.08F, 1.06F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x2E3640, -0.02F, 0.08F, 0.00F, 1.02F, 0.15F, 1.00F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x49545F, 0.18F, 0.15F, 0.18F, 0.82F, 0.20F, 0.82F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, leg, 0.12F, 0.00F, 0.12F, 0.88F, 0.16F, 0.88F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, metal, 0.18F, 0.16F, 0.18F, 0.82F, 0.30F, 0.82F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, base, 0.42F, 0.30F, 0.42F, 0.58F, 0.52F, 0.58F);

        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0xB82222, 0.26F, 0.10F, -0.05F, 0.38F, 0.24F, 0.01F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x32F6FF, 0.50F, 0.12F, -0.05F, 0.58F, 0.20F, 0.01F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x62FF9A, 0.62F, 0.12F, -0.05F, 0.70F, 0.20F, 0.01F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0xB077FF, 0.74F, 0.12F, -0.05F, 0.82F, 0.20F, 0.01F);

        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, seam, -0.04F, 0.24F, 0.26F, 0.14F, 0.96F, 0.74F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, seam, 0.86F, 0.24F, 0.26F, 1.04F, 0.96F, 0.74F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x48525C, 0.00F, 0.38F, 0.32F, 0.12F, 0.84F, 0.68F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x48525C, 0.88F, 0.38F, 0.32F, 1.00F, 0.84F, 0.68F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x3B444D, 0.14F, 0.66F, 0.40F, 0.86F, 0.82F, 0.60F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, lens, 0.24F, 0.78F, 0.44F, 0.76F, 0.92F, 0.56F);

        float spin = active ? resolveDiscoModelRotation(ageInTicks, speed, effectMode) : 0.0F;
        poseStack.m_85836_();
        poseStack.m_85837_(0.5D, 0.72D, 0.5D);
        // The spin is passed to m_252961_, whereas the moving head passes degree values to
        // m_252977_. The spin values are the radian-wrapped outputs of resolveDiscoModelRotation.
        poseStack.m_252781_(Axis.f_252436_.m_252961_(spin));
        poseStack.m_85837_(-0.5D, -0.72D, -0.5D);

        // The spinning ball is drawn at full brightness
        renderBox(consumer, poseStack, sprite, 15728880, packedOverlay, 0xFF4141, 0.08F, 0.42F, 0.28F, 0.22F, 1.03F, 0.72F);
        renderBox(consumer, poseStack, sprite, 15728880, packedOverlay, 0xFF9A32, 0.20F, 0.34F, 0.20F, 0.36F, 1.12F, 0.80F);
        renderBox(consumer, poseStack, sprite, 15728880, packedOverlay, 0xFFE35C, 0.34F, 0.28F, 0.14F, 0.50F, 1.20F, 0.86F);
        renderBox(consumer, poseStack, sprite, 15728880, packedOverlay, 0x58FF6E, 0.50F, 0.28F, 0.14F, 0.66F, 1.20F, 0.86F);
        renderBox(consumer, poseStack, sprite, 15728880, packedOverlay, 0x42D9FF, 0.64F, 0.34F, 0.20F, 0.80F, 1.12F, 0.80F);
        renderBox(consumer, poseStack, sprite, 15728880, packedOverlay, 0xB077FF, 0.78F, 0.42F, 0.28F, 0.92F, 1.03F, 0.72F);
        renderBox(consumer, poseStack, sprite, 15728880, packedOverlay, 0xFF4FA3, 0.18F, 0.86F, 0.28F, 0.82F, 1.28F, 0.72F);
        renderBox(consumer, poseStack, sprite, 15728880, packedOverlay, 0x32F6FF, 0.18F, 0.30F, 0.28F, 0.82F, 0.52F, 0.72F);

        renderBox(consumer, poseStack, sprite, 15728880, packedOverlay, 0xFFFFFF, 0.24F, 0.66F, 0.15F, 0.34F, 0.80F, 0.20F);
        renderBox(consumer, poseStack, sprite, 15728880, packedOverlay, 0xFFFFFF, 0.56F, 0.95F, 0.15F, 0.68F, 1.08F, 0.20F);
        renderBox(consumer, poseStack, sprite, 15728880, packedOverlay, 0xFFFFFF, 0.74F, 0.58F, 0.26F, 0.86F, 0.72F, 0.32F);
        renderBox(consumer, poseStack, sprite, 15728880, packedOverlay, 0xFFFFFF, 0.42F, 0.36F, 0.10F, 0.52F, 0.48F, 0.16F);

        poseStack.m_85849_();
    }

    private static void renderLaser(
            StageLightBlockEntity blockEntity,
            MultiBufferSource bufferSource,
            RenderType glowRenderType,
            RenderType coreRenderType,
            PoseStack poseStack,
            TextureAtlasSprite sprite,
            int packedOverlay,
            Direction attachment,
            Direction facing,
            LaserMotion motion,
            int colorRgb,
            int effectMode,
            int brightness,
            int beamSize,
            int beamRange) {

        // Glow alpha is brightness-scaled here; core alpha stays unscaled, and renderLaserBeam
        // applies brightness to it later through brightnessScale.
        float brightnessScale = brightness / 100.0F;
        float beamScale = beamSize / 100.0F;
        int effectAlpha = 135;
        if (effectMode == 1) {
            // Pulse mode: sin + 1 runs 0..2, so effectAlpha runs 28..194. baseAlpha is then
            // bounded to 0..165, which flattens the top of the pulse.
            effectAlpha = 28 + (int) ((sinAnimation(motion.phase() * 4.8D) + 1.0F) * 83.0F);
        }
        int baseAlpha = Mth.m_14045_(effectAlpha, 0, 165);
        int alpha = scaledAlpha(effectAlpha, brightnessScale);
        // Both widths are half-widths for putBeamQuad. For beamSize 50: mainWidth = 0.055 + 0.5 *
        // 0.64 = 0.375, and softWidth = 0.375 * (2.65 + 0.7) ≈ 1.256.
        float mainWidth = 0.055F + beamScale * 0.64F;
        float softWidth = mainWidth * (2.65F + beamScale * 1.4F);

        // Local beam origin in the unrotated light frame. shouldRenderLaserAfterClouds tests the
        // same point.
        Vec3 start = new Vec3(0.5D, 0.70D, 0.18D);
        poseStack.m_85836_();
        applyStageLightTransform(poseStack, attachment, facing);
        // The centre beam always draws, its glow at a quarter of the scaled alpha. For brightness
        // 100 in mode 0, that is 135 / 4 = 33.
        renderMovingHeadBeamStack(blockEntity, bufferSource, glowRenderType, coreRenderType, poseStack, sprite, packedOverlay, attachment, facing, start, motion.yaw(), motion.pitch(), beamRange, softWidth, mainWidth, colorRgb, alpha / 4, baseAlpha, brightnessScale);

        // Fan mode adds two side beams at yaw ± fanOpening and pitch ±3 degrees. Their glow is 18%
        // of alpha and their core 72% of baseAlpha.
        if (effectMode == 2) {
            int outerSoftAlpha = Math.round(alpha * 0.18F);
            renderMovingHeadBeamStack(blockEntity, bufferSource, glowRenderType, coreRenderType, poseStack, sprite, packedOverlay, attachment, facing, start, motion.yaw() - motion.fanOpening(), motion.pitch() + 3.0F, beamRange, softWidth, mainWidth, colorRgb, outerSoftAlpha, Math.round(baseAlpha * 0.72F), brightnessScale);
            renderMovingHeadBeamStack(blockEntity, bufferSource, glowRenderType, coreRenderType, poseStack, sprite, packedOverlay, attachment, facing, start, motion.yaw() + motion.fanOpening(), motion.pitch() - 3.0F, beamRange, softWidth, mainWidth, colorRgb, outerSoftAlpha, Math.round(baseAlpha * 0.72F), brightnessScale);
        }

        poseStack.m_85849_();
    }

    private static void renderDiscoBall(
            StageLightBlockEntity blockEntity,
            MultiBufferSource bufferSource,
            PoseStack poseStack,
            TextureAtlasSprite sprite,
            int packedOverlay,
            Direction attachment,
            Direction facing,
            double ageInTicks,
            int colorRgb,
            int speed,
            int effectMode,
            int brightness,
            int beamSize,
            int beamRange,
            boolean wideSpread) {

        // Beams radiate from (0.5, 0.74, 0.5) in the local frame and point mostly along local +Y,
        // so the attachment rotation decides their world direction.
        float brightnessScale = brightness / 100.0F;
        float beamScale = beamSize / 100.0F;
        double time = ageInTicks * animationRate(speed, 0.008F, 0.00062F);
        // Wide spread gives 14 beams, or 18 in mode 2. Narrow gives 10, or 14 in mode 2.
        int beamCount = wideSpread ? (effectMode == 2 ? 18 : 14) : (effectMode == 2 ? 14 : 10);
        int alpha = 144;
        float coreWidth = 0.035F + beamScale * 0.26F;
        float softWidth = coreWidth * (2.80F + beamScale * 1.70F);
        float dotRadius = 0.18F + beamScale * 0.72F;

        poseStack.m_85836_();
        applyStageLightTransform(poseStack, attachment, facing);
        for (int i = 0; i < beamCount; i++) {
            // ring cycles 0, 1/3, 2/3, 1 with the beam index. It widens spread, speeds mode-2
            // rotation and enlarges end dots for later ring members.
            float ring = (i % 4) / 3.0F;
            float baseAngle = i * ((float) Math.PI * 2.0F / beamCount);
            double angle;
            int beamAlpha = alpha;
            // Mode 1 wobbles each beam around its fixed slot and sets alpha from a sparkle term:
            // sparkle runs 0..1, so beamAlpha runs 22..172.
            if (effectMode == 1) {
                angle = baseAngle
                        + sinAnimation(time * 1.35D + i * 0.83D) * 0.42F
                        + sinAnimation(time * 3.80D + i * 1.91D) * 0.18F;
                float sparkle = (sinAnimation(time * 9.20D + i * 2.399D) + 1.0F) * 0.5F;
                beamAlpha = 22 + Math.round(sparkle * 150.0F);
            } else if (effectMode == 2) {
                // Mode 2 turns beams in pairs in opposite directions: indices 0 and 1 get +1, 2
                // and 3 get -1, 4 and 5 get +1, and so on.
                float direction = (i / 2) % 2 == 0 ? 1.0F : -1.0F;
                angle = baseAngle + direction * time * (1.55F + ring * 1.15F) + sinAnimation(time * 1.12D + i * 0.37D) * 0.08F;
            } else {
                angle = baseAngle + time * 1.75D;
            }

            float horizontalSpread = wideSpread ? getWideDiscoHorizontalSpread(i, ring) : 0.08F + ring * 0.22F;
            float verticalSpread = wideSpread ? getWideDiscoVerticalSpread(i) : 0.82F + ring * 0.18F;
            // The direction is normalised, so every unclipped beam is beamRange long. Narrow ring
            // 0: h = 0.08, v = 0.82, length ≈ 0.824. With range 20 the end lands about 1.94 blocks
            // out and 19.9 blocks up.
            float directionLength = Mth.m_14116_(horizontalSpread * horizontalSpread + verticalSpread * verticalSpread);
            float horizontalScale = horizontalSpread / Math.max(0.0001F, directionLength);
            float verticalScale = verticalSpread / Math.max(0.0001F, directionLength);
            float endX = 0.5F + cosAnimation(angle) * horizontalScale * beamRange;
            float endZ = 0.5F + sinAnimation(angle) * horizontalScale * beamRange;
            float endY = 0.74F + verticalScale * beamRange;
            int beamColor = resolveDiscoBeamColor(blockEntity.getColorRgb(), colorRgb, i, ageInTicks);
            // As in renderLaser, the soft pass gets a brightness-scaled alpha, here divided by 3,
            // while the core gets raw beamAlpha. The dot radius grows from 0.78x to 1.06x across
            // the ring.
            renderClippedDiscoBeamStack(blockEntity, bufferSource, poseStack, sprite, packedOverlay, attachment, facing, 0.5F, 0.74F, 0.5F, endX, endY, endZ, softWidth, coreWidth, dotRadius * (0.78F + ring * 0.28F), beamColor, scaledAlpha(beamAlpha, brightnessScale) / 3, beamAlpha, brightnessScale);
        }
        poseStack.m_85849_();
    }

    /**
     * Returns yaw and pitch in degrees. Mode 0 sweeps yaw ±70 with pitch -20 ± 5. Mode 1 holds yaw
     * within ±3 and swings pitch from -48 to 32. Mode 2 sways yaw ±12, holds pitch near -20 and
     * sets fanOpening between 18 and 42. Only mode 2 has a non-zero fanOpening.
     */
    private static LaserMotion resolveLaserMotion(double ageInTicks, int speed, int effectMode) {
        double phase = ageInTicks * animationRate(speed, 0.0100F, 0.00075F);
        return switch (effectMode) {
            case 1 -> new LaserMotion(
                    phase,
                    sinAnimation(phase * 0.38D) * 3.0F,
                    -8.0F + sinAnimation(phase * 2.35D) * 40.0F,
                    0.0F);
            case 2 -> new LaserMotion(
                    phase,
                    sinAnimation(phase * 0.54D) * 12.0F,
                    -20.0F + sinAnimation(phase * 0.92D + 1.2D) * 4.0F,
                    18.0F + (sinAnimation(phase * 1.42D) + 1.0F) * 12.0F);
            default -> new LaserMotion(
                    phase,
                    sinAnimation(phase) * 70.0F,
                    -20.0F + sinAnimation(phase * 0.61D + 0.7D) * 5.0F,
                    0.0F);
        };
    }

    /**
     * Mode 1 oscillates within about ±0.82 rad. Modes 2 and 0 rotate continuously in opposite
     * directions at different rates, wrapped to (-2π, 2π).
     */
    private static float resolveDiscoModelRotation(double ageInTicks, int speed, int effectMode) {
        double phase = ageInTicks * animationRate(speed, 0.0080F, 0.00062F);
        return switch (effectMode) {
            case 1 -> sinAnimation(phase * 0.86D) * 0.70F + sinAnimation(phase * 2.45D) * 0.12F;
            case 2 -> wrapAnimationRadians(-phase * 1.48D);
            default -> wrapAnimationRadians(phase * 1.75D);
        };
    }

    /**
     * Linear in speed up to 100; past 100, the 100% rate is multiplied by speed / 100. With 0.0100
     * and 0.00075: speed 50 gives 0.0475, and speed 200 gives (0.01 + 0.075) * 2 = 0.17.
     */
    private static double animationRate(int speed, float baseRate, float ratePerPercent) {
        float legacyRate = baseRate + Math.min(speed, 100) * ratePerPercent;
        return speed > 100 ? legacyRate * (speed / 100.0D) : legacyRate;
    }

    private static void renderMovingHeadBeamStack(
            StageLightBlockEntity blockEntity,
            MultiBufferSource bufferSource,
            RenderType glowRenderType,
            RenderType coreRenderType,
            PoseStack poseStack,
            TextureAtlasSprite sprite,
            int packedOverlay,
            Direction attachment,
            Direction facing,
            Vec3 start,
            float headYaw,
            float headPitch,
            int beamRange,
            float softWidth,
            float coreWidth,
            int colorRgb,
            int softAlpha,
            int baseCoreAlpha,
            float brightnessScale) {
        // Cloud clipping runs first and block clipping runs on its result, so the end is the
        // nearer of the two stops. A beam cut to under 0.01 blocks is not drawn.
        Vec3 direction = rotateHeadDirection(headYaw, headPitch);
        Vec3 end = start.m_82549_(direction.m_82490_(beamRange));
        end = clipLaserToCloud(blockEntity, attachment, facing, start, end, softWidth);
        if (end.m_82557_(start) < 0.0001D) {
            return;
        }

        float[] clippedEnd = clipLocalBeam(blockEntity, attachment, facing, (float) start.f_82479_, (float) start.f_82480_, (float) start.f_82481_, (float) end.f_82479_, (float) end.f_82480_, (float) end.f_82481_);
        float alphaScale = getBeamDirectionAlphaScale(blockEntity, attachment, facing, (float) start.f_82479_, (float) start.f_82480_, (float) start.f_82481_, clippedEnd[0], clippedEnd[1], clippedEnd[2]);

        // Side vectors come from the clipped segment, so both passes share one orientation. The
        // glow uses brightnessScale 1 because softAlpha already includes brightness.
        BeamSides sides = calculateBeamSides((float) start.f_82479_, (float) start.f_82480_, (float) start.f_82481_, clippedEnd[0], clippedEnd[1], clippedEnd[2]);
        renderLaserBeam(bufferSource.m_6299_(glowRenderType), poseStack, sprite, packedOverlay, (float) start.f_82479_, (float) start.f_82480_, (float) start.f_82481_, clippedEnd[0], clippedEnd[1], clippedEnd[2], sides, softWidth, colorRgb, Math.round(softAlpha * alphaScale), false, 1.0F);
        renderLaserBeam(bufferSource.m_6299_(coreRenderType), poseStack, sprite, packedOverlay, (float) start.f_82479_, (float) start.f_82480_, (float) start.f_82481_, clippedEnd[0], clippedEnd[1], clippedEnd[2], sides, coreWidth, colorRgb, Math.round(baseCoreAlpha * alphaScale), true, brightnessScale);
    }

    /**
     * Returns a local unit vector: yaw 0 and pitch 0 give (0, 0, -1). Yaw 90 gives (-1, 0, 0), and
     * positive pitch raises Y. The model head is rotated with the same yaw and pitch, so a sign
     * change here must be matched there.
     */
    private static Vec3 rotateHeadDirection(float yawDegrees, float pitchDegrees) {
        double yaw = yawDegrees * ((float) Math.PI / 180.0F);
        double pitch = pitchDegrees * ((float) Math.PI / 180.0F);
        double x = -Math.sin(yaw) * Math.cos(pitch);
        double y = Math.sin(pitch);
        double z = -Math.cos(yaw) * Math.cos(pitch);
        return new Vec3(x, y, z).m_82541_();
    }

    /**
     * Shortens a rising laser so that its widened top edge stays LASER_CLOUD_CLEARANCE below the
     * cloud height. The end is returned unchanged for a non-client level, clouds OFF, a non-finite
     * height, a start at or above the clouds, or a beam that does not rise in world space.
     */
    private static Vec3 clipLaserToCloud(StageLightBlockEntity blockEntity, Direction attachment, Direction facing, Vec3 start, Vec3 end, float softWidth) {
        if (!(blockEntity.m_58904_() instanceof ClientLevel clientLevel)) {
            return end;
        }
        if (Minecraft.m_91087_().f_91066_.m_92174_() == CloudStatus.OFF) {
            return end;
        }

        float cloudY = clientLevel.m_104583_().m_108871_();
        if (!Float.isFinite(cloudY)) {
            return end;
        }

        BlockPos sourcePos = blockEntity.m_58899_();
        Vec3 startWorld = localToWorld(sourcePos, attachment, facing, (float) start.f_82479_, (float) start.f_82480_, (float) start.f_82481_);
        Vec3 endWorld = localToWorld(sourcePos, attachment, facing, (float) end.f_82479_, (float) end.f_82480_, (float) end.f_82481_);
        double rise = endWorld.f_82480_ - startWorld.f_82480_;
        if (startWorld.f_82480_ >= cloudY || rise <= 0.0D) {
            return end;
        }

        BeamSides sides = calculateBeamSides((float) start.f_82479_, (float) start.f_82480_, (float) start.f_82481_, (float) end.f_82479_, (float) end.f_82480_, (float) end.f_82481_);
        // Mapping start + side through localToWorld and subtracting startWorld gives each side
        // vector's world-space vertical component. The rotation is rigid, so this measures how far
        // a beam edge rises per unit of half-width.
        double firstSideY = localToWorld(sourcePos, attachment, facing, (float) start.f_82479_ + sides.firstX(), (float) start.f_82480_ + sides.firstY(), (float) start.f_82481_ + sides.firstZ()).f_82480_ - startWorld.f_82480_;
        double secondSideY = localToWorld(sourcePos, attachment, facing, (float) start.f_82479_ + sides.secondX(), (float) start.f_82480_ + sides.secondY(), (float) start.f_82481_ + sides.secondZ()).f_82480_ - startWorld.f_82480_;
        double upperExtent = Math.max(Math.abs(firstSideY), Math.abs(secondSideY)) * softWidth * LASER_END_WIDTH_SCALE;
        double highestAllowedCenterY = cloudY - upperExtent - LASER_CLOUD_CLEARANCE;
        if (endWorld.f_82480_ <= highestAllowedCenterY) {
            return end;
        }

        // The transform is affine, so a world-space fraction is also the local fraction. Example:
        // start Y 100, end Y 260 (rise 160), clouds at 192, upperExtent 1.0. The allowed centre is
        // 190.875, giving ratio 90.875 / 160 ≈ 0.568.
        double ratio = Mth.m_14008_((highestAllowedCenterY - startWorld.f_82480_) / rise, 0.0D, 1.0D);
        return start.m_82549_(end.m_82546_(start).m_82490_(ratio));
    }

    private static void renderClippedDiscoBeamStack(
            StageLightBlockEntity blockEntity,
            MultiBufferSource bufferSource,
            PoseStack poseStack,
            TextureAtlasSprite sprite,
            int packedOverlay,
            Direction attachment,
            Direction facing,
            float startX,
            float startY,
            float startZ,
            float endX,
            float endY,
            float endZ,
            float softWidth,
            float coreWidth,
            float dotRadius,
            int colorRgb,
            int softAlpha,
            int coreAlpha,
            float brightnessScale) {
        // Draws three layers on one clipped segment: a single soft quad, a flat dot at the clipped
        // end, and a crossed core quad. All three take the same direction-based alpha factor.
        float[] clippedEnd = clipLocalBeam(blockEntity, attachment, facing, startX, startY, startZ, endX, endY, endZ);
        float alphaScale = getBeamDirectionAlphaScale(blockEntity, attachment, facing, startX, startY, startZ, clippedEnd[0], clippedEnd[1], clippedEnd[2]);
        int boostedCoreAlpha = Math.round(coreAlpha * alphaScale);
        BeamSides sides = calculateBeamSides(startX, startY, startZ, clippedEnd[0], clippedEnd[1], clippedEnd[2]);
        renderDiscoBeam(bufferSource.m_6299_(BEAM_RENDER_TYPE), poseStack, sprite, packedOverlay, startX, startY, startZ, clippedEnd[0], clippedEnd[1], clippedEnd[2], sides, softWidth, colorRgb, Math.round(softAlpha * alphaScale), false, 1.0F);
        renderDiscoDot(bufferSource.m_6299_(BEAM_RENDER_TYPE), poseStack, sprite, packedOverlay, clippedEnd[0], clippedEnd[1], clippedEnd[2], dotRadius, colorRgb, Math.round(scaledAlpha(coreAlpha, brightnessScale) * alphaScale));
        renderDiscoBeam(bufferSource.m_6299_(DISCO_CORE_RENDER_TYPE), poseStack, sprite, packedOverlay, startX, startY, startZ, clippedEnd[0], clippedEnd[1], clippedEnd[2], sides, coreWidth, colorRgb, boostedCoreAlpha, true, brightnessScale);
    }

    /**
     * Works in world space, so a disco beam aimed down by a DOWN attachment gets the boost even
     * though it points up locally. Example: vertical component 0.6 up gives 1 - 0.6 * 0.18 =
     * 0.892. Segments of 0.0001 or less return 1.
     */
    private static float getBeamDirectionAlphaScale(StageLightBlockEntity blockEntity, Direction attachment, Direction facing, float startX, float startY, float startZ, float endX, float endY, float endZ) {
        Vec3 startWorld = localToWorld(blockEntity.m_58899_(), attachment, facing, startX, startY, startZ);
        Vec3 endWorld = localToWorld(blockEntity.m_58899_(), attachment, facing, endX, endY, endZ);
        Vec3 delta = endWorld.m_82546_(startWorld);
        double length = delta.m_82553_();
        if (length <= 0.0001D) {
            return 1.0F;
        }

        float vertical = (float) (delta.f_82480_ / length);
        float upward = Mth.m_14036_(vertical, 0.0F, 1.0F);
        float downward = Mth.m_14036_(-vertical, 0.0F, 1.0F);
        return 1.0F + downward * MAX_DOWNWARD_ALPHA_BOOST - upward * MAX_UPWARD_ALPHA_REDUCTION;
    }

    /**
     * Chosen by beam index modulo 5 and widened by ring. Together with the vertical table it
     * scatters wide-spread beams from near-vertical to slightly below horizontal.
     */
    private static float getWideDiscoHorizontalSpread(int beamIndex, float ring) {
        return switch (beamIndex % 5) {
            case 0 -> 0.14F + ring * 0.18F;
            case 1, 2 -> 0.44F + ring * 0.22F;
            case 3 -> 0.58F + ring * 0.16F;
            default -> 0.30F + ring * 0.26F;
        };
    }

    private static float getWideDiscoVerticalSpread(int beamIndex) {
        return switch (beamIndex % 5) {
            case 0 -> 0.92F;
            case 1 -> 0.34F;
            case 2 -> 0.08F;
            // The only negative entry: every fifth beam (index 3, 8, 13) aims below the local
            // horizontal.
            case 3 -> -0.20F;
            default -> 0.58F;
        };
    }

    /**
     * Marches one sample per RAY_STEP along the world-space segment, starting one step from the
     * origin and skipping the light's own block. It returns a local end point: unchanged if
     * nothing stops the beam, otherwise refined by clipToBeamStop. Example: a 10-block segment
     * samples ten points at 1, 2, ... 10 blocks.
     */
    private static float[] clipLocalBeam(StageLightBlockEntity blockEntity, Direction attachment, Direction facing, float startX, float startY, float startZ, float endX, float endY, float endZ) {
        Level level = blockEntity.m_58904_();
        if (level == null) {
            return new float[] { endX, endY, endZ };
        }

        Vec3 startWorld = localToWorld(blockEntity.m_58899_(), attachment, facing, startX, startY, startZ);
        Vec3 endWorld = localToWorld(blockEntity.m_58899_(), attachment, facing, endX, endY, endZ);
        Vec3 delta = endWorld.m_82546_(startWorld);
        double length = delta.m_82553_();
        if (length <= 0.0001D) {
            return new float[] { endX, endY, endZ };
        }

        double stepScale = 1.0D / length;
        // The step is the unit direction scaled by RAY_STEP, so sample i lies i blocks from the
        // origin. The interpolation ratios below use i / steps.
        double stepX = delta.f_82479_ * stepScale;
        double stepY = delta.f_82480_ * stepScale;
        double stepZ = delta.f_82481_ * stepScale;
        int steps = Mth.m_14165_(length / RAY_STEP);
        BlockPos sourcePos = blockEntity.m_58899_();
        BlockPos.MutableBlockPos samplePos = new BlockPos.MutableBlockPos();

        for (int i = 1; i <= steps; i++) {
            samplePos.m_122178_(
                    Mth.m_14107_(startWorld.f_82479_ + stepX * i),
                    Mth.m_14107_(startWorld.f_82480_ + stepY * i),
                    Mth.m_14107_(startWorld.f_82481_ + stepZ * i));

            if (samplePos.equals(sourcePos)) {
                continue;
            }
            if (!level.m_46805_(samplePos)) {
                // When m_46805_ rejects a sample, the beam ends at the previous sample without
                // refinement, because probing that region further would not help.
                return interpolateLocal(startX, startY, startZ, endX, endY, endZ, Math.max(0.0D, (i - 1) / (double) steps));
            }

            BlockState sampleState = level.m_8055_(samplePos);
            // Other stage lights always stop a beam, in addition to whatever blocksBeam reports.
            if (sampleState.m_60734_() instanceof StageLightBlock || blocksBeam(level, samplePos, sampleState)) {
                return clipToBeamStop(level, sourcePos, startWorld, endWorld, startX, startY, startZ, endX, endY, endZ,
                        Math.max(0.0D, (i - 1) / (double) steps),
                        Math.min(1.0D, i / (double) steps));
            }
        }

        return new float[] { endX, endY, endZ };
    }

    /**
     * Bisects between the last clear fraction and the first blocked one, six times. Each halving
     * keeps low on the clear side. For a 10-block beam the interval of 0.1 shrinks to 0.1 / 64 ≈
     * 0.0016, about 0.016 blocks. Backing off 0.001 keeps the end just short of the obstacle.
     */
    private static float[] clipToBeamStop(Level level, BlockPos sourcePos, Vec3 startWorld, Vec3 endWorld, float startX, float startY, float startZ, float endX, float endY, float endZ, double clearRatio, double blockedRatio) {
        double low = clearRatio;
        double high = blockedRatio;
        for (int i = 0; i < 6; i++) {
            double mid = (low + high) * 0.5D;
            Vec3 sample = startWorld.m_165921_(endWorld, mid);
            if (isBeamStoppedAt(level, sourcePos, sample)) {
                high = mid;
            } else {
                low = mid;
            }
        }
        return interpolateLocal(startX, startY, startZ, endX, endY, endZ, Math.max(0.0D, low - 0.001D));
    }

    private static boolean isBeamStoppedAt(Level level, BlockPos sourcePos, Vec3 sample) {
        // Applies the same tests as the march loop, so bisection and stepping agree on which
        // blocks stop a beam. The source block never does.
        BlockPos samplePos = BlockPos.m_274446_(sample);
        if (samplePos.equals(sourcePos)) {
            return false;
        }
        if (!level.m_46805_(samplePos)) {
            return true;
        }

        BlockState sampleState = level.m_8055_(samplePos);
        return sampleState.m_60734_() instanceof StageLightBlock || blocksBeam(level, samplePos, sampleState);
    }

    private static float[] interpolateLocal(float startX, float startY, float startZ, float endX, float endY, float endZ, double ratio) {
        // The ratio is bounded to 0..1 and each axis is interpolated between start and end,
        // keeping the result on the local segment.
        float clampedRatio = (float) Mth.m_14008_(ratio, 0.0D, 1.0D);
        return new float[] {
                Mth.m_14179_(clampedRatio, startX, endX),
                Mth.m_14179_(clampedRatio, startY, endY),
                Mth.m_14179_(clampedRatio, startZ, endZ)
        };
    }

    private static boolean blocksBeam(Level level, BlockPos pos, BlockState state) {
        // This check comes first, so states that pass it never stop a beam, even a
        // StageLedScreenBlock. LED screens otherwise always stop beams; other blocks depend on
        // m_60815_ being true and m_60631_ being false.
        if (state.m_60795_() || state.m_60819_().m_76170_()) {
            return false;
        }
        if (state.m_60734_() instanceof StageLedScreenBlock) {
            return true;
        }
        return state.m_60815_() && !state.m_60631_(level, pos);
    }

    /**
     * Centres the point on the block, rotates about Y by the facing yaw, applies the attachment
     * rotation, and moves back to the world block centre, in the same order as
     * applyStageLightTransform. Example, facing SOUTH with attachment UP: local (0.5, 0.70, 0.18)
     * becomes block position + (0.5, 0.70, 0.82).
     */
    private static Vec3 localToWorld(BlockPos blockPos, Direction attachment, Direction facing, float localX, float localY, float localZ) {
        Vec3 vector = new Vec3(localX - 0.5D, localY - 0.5D, localZ - 0.5D);
        float yaw = -getYRotation(facing) * ((float) Math.PI / 180.0F);
        double cos = Mth.m_14089_(yaw);
        double sin = Mth.m_14031_(yaw);
        vector = new Vec3(vector.f_82479_ * cos + vector.f_82481_ * sin, vector.f_82480_, -vector.f_82479_ * sin + vector.f_82481_ * cos);
        vector = rotateForAttachment(vector, attachment);
        return new Vec3(blockPos.m_123341_() + 0.5D + vector.f_82479_, blockPos.m_123342_() + 0.5D + vector.f_82480_, blockPos.m_123343_() + 0.5D + vector.f_82481_);
    }

    private static void applyStageLightTransform(PoseStack poseStack, Direction attachment, Direction facing) {
        // A pose stack applies its last rotation to vertices first, so facing yaw reaches vertices
        // before the attachment rotation. localToWorld follows that order, and changing one
        // without the other makes clipping disagree with the drawn beams.
        poseStack.m_85837_(0.5D, 0.5D, 0.5D);
        switch (attachment) {
            case DOWN -> poseStack.m_252781_(Axis.f_252529_.m_252977_(180.0F));
            case NORTH -> poseStack.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
            case SOUTH -> poseStack.m_252781_(Axis.f_252529_.m_252977_(90.0F));
            case EAST -> poseStack.m_252781_(Axis.f_252403_.m_252977_(-90.0F));
            case WEST -> poseStack.m_252781_(Axis.f_252403_.m_252977_(90.0F));
            default -> {
            }
        }
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-getYRotation(facing)));
        poseStack.m_85837_(-0.5D, -0.5D, -0.5D);
    }

    /**
     * Rotates so local +Y points along the attachment direction. NORTH maps (0, 1, 0) to (0, 0,
     * -1), EAST to (1, 0, 0), DOWN to (0, -1, 0). UP and any other value leave the vector
     * unchanged.
     */
    private static Vec3 rotateForAttachment(Vec3 vector, Direction attachment) {
        return switch (attachment) {
            case DOWN -> new Vec3(vector.f_82479_, -vector.f_82480_, -vector.f_82481_);
            case NORTH -> new Vec3(vector.f_82479_, vector.f_82481_, -vector.f_82480_);
            case SOUTH -> new Vec3(vector.f_82479_, -vector.f_82481_, vector.f_82480_);
            case EAST -> new Vec3(vector.f_82480_, -vector.f_82479_, vector.f_82481_);
            case WEST -> new Vec3(-vector.f_82480_, vector.f_82479_, vector.f_82481_);
            default -> vector;
        };
    }

    /**
     * Emits two quads, one along each side vector, crossed so the beam keeps width from any
     * viewing angle. Core alpha rises steeply: alpha 68 gives 245 * (68 / 135)^0.35 ≈ 193 before
     * brightness, capped at 245. Glow alpha is bounded to 0..165 and fades to resolveBeamEndAlpha
     * at the far end.
     */
    private static void renderLaserBeam(VertexConsumer consumer, PoseStack poseStack, TextureAtlasSprite sprite, int packedOverlay, float startX, float startY, float startZ, float endX, float endY, float endZ, BeamSides sides, float halfWidth, int colorRgb, int alpha, boolean core, float brightnessScale) {
        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f modelMatrix = pose.m_252922_();
        Matrix3f normalMatrix = pose.m_252943_();
        int red = colorRgb >> 16 & 255;
        int green = colorRgb >> 8 & 255;
        int blue = colorRgb & 255;
        int drawAlpha = core
                ? Mth.m_14045_(Math.round(245.0F * (float) Math.pow(Mth.m_14036_(alpha / 135.0F, 0.0F, 1.0F), 0.35D) * brightnessScale), 0, 245)
                : Mth.m_14045_(alpha, 0, 165);
        int endAlpha = core ? Math.round(drawAlpha * 0.98F) : Mth.m_14045_(resolveBeamEndAlpha(alpha), 0, 165);

        putBeamQuad(consumer, modelMatrix, normalMatrix, sprite, packedOverlay, startX, startY, startZ, endX, endY, endZ, sides.firstX(), sides.firstY(), sides.firstZ(), halfWidth, LASER_END_WIDTH_SCALE, red, green, blue, drawAlpha, endAlpha);
        putBeamQuad(consumer, modelMatrix, normalMatrix, sprite, packedOverlay, startX, startY, startZ, endX, endY, endZ, sides.secondX(), sides.secondY(), sides.secondZ(), halfWidth, LASER_END_WIDTH_SCALE, red, green, blue, drawAlpha, endAlpha);
    }

    /**
     * Unlike renderLaserBeam, only the crossed core emits the second quad, and core alpha scales
     * linearly. Example: alpha 144 at brightness 0.5 gives round(245 * 1 * 0.5) = 123.
     */
    private static void renderDiscoBeam(VertexConsumer consumer, PoseStack poseStack, TextureAtlasSprite sprite, int packedOverlay, float startX, float startY, float startZ, float endX, float endY, float endZ, BeamSides sides, float halfWidth, int colorRgb, int alpha, boolean crossed, float brightnessScale) {
        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f modelMatrix = pose.m_252922_();
        Matrix3f normalMatrix = pose.m_252943_();
        int red = colorRgb >> 16 & 255;
        int green = colorRgb >> 8 & 255;
        int blue = colorRgb & 255;
        int startAlpha = crossed
                ? Math.round(245.0F * Mth.m_14036_(alpha / 144.0F, 0.0F, 1.0F) * brightnessScale)
                : Mth.m_14045_(alpha, 0, 165);
        int endAlpha = crossed ? Math.round(startAlpha * 0.98F) : Mth.m_14045_(resolveBeamEndAlpha(alpha), 0, 165);

        putBeamQuad(consumer, modelMatrix, normalMatrix, sprite, packedOverlay, startX, startY, startZ, endX, endY, endZ, sides.firstX(), sides.firstY(), sides.firstZ(), halfWidth, LASER_END_WIDTH_SCALE, red, green, blue, startAlpha, endAlpha);
        if (crossed) {
            putBeamQuad(consumer, modelMatrix, normalMatrix, sprite, packedOverlay, startX, startY, startZ, endX, endY, endZ, sides.secondX(), sides.secondY(), sides.secondZ(), halfWidth, LASER_END_WIDTH_SCALE, red, green, blue, startAlpha, endAlpha);
        }
    }

    /**
     * The first side is the horizontal perpendicular (-dz, 0, dx), normalised. For a vertical beam
     * it falls back to (1, 0, 0). The second is direction × first, so both are unit vectors
     * perpendicular to the beam and to each other. Example: direction (0, 0, -1) gives first (1,
     * 0, 0) and second (0, -1, 0).
     */
    private static BeamSides calculateBeamSides(float startX, float startY, float startZ, float endX, float endY, float endZ) {
        float directionX = endX - startX;
        float directionY = endY - startY;
        float directionZ = endZ - startZ;
        float directionLength = Mth.m_14116_(directionX * directionX + directionY * directionY + directionZ * directionZ);
        if (directionLength <= 0.0001F) {
            // A degenerate segment gets fixed X and Z sides, so callers never divide by zero.
            return new BeamSides(1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F);
        }

        directionX /= directionLength;
        directionY /= directionLength;
        directionZ /= directionLength;

        float firstX = -directionZ;
        float firstY = 0.0F;
        float firstZ = directionX;
        float firstLength = Mth.m_14116_(firstX * firstX + firstZ * firstZ);
        if (firstLength <= 0.0001F) {
            firstX = 1.0F;
            firstZ = 0.0F;
        } else {
            firstX /= firstLength;
            firstZ /= firstLength;
        }

        float secondX = directionY * firstZ - directionZ * firstY;
        float secondY = directionZ * firstX - directionX * firstZ;
        float secondZ = directionX * firstY - directionY * firstX;
        return new BeamSides(firstX, firstY, firstZ, secondX, secondY, secondZ);
    }

    /**
     * Builds a trapezoid with half-width halfWidth at the start and halfWidth * endWidthScale at
     * the end. Example: 0.375 gives a width of 0.75 at the start and 1.0125 at the end. Vertices
     * go start-left, start-right, end-right, end-left, and the UVs span the whole sprite.
     */
    private static void putBeamQuad(VertexConsumer consumer, Matrix4f modelMatrix, Matrix3f normalMatrix, TextureAtlasSprite sprite, int packedOverlay, float startX, float startY, float startZ, float endX, float endY, float endZ, float sideX, float sideY, float sideZ, float halfWidth, float endWidthScale, int red, int green, int blue, int startAlpha, int endAlpha) {
        float startSideX = sideX * halfWidth;
        float startSideY = sideY * halfWidth;
        float startSideZ = sideZ * halfWidth;
        float endSideX = startSideX * endWidthScale;
        float endSideY = startSideY * endWidthScale;
        float endSideZ = startSideZ * endWidthScale;
        float u0 = sprite.m_118409_();
        float u1 = sprite.m_118410_();
        float v0 = sprite.m_118411_();
        float v1 = sprite.m_118412_();
        putBeamVertex(consumer, modelMatrix, normalMatrix, packedOverlay, startX - startSideX, startY - startSideY, startZ - startSideZ, u0, v1, red, green, blue, startAlpha);
        putBeamVertex(consumer, modelMatrix, normalMatrix, packedOverlay, startX + startSideX, startY + startSideY, startZ + startSideZ, u1, v1, red, green, blue, startAlpha);
        putBeamVertex(consumer, modelMatrix, normalMatrix, packedOverlay, endX + endSideX, endY + endSideY, endZ + endSideZ, u1, v0, red, green, blue, endAlpha);
        putBeamVertex(consumer, modelMatrix, normalMatrix, packedOverlay, endX - endSideX, endY - endSideY, endZ - endSideZ, u0, v0, red, green, blue, endAlpha);
    }

    private static int resolveBeamEndAlpha(int alpha) {
        // Alphas of 4 or less stay as they are, with negatives raised to 0. Larger alphas drop to
        // 72% but never below 4. Example: 33 becomes 24, and 5 becomes 4.
        return alpha <= 4 ? Math.max(0, alpha) : Math.max(4, Math.round(alpha * 0.72F));
    }

    /**
     * Draws a flat square of side 2 * radius in the local XZ plane at the beam end, whatever the
     * beam's direction, at half the given alpha.
     */
    private static void renderDiscoDot(VertexConsumer consumer, PoseStack poseStack, TextureAtlasSprite sprite, int packedOverlay, float centerX, float centerY, float centerZ, float radius, int colorRgb, int alpha) {
        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f modelMatrix = pose.m_252922_();
        Matrix3f normalMatrix = pose.m_252943_();
        float u0 = sprite.m_118409_();
        float u1 = sprite.m_118410_();
        float v0 = sprite.m_118411_();
        float v1 = sprite.m_118412_();
        int red = colorRgb >> 16 & 255;
        int green = colorRgb >> 8 & 255;
        int blue = colorRgb & 255;
        int dotAlpha = alpha / 2;

        putBeamVertex(consumer, modelMatrix, normalMatrix, packedOverlay, centerX - radius, centerY, centerZ - radius, u0, v1, red, green, blue, dotAlpha);
        putBeamVertex(consumer, modelMatrix, normalMatrix, packedOverlay, centerX + radius, centerY, centerZ - radius, u1, v1, red, green, blue, dotAlpha);
        putBeamVertex(consumer, modelMatrix, normalMatrix, packedOverlay, centerX + radius, centerY, centerZ + radius, u1, v0, red, green, blue, dotAlpha);
        putBeamVertex(consumer, modelMatrix, normalMatrix, packedOverlay, centerX - radius, centerY, centerZ + radius, u0, v0, red, green, blue, dotAlpha);
    }

    /**
     * Emits the six faces of an axis-aligned box in the current pose, each with its outward
     * normal, full sprite UVs and opaque alpha.
     */
    private static void renderBox(VertexConsumer consumer, PoseStack poseStack, TextureAtlasSprite sprite, int packedLight, int packedOverlay, int colorRgb, float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f modelMatrix = pose.m_252922_();
        Matrix3f normalMatrix = pose.m_252943_();
        float u0 = sprite.m_118409_();
        float u1 = sprite.m_118410_();
        float v0 = sprite.m_118411_();
        float v1 = sprite.m_118412_();
        int red = colorRgb >> 16 & 255;
        int green = colorRgb >> 8 & 255;
        int blue = colorRgb & 255;

        // Every face is passed UVs in the order u0, v1, u1, v0, so putBoxQuad's first two vertices
        // get v1 and the last two get v0.
        putBoxQuad(consumer, modelMatrix, normalMatrix, packedLight, packedOverlay, red, green, blue, maxX, minY, minZ, minX, minY, minZ, minX, maxY, minZ, maxX, maxY, minZ, u0, v1, u1, v0, 0.0F, 0.0F, -1.0F);
        putBoxQuad(consumer, modelMatrix, normalMatrix, packedLight, packedOverlay, red, green, blue, minX, minY, maxZ, maxX, minY, maxZ, maxX, maxY, maxZ, minX, maxY, maxZ, u0, v1, u1, v0, 0.0F, 0.0F, 1.0F);
        putBoxQuad(consumer, modelMatrix, normalMatrix, packedLight, packedOverlay, red, green, blue, minX, minY, minZ, minX, minY, maxZ, minX, maxY, maxZ, minX, maxY, minZ, u0, v1, u1, v0, -1.0F, 0.0F, 0.0F);
        putBoxQuad(consumer, modelMatrix, normalMatrix, packedLight, packedOverlay, red, green, blue, maxX, minY, maxZ, maxX, minY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ, u0, v1, u1, v0, 1.0F, 0.0F, 0.0F);
        putBoxQuad(consumer, modelMatrix, normalMatrix, packedLight, packedOverlay, red, green, blue, minX, maxY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ, minX, maxY, minZ, u0, v1, u1, v0, 0.0F, 1.0F, 0.0F);
        putBoxQuad(consumer, modelMatrix, normalMatrix, packedLight, packedOverlay, red, green, blue, minX, minY, minZ, maxX, minY, minZ, maxX, minY, maxZ, minX, minY, maxZ, u0, v1, u1, v0, 0.0F, -1.0F, 0.0F);
    }

    private static void putBoxQuad(VertexConsumer consumer, Matrix4f modelMatrix, Matrix3f normalMatrix, int packedLight, int packedOverlay, int red, int green, int blue, float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3, float x4, float y4, float z4, float u0, float v0, float u1, float v1, float normalX, float normalY, float normalZ) {
        putBoxVertex(consumer, modelMatrix, normalMatrix, packedLight, packedOverlay, x1, y1, z1, u0, v0, red, green, blue, normalX, normalY, normalZ);
        putBoxVertex(consumer, modelMatrix, normalMatrix, packedLight, packedOverlay, x2, y2, z2, u1, v0, red, green, blue, normalX, normalY, normalZ);
        putBoxVertex(consumer, modelMatrix, normalMatrix, packedLight, packedOverlay, x3, y3, z3, u1, v1, red, green, blue, normalX, normalY, normalZ);
        putBoxVertex(consumer, modelMatrix, normalMatrix, packedLight, packedOverlay, x4, y4, z4, u0, v1, red, green, blue, normalX, normalY, normalZ);
    }

    private static void putBoxVertex(VertexConsumer consumer, Matrix4f modelMatrix, Matrix3f normalMatrix, int packedLight, int packedOverlay, float x, float y, float z, float u, float v, int red, int green, int blue, float normalX, float normalY, float normalZ) {
        // Alpha is always 255, and the caller's packed light is used, except where renderBox was
        // handed the fixed value used for lit parts.
        consumer.m_252986_(modelMatrix, x, y, z).m_6122_(red, green, blue, 255).m_7421_(u, v).m_86008_(packedOverlay).m_85969_(packedLight).m_252939_(normalMatrix, normalX, normalY, normalZ).m_5752_();
    }

    private static void putBeamVertex(VertexConsumer consumer, Matrix4f modelMatrix, Matrix3f normalMatrix, int packedOverlay, float x, float y, float z, float u, float v, int red, int green, int blue, int alpha) {
        // Alpha is bounded to 0..255 here. Every beam vertex gets the same fixed light value and
        // an upward normal, whatever the quad's orientation.
        consumer.m_252986_(modelMatrix, x, y, z).m_6122_(red, green, blue, Mth.m_14045_(alpha, 0, 255)).m_7421_(u, v).m_86008_(packedOverlay).m_85969_(15728880).m_5601_(0.0F, 1.0F, 0.0F).m_5752_();
    }

    private static int resolveColor(int colorValue, double ageInTicks, StageLightType lightType) {
        // 0x1000000 selects a rainbow hue cycle
        if (colorValue == StageLightBlockEntity.RAINBOW_COLOR) {
            // The hue wraps every 1 / 0.012 ≈ 83.3 ticks for lasers and 1 / 0.009 ≈ 111.1 ticks
            // otherwise. Saturation is 0.88 and value 1.0.
            double hue = positiveModulo(ageInTicks * (lightType == StageLightType.LASER ? 0.012D : 0.009D), 1.0D);
            return Mth.m_14169_((float) hue, 0.88F, 1.0F) & 0xFFFFFF;
        }
        // 0x1000001 fades through a fixed palette
        if (colorValue == StageLightBlockEntity.CYCLE_COLOR) {
            int[] colors = {0x32F6FF, 0xFF4FA3, 0x62FF9A, 0xFFD966, 0xB077FF, 0xFFFFFF};
            // Each palette step lasts 16 ticks for lasers and 22 otherwise. Example, laser at age
            // 40: cycle 2, index 2, next 3, progress (40 mod 16) / 16 = 0.5. floorMod keeps the
            // index valid for negative ages.
            double cycleTicks = lightType == StageLightType.LASER ? 16.0D : 22.0D;
            long cycle = (long) Math.floor(ageInTicks / cycleTicks);
            int index = Math.floorMod(cycle, colors.length);
            int nextIndex = (index + 1) % colors.length;
            float progress = (float) (positiveModulo(ageInTicks, cycleTicks) / cycleTicks);
            return lerpColor(colors[index], colors[nextIndex], progress);
        }
        // Masking keeps only the low 24 bits for every other value.
        return colorValue & 0xFFFFFF;
    }

    /**
     * Blends each 8-bit channel separately by progress and repacks as 0xRRGGBB with no alpha byte.
     */
    private static int lerpColor(int from, int to, float progress) {
        int red = Mth.m_269140_(progress, from >> 16 & 255, to >> 16 & 255);
        int green = Mth.m_269140_(progress, from >> 8 & 255, to >> 8 & 255);
        int blue = Mth.m_269140_(progress, from & 255, to & 255);
        return red << 16 | green << 8 | blue;
    }

    /**
     * Takes the raw value because resolvedColor no longer carries the rainbow marker. Colours
     * advance every 9 ticks and are offset by beam index so neighbours differ. Example: age 20,
     * beam 3 gives step 2 and palette index 5.
     */
    private static int resolveDiscoBeamColor(int rawColorValue, int resolvedColor, int beamIndex, double ageInTicks) {
        if (rawColorValue != StageLightBlockEntity.RAINBOW_COLOR) {
            return resolvedColor & 0xFFFFFF;
        }

        long colorStep = (long) Math.floor(ageInTicks / 9.0D);
        int paletteIndex = Math.floorMod(colorStep + beamIndex, DISCO_BEAM_COLORS.length);
        return DISCO_BEAM_COLORS[paletteIndex];
    }

    private static int scaledAlpha(int alpha, float brightnessScale) {
        // Brightness is bounded to 0..1, the product is truncated by the int cast, and the result
        // is bounded to 0..165. Example: 135 * 0.5 = 67.5 becomes 67.
        return Mth.m_14045_((int) (alpha * Mth.m_14036_(brightnessScale, 0.0F, 1.0F)), 0, 165);
    }

    /**
     * Both trig helpers wrap before the float conversion, so large phase values do not lose
     * precision when narrowed.
     */
    private static float sinAnimation(double radians) {
        return Mth.m_14031_(wrapAnimationRadians(radians));
    }

    private static float cosAnimation(double radians) {
        return Mth.m_14089_(wrapAnimationRadians(radians));
    }

    private static float wrapAnimationRadians(double radians) {
        // Java % keeps the sign of the dividend, so negative phases stay in (-2π, 0], and the trig
        // results are the same either way.
        return (float) (radians % TWO_PI);
    }

    private static double positiveModulo(double value, double modulus) {
        // Maps negative remainders into [0, modulus). Example: -1 mod 16 is -1 in Java, returned
        // as 15.
        double result = value % modulus;
        return result < 0.0D ? result + modulus : result;
    }

    private static boolean isCameraNear(StageLightBlockEntity blockEntity) {
        // Returns false while f_91075_ is null. Otherwise it compares a squared distance with
        // RENDER_DISTANCE_SQR, which avoids a square root.
        if (Minecraft.m_91087_().f_91075_ == null) {
            return false;
        }
        return Minecraft.m_91087_().f_91075_.m_20238_(Vec3.m_82512_(blockEntity.m_58899_())) <= RENDER_DISTANCE_SQR;
    }

    private static float getYRotation(Direction direction) {
        // NORTH and the vertical directions all return 0, so facing only matters for the four
        // horizontal directions.
        return switch (direction) {
            case SOUTH -> 180.0F;
            case EAST -> 90.0F;
            case WEST -> 270.0F;
            default -> 0.0F;
        };
    }

    /**
     * Looks up the sprite in the atlas named by InventoryMenu.f_39692_, the same atlas the beam
     * render types bind.
     */
    private static TextureAtlasSprite getSprite(ResourceLocation texture) {
        return Minecraft.m_91087_().m_91258_(InventoryMenu.f_39692_).apply(texture);
    }

    /**
     * The two perpendicular side vectors from calculateBeamSides. renderLaserBeam uses both;
     * renderDiscoBeam uses the second only when crossed.
     */
    private record BeamSides(float firstX, float firstY, float firstZ, float secondX, float secondY, float secondZ) {
    }

    /**
     * Snapshot of everything renderLaser needs, taken when a laser is deferred, so the later pass
     * draws the state seen at queue time.
     */
    private record LateLaserBeam(
            StageLightBlockEntity blockEntity,
            Direction attachment,
            Direction facing,
            LaserMotion motion,
            int colorRgb,
            int effectMode,
            int brightness,
            int beamSize,
            int beamRange,
            int packedOverlay) {
    }

    /**
     * phase is the animation phase after applying the speed rate. yaw, pitch and fanOpening are in
     * degrees.
     */
    private record LaserMotion(double phase, float yaw, float pitch, float fanOpening) {
    }

    /**
     * Extends RenderStateShard so the create methods can use its shard constants when building the
     * beam render types.
     */
    private static final class StageLightBeamRenderState extends RenderStateShard {
        private StageLightBeamRenderState() {
            super("stagebox_light_beam_state", () -> {
            }, () -> {
            });
        }

        private static RenderType create() {
            return create("stagebox_light_beam", false);
        }

        private static RenderType createLateLaser() {
            return create("stagebox_late_laser_beam", true);
        }

        private static RenderType createLaserCore(boolean mainTarget) {
            // Late and non-late core types get different names and output flags, so deferred core
            // quads never batch with immediate ones.
            return create(mainTarget ? "stagebox_late_laser_core" : "stagebox_laser_core", mainTarget, true);
        }

        private static RenderType create(String name, boolean mainTarget) {
            return create(name, mainTarget, false);
        }

        /**
         * core selects between two transparency shards. mainTarget selects between two output
         * shards, and the late types are the ones built with it true.
         */
        private static RenderType create(String name, boolean mainTarget, boolean core) {
            RenderType.CompositeState compositeState = RenderType.CompositeState.m_110628_()
                    .m_173292_(f_173066_)
                    .m_173290_(new RenderStateShard.TextureStateShard(InventoryMenu.f_39692_, false, false))
                    .m_110685_(core ? f_110139_ : f_110136_)
                    .m_110661_(f_110110_)
                    .m_110671_(f_110152_)
                    .m_110677_(f_110154_)
                    .m_110663_(f_110113_)
                    .m_110687_(f_110115_)
                    .m_110675_(mainTarget ? f_110123_ : f_110125_)
                    .m_110691_(true);
            // Every type uses quads in DefaultVertexFormat.f_85812_ with a 512 buffer size. The
            // composite state is the only difference between types besides the name.
            return RenderType.m_173215_(name, DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 512, false, true, compositeState);
        }
    }
}
