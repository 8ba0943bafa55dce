/*
 * Raises the light entities are drawn with while they stand in a lit tracking spotlight beam: it
 * hooks the return of EntityRenderer's packed-light method and lets
 * TrackingSpotlightClientLighting replace the value the renderer computed.
 */
package com.example.stagebox.mixin.client;

import com.example.stagebox.client.renderer.TrackingSpotlightClientLighting;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityRenderer.class)
public abstract class TrackingSpotlightEntityLightMixin {
    /** The light an entity is drawn with (getPackedLightCoords), raised inside a lit spotlight beam. */
    @Inject(method = "m_114505_(Lnet/minecraft/world/entity/Entity;F)I", at = @At("RETURN"), cancellable = true)
    private void stagebox$addSpotlightLight(Entity entity, float partialTick, CallbackInfoReturnable<Integer> callback) {
        // Injected at RETURN, so adjustPackedLight receives the renderer's finished value, and
        // whatever it returns is the light used for that entity this frame.
        callback.setReturnValue(TrackingSpotlightClientLighting.adjustPackedLight(entity, partialTick,
            callback.getReturnValueI()));
    }
}
