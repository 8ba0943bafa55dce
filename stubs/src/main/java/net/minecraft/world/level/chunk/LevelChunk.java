// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.world.level.chunk;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A chunk of a level: its block states and block entities. */
public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final ChunkPos pos;
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private boolean loaded;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    @Override
    public ChunkPos m_7697_() {
        return this.pos;
    }

    public Level m_62953_() {
        return this.level;
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public Map<BlockPos, BlockEntity> m_62954_() {
        return Collections.unmodifiableMap(this.blockEntities);
    }

    /** Every block in this chunk that is not air, for saving and for sending to a client. */
    public Map<BlockPos, BlockState> blockStates() {
        return Collections.unmodifiableMap(this.states);
    }

    public BlockState m_8055_(BlockPos pos) {
        return this.states.getOrDefault(pos, Blocks.f_50016_.m_49966_());
    }

    public BlockEntity m_7702_(BlockPos pos) {
        return this.blockEntities.get(pos);
    }

    /**
     * Sets a state and runs the block hooks: the old block's removal and the new one's placement
     * (on the server), and the block entity of an EntityBlock made, kept or dropped. Returns the
     * old state, or null when nothing changed.
     */
    public BlockState m_6978_(BlockPos pos, BlockState state, boolean moving) {
        BlockPos key = pos.m_7949_();
        BlockState old = m_8055_(key);
        if (old == state) {
            return null;
        }
        if (state.m_60795_()) {
            this.states.remove(key);
        } else {
            this.states.put(key, state);
        }
        boolean server = !this.level.f_46443_;
        boolean sameBlock = old.m_60713_(state.m_60734_());
        if (server) {
            old.m_60734_().m_6810_(old, this.level, key, state, moving);
        }
        if (!sameBlock && this.blockEntities.containsKey(key)) {
            removeBlockEntity(key);
        }
        if (!m_8055_(key).m_60713_(state.m_60734_())) {
            return null;
        }
        if (state.m_60734_() instanceof EntityBlock entityBlock) {
            BlockEntity existing = this.blockEntities.get(key);
            if (existing == null) {
                BlockEntity created = entityBlock.m_142194_(key, state);
                if (created != null) {
                    addBlockEntity(created);
                }
            } else {
                existing.m_155250_(state);
                this.level.updateTicker(existing);
            }
        }
        if (server) {
            state.m_60734_().m_6807_(state, this.level, key, old, moving);
        }
        return old;
    }

    /** Puts a saved state back as the chunk loads, without running any block hook. */
    public void loadState(BlockPos pos, BlockState state) {
        this.states.put(pos.m_7949_(), state);
    }

    /** Puts a block entity in, replacing any other at its position, and starts it in a loaded level. */
    public void addBlockEntity(BlockEntity blockEntity) {
        BlockPos key = blockEntity.m_58899_();
        BlockEntity previous = this.blockEntities.put(key, blockEntity);
        if (previous != null && previous != blockEntity) {
            previous.m_7651_();
        }
        blockEntity.m_142339_(this.level);
        blockEntity.m_6339_();
        if (this.loaded) {
            this.level.startBlockEntity(blockEntity);
        }
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = this.blockEntities.remove(pos);
        if (removed != null) {
            removed.m_7651_();
        }
    }
}
