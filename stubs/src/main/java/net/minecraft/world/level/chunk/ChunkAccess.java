// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

/** A 16 by 16 column of the world. */
public abstract class ChunkAccess {
    public abstract ChunkPos m_7697_();
}
