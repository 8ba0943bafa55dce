// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.client.gui.components;

/** Boss bars; only whether any of them asks for world fog matters here. */
public class BossHealthOverlay {
    public boolean worldFog;

    /** shouldCreateWorldFog */
    public boolean m_93715_() {
        return worldFog;
    }
}
