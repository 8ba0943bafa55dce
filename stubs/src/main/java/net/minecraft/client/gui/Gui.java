// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.BossHealthOverlay;

/** The in-game HUD. */
public class Gui {
    private final BossHealthOverlay bossOverlay = new BossHealthOverlay();

    /** getBossOverlay */
    public BossHealthOverlay m_93090_() {
        return bossOverlay;
    }
}
