// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ServerChunkCache {
    private final ServerLevel level;
    private final LevelLightEngine lightEngine = new LevelLightEngine();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** The chunk if it is loaded, else null; never loads one. */
    public LevelChunk m_7131_(int chunkX, int chunkZ) {
        return this.level.getChunkNow(chunkX, chunkZ);
    }

    public LevelLightEngine m_7827_() {
        return this.lightEngine;
    }
}
