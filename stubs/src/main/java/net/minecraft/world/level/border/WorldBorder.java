// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

/** The square the world ends at, centred on 0, 0. */
public class WorldBorder {
    private double size = 5.9999968E7;

    public boolean m_61937_(BlockPos pos) {
        double half = this.size / 2.0;
        return pos.m_123341_() + 1 > -half && pos.m_123341_() < half && pos.m_123343_() + 1 > -half && pos.m_123343_() < half;
    }
}
