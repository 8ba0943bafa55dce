// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.world.entity.Entity;

/** Draws one kind of entity. */
public abstract class EntityRenderer<T extends Entity> {
    /** getPackedLightCoords: without a light engine, full sky light and no block light. */
    public final int m_114505_(T entity, float partialTick) {
        return LightTexture.m_109885_(0, 15);
    }
}
