// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Camera;

/** Sets the shader fog range. */
public class FogRenderer {
    private FogRenderer() {
    }

    /**
     * setupFog: terrain fog runs over the last tenth of the render distance; thick fog starts at
     * 5% and ends at half of it.
     */
    public static void m_234172_(Camera camera, FogMode mode, float renderDistance, boolean thickFog, float partialTick) {
        if (thickFog) {
            RenderSystem.setShaderFogStart(renderDistance * 0.05F);
            RenderSystem.setShaderFogEnd(renderDistance * 0.5F);
        } else {
            RenderSystem.setShaderFogStart(renderDistance * 0.9F);
            RenderSystem.setShaderFogEnd(renderDistance);
        }
    }

    /** setupNoFog */
    public static void m_109017_() {
        RenderSystem.setShaderFogStart(Float.MAX_VALUE);
    }

    public enum FogMode {
        FOG_TERRAIN
    }
}
