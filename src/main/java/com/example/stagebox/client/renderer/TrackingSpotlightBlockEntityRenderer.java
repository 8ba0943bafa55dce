/*
 * Draws a tracking spotlight block entity on the client: a boxed model of a fixed base, a yoke
 * that turns with the block's facing plus the entity's interpolated pan, and a head that also
 * tilts, then a see-through two-layer beam cone when the light is on. The entry method reads
 * facing, pan, tilt and settings from the entity and always draws the model through renderModel.
 * It draws the beam only for active settings, positive brightness, a near camera and non-null beam
 * data from TrackingSpotlightClientLighting. Model parts are axis-aligned boxes in block units
 * (0..1) emitted by renderBox, while the beam goes through renderBeamCone and renderConeLayer into
 * a render type built once in a static field. Every rotation pivots on the block centre by
 * translating there, rotating and translating back.
 */
package com.example.stagebox.client.renderer;

import com.example.stagebox.block.TrackingSpotlightBlock;
import com.example.stagebox.block.entity.TrackingSpotlightBlockEntity;
import com.example.stagebox.spotlight.TrackingSpotlightSettings;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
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

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class TrackingSpotlightBlockEntityRenderer implements BlockEntityRenderer<TrackingSpotlightBlockEntity> {
    /**
     * One texture serves every model box; each box gets its look from the RGB tint passed to
     * renderBox.
     */
    private static final ResourceLocation MODEL_TEXTURE = new ResourceLocation("minecraft", "block/gray_concrete");
    /**
     * Built once when the class loads and shared by every spotlight, so all beam quads go through
     * one buffer.
     */
    private static final RenderType BEAM_RENDER_TYPE = SpotlightBeamRenderState.create();
    /**
     * Twelve segments give 30 degrees of arc per side quad in each cone layer.
     */
    private static final int CONE_SEGMENTS = 12;
    private static final double RENDER_DISTANCE = 320.0D;
    /**
     * Kept squared so isCameraNear can compare against a squared distance without a square root:
     * 320 * 320 = 102400.
     */
    private static final double RENDER_DISTANCE_SQR = RENDER_DISTANCE * RENDER_DISTANCE;
    /**
     * The pivot is the block centre, so yaw and tilt turn the parts in place rather than around
     * the block corner.
     */
    private static final double PIVOT_X = 0.5D;
    private static final double PIVOT_Y = 0.5D;
    private static final double PIVOT_Z = 0.5D;

    /**
     * The context is not stored; the renderer keeps no state, and every helper is static.
     */
    public TrackingSpotlightBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void m_6922_(TrackingSpotlightBlockEntity spotlight, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // Without a level there is nothing to draw, so neither model nor beam is emitted.
        Level level = spotlight.m_58904_();
        if (level == null) {
            return;
        }

        BlockState state = spotlight.m_58900_();
        // When the check on the state fails, NORTH is used so the model still has a yaw.
        Direction facing = state.m_61138_(TrackingSpotlightBlock.FACING) ? state.m_61143_(TrackingSpotlightBlock.FACING) : Direction.NORTH;
        float pan = spotlight.getRenderPan(partialTick);
        float tilt = spotlight.getRenderTilt(partialTick);
        // The yoke's yaw is the facing's angle plus the pan, so a pan of 0 points the yoke along
        // the block's facing.
        float worldYaw = facing.m_122435_() + pan;
        TrackingSpotlightSettings settings = spotlight.getSettings();

        TextureAtlasSprite modelSprite = getSprite(MODEL_TEXTURE);
        VertexConsumer modelConsumer = bufferSource.m_6299_(RenderType.m_110458_(InventoryMenu.f_39692_));
        // The model is drawn whether the light is on or off; only the lens colour and lens light
        // change with the settings.
        renderModel(modelConsumer, poseStack, modelSprite, packedLight, packedOverlay, worldYaw, tilt, facing, settings.active(), settings.colorRgb(), settings.brightnessPercent());

        // The beam is skipped when off, at zero brightness, or when the client entity is beyond
        // RENDER_DISTANCE.
        if (!settings.active() || settings.brightnessPercent() <= 0 || !isCameraNear(spotlight)) {
            return;
        }

        TrackingSpotlightClientLighting.BeamData beam = TrackingSpotlightClientLighting.getRenderData(spotlight, partialTick);
        if (beam == null) {
            return;
        }
        // Camera position feeds the beam's own fade, so the beam can thin out depending on where
        // the viewer stands.
        Vec3 cameraPosition = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        float cameraFade = beam.getCameraFade(cameraPosition.f_82479_, cameraPosition.f_82480_, cameraPosition.f_82481_);
        BlockPos sourcePos = spotlight.m_58899_();
        VertexConsumer beamConsumer = bufferSource.m_6299_(BEAM_RENDER_TYPE);
        renderBeamCone(beamConsumer, poseStack, beam, sourcePos, cameraFade);
    }

    @Override
    public int m_142163_() {
        // Reports the same 320-block distance that isCameraNear uses, cast to int.
        return (int) RENDER_DISTANCE;
    }

    @Override
    public boolean m_5932_(TrackingSpotlightBlockEntity blockEntity) {
        // Answers from the settings alone: true only while the spotlight is active.
        return blockEntity.getSettings().active();
    }

    private static void renderModel(VertexConsumer consumer, PoseStack poseStack, TextureAtlasSprite sprite, int packedLight, int packedOverlay, float worldYaw, float tilt, Direction facing, boolean active, int colorRgb, int brightnessPercent) {
        // These three base boxes are emitted before any rotation, so they stay fixed to the block
        // whatever the pan or tilt.
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x11151A, 0.17F, 0.86F, 0.17F, 0.83F, 1.00F, 0.83F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x3B434D, 0.25F, 0.80F, 0.25F, 0.75F, 0.88F, 0.75F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x697480, 0.43F, 0.68F, 0.43F, 0.57F, 0.82F, 0.57F);
        // The connector gets its own rotation by facing only, so it follows the mount but not the
        // pan.
        renderRearConnector(consumer, poseStack, sprite, packedLight, packedOverlay, facing);

        // Yoke: rotates around the block centre by facing plus pan
        poseStack.m_85836_();
        poseStack.m_85837_(PIVOT_X, PIVOT_Y, PIVOT_Z);
        // Negated yaw about the vertical axis; the same sign is used for the connector, keeping
        // both turned the same way for a given facing.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-worldYaw));
        poseStack.m_85837_(-PIVOT_X, -PIVOT_Y, -PIVOT_Z);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x303841, 0.18F, 0.63F, 0.43F, 0.82F, 0.72F, 0.57F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x242B33, 0.17F, 0.30F, 0.42F, 0.28F, 0.68F, 0.58F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x242B33, 0.72F, 0.30F, 0.42F, 0.83F, 0.68F, 0.58F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x7C8793, 0.19F, 0.44F, 0.40F, 0.30F, 0.56F, 0.60F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x7C8793, 0.70F, 0.44F, 0.40F, 0.81F, 0.56F, 0.60F);

        // Head: additionally tilted around the X axis
        poseStack.m_85837_(PIVOT_X, PIVOT_Y, PIVOT_Z);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(tilt));
        poseStack.m_85837_(-PIVOT_X, -PIVOT_Y, -PIVOT_Z);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x0B0D11, 0.29F, 0.31F, 0.22F, 0.71F, 0.69F, 0.80F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x333B45, 0.25F, 0.35F, 0.28F, 0.75F, 0.65F, 0.74F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x12161B, 0.31F, 0.37F, 0.74F, 0.69F, 0.63F, 0.83F);

        // While lit, the lens and its core use a fixed packed light instead of the block's light,
        // so their look does not follow the surrounding light level.
        int lensLight = active && brightnessPercent > 0 ? 0xF000F0 : packedLight;
        // Brightness percent maps to 0..2: 150 gives 1.5, 250 is held at 2.0, and negative values
        // give 0.
        float brightnessScale = Mth.m_14036_(brightnessPercent / 100.0F, 0.0F, 2.0F);
        // Overdrive is the part above 100%, from 0 to 1: 150% gives 0.5.
        float overdrive = Math.max(0.0F, brightnessScale - 1.0F);
        // The scale floor of 0.2 keeps an active lens from going darker than a fifth of its
        // colour; at 10% brightness the lens still uses 0.2.
        int lensColor = active ? brightenLensColor(colorRgb, Math.max(0.2F, brightnessScale), overdrive) : 0x26303A;
        renderBox(consumer, poseStack, sprite, lensLight, packedOverlay, lensColor, 0.34F, 0.40F, 0.82F, 0.66F, 0.60F, 0.875F);
        // The white core grows with overdrive: at 150% the half-width is 0.07 + 0.5 * 0.025 =
        // 0.0825 and the half-height 0.05 + 0.5 * 0.018 = 0.059.
        float coreHalfWidth = 0.07F + overdrive * 0.025F;
        float coreHalfHeight = 0.05F + overdrive * 0.018F;
        // The core reaches z 0.890, past the lens front at 0.875, so it sits proud of the lens
        // face.
        renderBox(consumer, poseStack, sprite, lensLight, packedOverlay, active ? 0xFFFFFF : 0x35404A, 0.5F - coreHalfWidth, 0.5F - coreHalfHeight, 0.873F, 0.5F + coreHalfWidth, 0.5F + coreHalfHeight, 0.890F);

        poseStack.m_85849_();
    }

    private static void renderRearConnector(VertexConsumer consumer, PoseStack poseStack, TextureAtlasSprite sprite, int packedLight, int packedOverlay, Direction facing) {
        poseStack.m_85836_();
        poseStack.m_85837_(PIVOT_X, PIVOT_Y, PIVOT_Z);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-facing.m_122435_()));
        poseStack.m_85837_(-PIVOT_X, -PIVOT_Y, -PIVOT_Z);
        // The first three boxes run from the back face (z 0) toward the centre, and the last three
        // sit along the top, with one reaching y 1.05, just above the block.
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x171C22, 0.34F, 0.39F, 0.00F, 0.66F, 0.61F, 0.18F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x697480, 0.39F, 0.43F, 0.16F, 0.61F, 0.57F, 0.30F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x242B33, 0.44F, 0.46F, 0.28F, 0.56F, 0.54F, 0.47F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x171C22, 0.34F, 0.98F, 0.34F, 0.66F, 1.05F, 0.66F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x697480, 0.39F, 0.90F, 0.31F, 0.61F, 1.00F, 0.57F);
        renderBox(consumer, poseStack, sprite, packedLight, packedOverlay, 0x242B33, 0.44F, 0.77F, 0.14F, 0.56F, 0.94F, 0.39F);
        poseStack.m_85849_();
    }

    private static void renderBeamCone(VertexConsumer consumer, PoseStack poseStack, TrackingSpotlightClientLighting.BeamData beam, BlockPos sourcePos, float cameraFade) {
        // Beam points are moved to coordinates relative to the block corner, the same frame the
        // 0..1 model boxes use.
        double startX = beam.startX - sourcePos.m_123341_();
        double startY = beam.startY - sourcePos.m_123342_();
        double startZ = beam.startZ - sourcePos.m_123343_();
        double directionX = beam.directionX;
        double directionY = beam.directionY;
        double directionZ = beam.directionZ;

        // Build an orthonormal basis (side, up) perpendicular to the beam direction
        double horizontal = Math.sqrt(directionX * directionX + directionZ * directionZ);
        double sideX;
        double sideY;
        double sideZ;
        // For a nearly vertical beam the horizontal length is close to zero, so dividing by it is
        // avoided and a fixed X axis serves as side instead.
        if (horizontal > 1.0E-5D) {
            sideX = -directionZ / horizontal;
            sideY = 0.0D;
            sideZ = directionX / horizontal;
        } else {
            sideX = 1.0D;
            sideY = 0.0D;
            sideZ = 0.0D;
        }

        // Up is direction crossed with side, perpendicular to both: direction (0,0,1) with side
        // (-1,0,0) gives up (0,-1,0); a straight-up beam (0,1,0) with side (1,0,0) gives up
        // (0,0,-1).
        double upX = directionY * sideZ - directionZ * sideY;
        double upY = directionZ * sideX - directionX * sideZ;
        double upZ = directionX * sideY - directionY * sideX;

        // The far ring's centre is the start pushed along the direction by the beam length.
        double endX = startX + directionX * beam.length;
        double endY = startY + directionY * beam.length;
        double endZ = startZ + directionZ * beam.length;

        // The inner core cone ends at 38% of the outer radius, so it reads as a brighter centre
        // inside the wider cone.
        double innerEndRadius = beam.outerEndRadius * 0.38D;
        float brightnessScale = Mth.m_14036_(beam.brightnessPercent / 100.0F, 0.0F, 2.0F);
        // Alphas grow with brightness and shrink with camera fade: at 100% and full fade 40 and
        // 72, at 200% 80 and 144.
        int outerAlpha = Math.round(40.0F * brightnessScale * cameraFade);
        int innerAlpha = Math.round(72.0F * brightnessScale * cameraFade);
        // Each channel is cut to 60%: 0xFF8000 becomes red 153, green 77 (128 * 0.6 = 76.8,
        // rounded), blue 0.
        int beamColor = scaleColor(beam.colorRgb, 0.60F);

        // Outer layer first, then the inner core using the same rings but smaller radii and higher
        // alpha.
        renderConeLayer(consumer, poseStack, startX, startY, startZ, endX, endY, endZ, sideX, sideY, sideZ, upX, upY, upZ,
            TrackingSpotlightClientLighting.START_RADIUS, beam.outerEndRadius, beamColor, outerAlpha);
        renderConeLayer(consumer, poseStack, startX, startY, startZ, endX, endY, endZ, sideX, sideY, sideZ, upX, upY, upZ,
            0.028D, innerEndRadius, beamColor, innerAlpha);
    }

    private static void renderConeLayer(VertexConsumer consumer, PoseStack poseStack,
                                        double startX, double startY, double startZ,
                                        double endX, double endY, double endZ,
                                        double sideX, double sideY, double sideZ,
                                        double upX, double upY, double upZ,
                                        double startRadius, double endRadius, int colorRgb, int alpha) {
        Matrix4f matrix4f = poseStack.m_85850_().m_252922_();
        // A zero alpha, from zero brightness or a fully faded camera, emits no quads for this
        // layer.
        if (alpha <= 0) {
            return;
        }

        for (int segment = 0; segment < CONE_SEGMENTS; segment++) {
            // Angles step around the full circle; segment 3 runs from 90 to 120 degrees.
            double angle0 = (2.0F * (float) Math.PI * segment) / CONE_SEGMENTS;
            double angle1 = (2.0F * (float) Math.PI * (segment + 1)) / CONE_SEGMENTS;
            double cos0 = Math.cos(angle0);
            double sin0 = Math.sin(angle0);
            double cos1 = Math.cos(angle1);
            double sin1 = Math.sin(angle1);

            // Each radial is a unit direction in the plane spanned by side and up, so scaling it
            // by a radius places a point on that ring.
            double radial0X = sideX * cos0 + upX * sin0;
            double radial0Y = sideY * cos0 + upY * sin0;
            double radial0Z = sideZ * cos0 + upZ * sin0;
            double radial1X = sideX * cos1 + upX * sin1;
            double radial1Y = sideY * cos1 + upY * sin1;
            double radial1Z = sideZ * cos1 + upZ * sin1;

            // Each quad joins two neighbouring points on the start ring to the matching two on the
            // end ring, so the twelve quads form the cone's side wall.
            putBeamQuad(consumer, matrix4f, colorRgb, alpha,
                    (float) (startX + radial0X * startRadius), (float) (startY + radial0Y * startRadius), (float) (startZ + radial0Z * startRadius),
                    (float) (startX + radial1X * startRadius), (float) (startY + radial1Y * startRadius), (float) (startZ + radial1Z * startRadius),
                    (float) (endX + radial1X * endRadius), (float) (endY + radial1Y * endRadius), (float) (endZ + radial1Z * endRadius),
                    (float) (endX + radial0X * endRadius), (float) (endY + radial0Y * endRadius), (float) (endZ + radial0Z * endRadius));
        }
    }

    private static void putBeamQuad(VertexConsumer consumer, Matrix4f matrix4f, int colorRgb, int alpha,
                                    float x1, float y1, float z1,
                                    float x2, float y2, float z2,
                                    float x3, float y3, float z3,
                                    float x4, float y4, float z4) {
        // Channels are split from the packed 0xRRGGBB value; all four corners share one colour and
        // alpha.
        int red = (colorRgb >> 16) & 255;
        int green = (colorRgb >> 8) & 255;
        int blue = colorRgb & 255;
        putColorVertex(consumer, matrix4f, x1, y1, z1, red, green, blue, alpha);
        putColorVertex(consumer, matrix4f, x2, y2, z2, red, green, blue, alpha);
        putColorVertex(consumer, matrix4f, x3, y3, z3, red, green, blue, alpha);
        putColorVertex(consumer, matrix4f, x4, y4, z4, red, green, blue, alpha);
    }

    private static void renderBox(VertexConsumer consumer, PoseStack poseStack, TextureAtlasSprite sprite, int packedLight, int packedOverlay, int colorRgb, float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        // The normal matrix is taken along with the position matrix so face normals turn with the
        // yoke and head.
        Matrix4f matrix4f = poseStack.m_85850_().m_252922_();
        Matrix3f matrix3f = poseStack.m_85850_().m_252943_();
        float u0 = sprite.m_118409_();
        float u1 = sprite.m_118410_();
        float v0 = sprite.m_118411_();
        float v1 = sprite.m_118412_();
        int red = (colorRgb >> 16) & 255;
        int green = (colorRgb >> 8) & 255;
        int blue = colorRgb & 255;

        // Six faces, each mapping the whole sprite; u0, v1, u1, v0 are passed in that order so the
        // lower-Y edge of a side face takes the sprite's v1 and the upper edge v0.
        putBoxQuad(consumer, matrix4f, matrix3f, packedLight, packedOverlay, red, green, blue, maxX, minY, minZ, minX, minY, minZ, minX, maxY, minZ, maxX, maxY, minZ, u0, v1, u1, v0, 0.0F, 0.0F, -1.0F);
        putBoxQuad(consumer, matrix4f, matrix3f, packedLight, packedOverlay, red, green, blue, minX, minY, maxZ, maxX, minY, maxZ, maxX, maxY, maxZ, minX, maxY, maxZ, u0, v1, u1, v0, 0.0F, 0.0F, 1.0F);
        putBoxQuad(consumer, matrix4f, matrix3f, packedLight, packedOverlay, red, green, blue, minX, minY, minZ, minX, minY, maxZ, minX, maxY, maxZ, minX, maxY, minZ, u0, v1, u1, v0, -1.0F, 0.0F, 0.0F);
        putBoxQuad(consumer, matrix4f, matrix3f, packedLight, packedOverlay, red, green, blue, maxX, minY, maxZ, maxX, minY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ, u0, v1, u1, v0, 1.0F, 0.0F, 0.0F);
        putBoxQuad(consumer, matrix4f, matrix3f, packedLight, packedOverlay, red, green, blue, minX, maxY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ, minX, maxY, minZ, u0, v1, u1, v0, 0.0F, 1.0F, 0.0F);
        putBoxQuad(consumer, matrix4f, matrix3f, packedLight, packedOverlay, red, green, blue, minX, minY, minZ, maxX, minY, minZ, maxX, minY, maxZ, minX, minY, maxZ, u0, v1, u1, v0, 0.0F, -1.0F, 0.0F);
    }

    private static void putBoxQuad(VertexConsumer consumer, Matrix4f matrix4f, Matrix3f matrix3f, int packedLight, int packedOverlay, int red, int green, int blue,
                                   float x1, float y1, float z1,
                                   float x2, float y2, float z2,
                                   float x3, float y3, float z3,
                                   float x4, float y4, float z4,
                                   float u0, float v0, float u1, float v1,
                                   float nx, float ny, float nz) {
        // Corners take texture coordinates in order (u0,v0), (u1,v0), (u1,v1), (u0,v1), matching
        // the corner order given by renderBox.
        putBoxVertex(consumer, matrix4f, matrix3f, packedLight, packedOverlay, x1, y1, z1, u0, v0, red, green, blue, nx, ny, nz);
        putBoxVertex(consumer, matrix4f, matrix3f, packedLight, packedOverlay, x2, y2, z2, u1, v0, red, green, blue, nx, ny, nz);
        putBoxVertex(consumer, matrix4f, matrix3f, packedLight, packedOverlay, x3, y3, z3, u1, v1, red, green, blue, nx, ny, nz);
        putBoxVertex(consumer, matrix4f, matrix3f, packedLight, packedOverlay, x4, y4, z4, u0, v1, red, green, blue, nx, ny, nz);
    }

    private static void putBoxVertex(VertexConsumer consumer, Matrix4f matrix4f, Matrix3f matrix3f, int packedLight, int packedOverlay,
                                     float x, float y, float z, float u, float v,
                                     int red, int green, int blue,
                                     float nx, float ny, float nz) {
        // Model vertices are always opaque; the colour here only tints the shared texture.
        consumer.m_252986_(matrix4f, x, y, z)
                .m_6122_(red, green, blue, 255)
                .m_7421_(u, v)
                .m_86008_(packedOverlay)
                .m_85969_(packedLight)
                .m_252939_(matrix3f, nx, ny, nz)
                .m_5752_();
    }

    private static void putColorVertex(VertexConsumer consumer, Matrix4f matrix4f, float x, float y, float z, int red, int green, int blue, int alpha) {
        // The alpha limit keeps the high-brightness beam values within 0..255 for the colour call.
        consumer.m_252986_(matrix4f, x, y, z)
                .m_6122_(red, green, blue, Mth.m_14045_(alpha, 0, 255))
                .m_85969_(0xF000F0)
                .m_5752_();
    }

    private static int scaleColor(int colorRgb, float scale) {
        // The scale is held to 0..1, so scaleColor can only darken; brightening above 100% is left
        // to brightenLensColor.
        float clamped = Mth.m_14036_(scale, 0.0F, 1.0F);
        int red = Mth.m_14045_(Math.round((((colorRgb >> 16) & 255) * clamped)), 0, 255);
        int green = Mth.m_14045_(Math.round((((colorRgb >> 8) & 255) * clamped)), 0, 255);
        int blue = Mth.m_14045_(Math.round(((colorRgb & 255) * clamped)), 0, 255);
        return (red << 16) | (green << 8) | blue;
    }

    private static int brightenLensColor(int colorRgb, float brightnessScale, float overdrive) {
        // Up to 100% the lens is simply the colour scaled; at 50% a red channel of 200 becomes
        // 100.
        int scaled = scaleColor(colorRgb, Math.min(1.0F, brightnessScale));
        if (overdrive <= 0.0F) {
            return scaled;
        }

        // Above 100% brightness, blend the lens colour towards white
        float whiteMix = Mth.m_14036_(overdrive * 0.22F, 0.0F, 0.22F);
        int red = (scaled >> 16) & 255;
        int green = (scaled >> 8) & 255;
        int blue = scaled & 255;
        red = Mth.m_14045_(Math.round(Mth.m_14179_(whiteMix, red, 255.0F)), 0, 255);
        green = Mth.m_14045_(Math.round(Mth.m_14179_(whiteMix, green, 255.0F)), 0, 255);
        blue = Mth.m_14045_(Math.round(Mth.m_14179_(whiteMix, blue, 255.0F)), 0, 255);
        return (red << 16) | (green << 8) | blue;
    }

    private static boolean isCameraNear(TrackingSpotlightBlockEntity spotlight) {
        // With no client entity present the beam is skipped rather than measured.
        if (Minecraft.m_91087_().f_91075_ == null) {
            return false;
        }
        BlockPos pos = spotlight.m_58899_();
        // Distance is taken from the block centre and compared squared against
        // RENDER_DISTANCE_SQR.
        return Minecraft.m_91087_().f_91075_.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D) <= RENDER_DISTANCE_SQR;
    }

    private static TextureAtlasSprite getSprite(ResourceLocation texture) {
        // Looks the sprite up in the same atlas that the model render type at the top of the entry
        // method binds.
        return Minecraft.m_91087_().m_91258_(InventoryMenu.f_39692_).apply(texture);
    }

    /**
     * Extends RenderStateShard so the beam render type can be assembled from that class's
     * protected static shards.
     */
    private static final class SpotlightBeamRenderState extends RenderStateShard {
        private SpotlightBeamRenderState() {
            super("stagebox_tracking_spotlight_beam_state", () -> {
            }, () -> {
            });
        }

        private static RenderType create() {
            // The state's elements are chosen in one chain; the vertices putColorVertex writes
            // (position, colour, packed light) have to match the format passed below.
            RenderType.CompositeState compositeState = RenderType.CompositeState.m_110628_()
                    .m_173292_(f_173075_)
                    .m_110685_(f_110139_)
                    .m_110661_(f_110110_)
                    .m_110671_(f_110152_)
                    .m_110663_(f_110113_)
                    .m_110687_(f_110115_)
                    .m_110675_(f_110125_)
                    .m_110691_(false);
            return RenderType.m_173215_(
                    "stagebox_tracking_spotlight_beam",
                    DefaultVertexFormat.f_85816_,
                    VertexFormat.Mode.QUADS,
                    2048,
                    false,
                    true,
                    compositeState);
        }
    }
}
