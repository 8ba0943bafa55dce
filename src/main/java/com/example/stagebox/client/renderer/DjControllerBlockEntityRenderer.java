/*
 * Draws the DJ controller from a model that DjControllerAnimatedModelReloadListener parses,
 * emitting raw triangles part by part. Each part is posed by sampling a clip at a time taken from
 * the block entity, and the OFF phase switches body parts to a stored pose once its clip has run
 * out. Colour and light come from the palette picked by the block variant. Every vertex samples
 * the same sprite centre, so appearance depends on vertex colour. The block is skipped entirely
 * when its state is not a DjControllerBlock or when the model is empty, a clip is missing or the
 * palette is missing.
 */
package com.example.stagebox.client.renderer;

import com.example.stagebox.block.DjControllerBlock;
import com.example.stagebox.block.entity.DjControllerBlockEntity;
import com.example.stagebox.client.model.DjControllerAnimatedModel;
import com.example.stagebox.client.model.DjControllerAnimatedModelReloadListener;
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
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Custom renderer for the DJ controller block.
 *
 * <p>Uses {@link DjControllerAnimatedModelReloadListener} for the parsed model. The body parts follow the clip
 * of {@link com.example.stagebox.block.entity.DjControllerBlockEntity#getAnimationPhase()}, while the platter
 * parts always play {@code stagebox_on_loop}.
 */
public final class DjControllerBlockEntityRenderer implements BlockEntityRenderer<DjControllerBlockEntity> {
    /**
     * Only the centre texel of this atlas sprite is sampled, so the palette colour multiplies that
     * one texel.
     */
    private static final ResourceLocation WHITE = new ResourceLocation("stagebox", "block/dj_material_base");
    private static final String ON_LOOP_CLIP = "stagebox_on_loop";
    /** Local Z offset applied after the facing rotation. */
    private static final double LOCAL_FRONT_OFFSET = 0.1;

    /**
     * Scratch buffers reused for every part: they are seeded with rest or OFF values and then
     * overwritten by clip sampling.
     */
    private final float[] translationScratch = new float[3];
    private final float[] scaleScratch = new float[3];
    private final Quaternionf rotationScratch = new Quaternionf();

    public DjControllerBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void m_6922_(DjControllerBlockEntity entity, float partialTick, PoseStack poseStack,
                        MultiBufferSource buffer, int packedLight, int packedOverlay) {
        BlockState state = entity.m_58900_();
        if (!(state.m_60734_() instanceof DjControllerBlock block)) {
            return;
        }
        DjControllerAnimatedModel model = DjControllerAnimatedModelReloadListener.current();
        if (model.isEmpty()) {
            return;
        }
        DjControllerBlockEntity.DjControllerAnimationPhase phase = entity.getAnimationPhase();
        DjControllerAnimatedModel.AnimationClip clip = model.animation(phase.clipName());
        DjControllerAnimatedModel.AnimationClip platterClip = model.animation(ON_LOOP_CLIP);
        // If either clip is absent nothing is drawn, not even the platter or the body alone.
        if (clip == null || platterClip == null) {
            return;
        }
        DjControllerAnimatedModel.Palette palette = model.palette(block.getVariant());
        if (palette == null) {
            return;
        }
        TextureAtlasSprite sprite = Minecraft.m_91087_().m_91258_(InventoryMenu.f_39692_).apply(WHITE);
        VertexConsumer consumer = buffer.m_6299_(DjRenderType.ANIMATED_TRIANGLES);
        // Phase time drives the body parts, platter time drives the platter parts.
        float phaseTime = entity.getAnimationTimeSeconds(partialTick);
        float platterTime = entity.getPlatterPoseTimeSeconds(partialTick);
        // Hold OFF's final pose once its clip has finished.
        boolean frozenOffPose = phase == DjControllerBlockEntity.DjControllerAnimationPhase.OFF
                && phaseTime >= phase.durationSeconds();

        // Transform order is facing about the block centre, then the local front offset, the model
        // translation, the uniform scale and the model Y rotation. Each part's own transform nests
        // inside this inside its own push and pop.
        poseStack.m_85836_();
        applyFacing(poseStack, state.m_61143_(DjControllerBlock.FACING));
        poseStack.m_85837_(0D, 0D, LOCAL_FRONT_OFFSET);
        poseStack.m_252880_(model.translateX(), model.translateY(), model.translateZ());
        poseStack.m_85841_(model.modelScale(), model.modelScale(), model.modelScale());
        poseStack.m_252781_(Axis.f_252436_.m_252977_(model.rotationYDegrees()));
        for (DjControllerAnimatedModel.AnimatedPart part : model.animatedParts()) {
            // Platter parts always loop on platter time and are never frozen, while body parts
            // loop only when the phase says so.
            renderPart(part, part.platter ? platterClip : clip, part.platter ? platterTime : phaseTime,
                part.platter || phase.looping(),
                frozenOffPose && !part.platter, palette, poseStack, consumer, sprite, packedLight, packedOverlay);
        }
        poseStack.m_85849_();
    }

    private void renderPart(DjControllerAnimatedModel.AnimatedPart part, DjControllerAnimatedModel.AnimationClip clip,
                            float timeSeconds, boolean loop, boolean frozenOffPose, DjControllerAnimatedModel.Palette palette,
                            PoseStack poseStack, VertexConsumer consumer, TextureAtlasSprite sprite,
                            int packedLight, int packedOverlay) {
        DjControllerAnimatedModel.Node node = part.root;
        poseStack.m_85836_();
        // The node's rest values, or the stored OFF pose when frozen, are placed in the scratch
        // before sampling, so sampling starts from them.
        translationScratch[0] = frozenOffPose ? part.offTx : node.tx;
        translationScratch[1] = frozenOffPose ? part.offTy : node.ty;
        translationScratch[2] = frozenOffPose ? part.offTz : node.tz;
        // When frozen the clip is not sampled, so the OFF pose is used exactly as stored.
        if (!frozenOffPose) {
            clip.sampleTranslation(node.index, timeSeconds, loop, translationScratch);
        }
        poseStack.m_252880_(translationScratch[0], translationScratch[1], translationScratch[2]);
        rotationScratch.set(frozenOffPose ? part.offQx : node.qx, frozenOffPose ? part.offQy : node.qy,
            frozenOffPose ? part.offQz : node.qz, frozenOffPose ? part.offQw : node.qw);
        if (!frozenOffPose) {
            clip.sampleRotation(node.index, timeSeconds, loop, rotationScratch);
        }
        // Applied as translation, then rotation, then scale, matching the usual TRS node order.
        poseStack.m_252781_(rotationScratch);
        scaleScratch[0] = frozenOffPose ? part.offSx : node.sx;
        scaleScratch[1] = frozenOffPose ? part.offSy : node.sy;
        scaleScratch[2] = frozenOffPose ? part.offSz : node.sz;
        if (!frozenOffPose) {
            clip.sampleScale(node.index, timeSeconds, loop, scaleScratch);
        }
        poseStack.m_85841_(scaleScratch[0], scaleScratch[1], scaleScratch[2]);
        for (DjControllerAnimatedModel.CompiledPrimitive primitive : part.primitives) {
            renderPrimitive(primitive, palette, poseStack, consumer, sprite, packedLight, packedOverlay);
        }
        poseStack.m_85849_();
    }

    private static void renderPrimitive(DjControllerAnimatedModel.CompiledPrimitive primitive,
                                        DjControllerAnimatedModel.Palette palette,
                                        PoseStack poseStack,
                                        VertexConsumer consumer,
                                        TextureAtlasSprite sprite,
                                        int packedLight,
                                        int packedOverlay) {
        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normalMatrix = pose.m_252943_();
        // UV at the middle of the sprite, shared by every vertex.
        float u = (sprite.m_118409_() + sprite.m_118410_()) * 0.5F;
        float v = (sprite.m_118411_() + sprite.m_118412_()) * 0.5F;
        int material = primitive.materialIndex;
        int red = palette.red(material);
        int green = palette.green(material);
        int blue = palette.blue(material);
        int alpha = palette.alpha(material);
        // Emissive materials are drawn at full brightness; others use the block's own light.
        int light = palette.isEmissive(material) ? 0xF000F0 : packedLight;
        float[] positions = primitive.positions;
        float[] normals = primitive.normals;

        // Positions are flat xyz triples with 9 floats per triangle, and normals are read at the
        // same offsets. The condition drops a trailing partial triangle, e.g. length 20 draws
        // triangles at offsets 0 and 9 and ignores the last 2 floats.
        for (int offset = 0; offset + 8 < positions.length; offset += 9) {
            emitVertex(consumer, matrix, normalMatrix, positions, normals, offset, u, v, red, green, blue, alpha, packedOverlay, light);
            emitVertex(consumer, matrix, normalMatrix, positions, normals, offset + 3, u, v, red, green, blue, alpha, packedOverlay, light);
            emitVertex(consumer, matrix, normalMatrix, positions, normals, offset + 6, u, v, red, green, blue, alpha, packedOverlay, light);
        }
    }

    private static void emitVertex(VertexConsumer consumer,
                                   Matrix4f matrix,
                                   Matrix3f normalMatrix,
                                   float[] positions,
                                   float[] normals,
                                   int offset,
                                   float u,
                                   float v,
                                   int red,
                                   int green,
                                   int blue,
                                   int alpha,
                                   int packedOverlay,
                                   int packedLight) {
        // Attributes are written in the order the render type's vertex format expects, and the
        // final call ends the vertex.
        consumer.m_252986_(matrix, positions[offset], positions[offset + 1], positions[offset + 2])
            .m_6122_(red, green, blue, alpha)
            .m_7421_(u, v)
            .m_86008_(packedOverlay)
            .m_85969_(packedLight)
            .m_252939_(normalMatrix, normals[offset], normals[offset + 1], normals[offset + 2])
            .m_5752_();
    }

    private static void applyFacing(PoseStack poseStack, Direction facing) {
        // Yaw per horizontal facing, with north as the model's unrotated direction; up and down
        // fall to 0.
        float rotation = switch (facing) {
            case NORTH -> 0F;
            case EAST -> -90F;
            case SOUTH -> 180F;
            case WEST -> 90F;
            default -> 0F;
        };
        // Rotates about the block centre (0.5, 0, 0.5) so the model stays within its block space.
        if (rotation != 0F) {
            poseStack.m_85837_(0.5D, 0D, 0.5D);
            poseStack.m_252781_(Axis.f_252436_.m_252977_(rotation));
            poseStack.m_85837_(-0.5D, 0D, -0.5D);
        }
    }

    @Override
    public int m_142163_() {
        return 64;
    }

    /**
     * Extends RenderType only to reach its protected factory and state constants; the constructor
     * is not called in this code.
     */
    private static final class DjRenderType extends RenderType {
        /**
         * Triangle mode with a 262144-byte buffer, crumbling enabled and no sorting on upload,
         * textured from the block atlas without blur or mipmaps.
         */
        private static final RenderType ANIMATED_TRIANGLES = RenderType.m_173215_(
                "stagebox_dj_animated_triangles",
                DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.TRIANGLES,
                262144,
                true,
                false,
                CompositeState.m_110628_()
                        .m_173292_(f_173112_)
                        .m_173290_(new RenderStateShard.TextureStateShard(InventoryMenu.f_39692_, false, false))
                        .m_110685_(f_110134_)
                        .m_110663_(f_110113_)
                        .m_110661_(f_110158_)
                        .m_110671_(f_110152_)
                        .m_110677_(f_110154_)
                        .m_110687_(f_110114_)
                        .m_110691_(true));

        private DjRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                             boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
        }
    }
}
