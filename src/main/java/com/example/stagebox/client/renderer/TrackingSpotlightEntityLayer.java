/*
 * Adds a render layer that redraws an entity's model with a tint when a tracking spotlight beam
 * falls on it. The colour comes from TrackingSpotlightClientLighting.getEntityHighlightColor, so
 * the tint only appears after that class has built the frame's beams.
 */
package com.example.stagebox.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;

public final class TrackingSpotlightEntityLayer<T extends LivingEntity, M extends EntityModel<T>>
    extends RenderLayer<T, M> {

    public TrackingSpotlightEntityLayer(RenderLayerParent<T, M> renderer) {
        super(renderer);
    }

    @Override
    public void m_6494_(
        PoseStack poseStack,
        MultiBufferSource buffers,
        int packedLight,
        T entity,
        float limbSwing,
        float limbSwingAmount,
        float partialTick,
        float ageInTicks,
        float netHeadYaw,
        float headPitch
    ) {
        // Entities that satisfy either check get no tint.
        if (entity.m_20145_() || entity.m_5833_()) {
            return;
        }
        int color = TrackingSpotlightClientLighting.getEntityHighlightColor(entity, partialTick);
        // Skips the pass when the tint has zero alpha or no colour, for example when the strongest
        // beam's colour is black.
        if ((color >>> 24) == 0 || (color & 0x00FFFFFF) == 0) {
            return;
        }
        // Full-bright overlay pass tinted with the beam colour
        m_117386_().m_7695_(
            poseStack,
            buffers.m_6299_(RenderType.m_110488_(m_117347_(entity))),
            15728880,
            OverlayTexture.f_118083_,
            ((color >> 16) & 0xFF) / 255.0F,
            ((color >> 8) & 0xFF) / 255.0F,
            (color & 0xFF) / 255.0F,
            (color >>> 24) / 255.0F
        );
    }
}
