// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.world.level.lighting;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;

/** The light engine; the stand-in keeps no light values, only the positions it was asked to check. */
public class LevelLightEngine {
    public final Set<BlockPos> checked = new LinkedHashSet<>();

    public void m_7174_(BlockPos pos) {
        this.checked.add(pos.m_7949_());
    }
}
