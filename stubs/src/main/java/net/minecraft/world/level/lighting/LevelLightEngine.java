// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;

/** The light engine; the stand-in keeps no light values, so a block to check changes nothing. */
public class LevelLightEngine {
    public void m_7174_(BlockPos pos) {
    }
}
