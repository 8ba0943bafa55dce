// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.client.renderer;

/** Per-dimension sky settings the mod reads: cloud height and thick fog. */
public class DimensionSpecialEffects {
    /** NaN when the dimension has no clouds. */
    public float cloudHeight;
    public boolean foggy;

    public DimensionSpecialEffects(float cloudHeight, boolean foggy) {
        this.cloudHeight = cloudHeight;
        this.foggy = foggy;
    }

    /** getCloudHeight */
    public float m_108871_() {
        return cloudHeight;
    }

    /** isFoggyAt */
    public boolean m_5781_(int x, int z) {
        return foggy;
    }
}
