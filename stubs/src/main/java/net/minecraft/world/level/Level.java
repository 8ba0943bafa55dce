// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ChunkEvent;

/**
 * A world: chunks of block states and block entities, the players in it and the game time. Setting
 * a block runs the block hooks, makes block entities, starts their tickers and updates the shapes
 * of the neighbours, as the game does.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "overworld"));
    public static final int MIN_Y = -64;
    public static final int MAX_Y = 320;

    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<BlockEntity, BlockEntityTicker<BlockEntity>> tickers = new LinkedHashMap<>();
    private final List<BlockEntity> freshBlockEntities = new ArrayList<>();
    private final WorldBorder worldBorder = new WorldBorder();
    /** What destroyBlock dropped, in order: the stand-in has no item entities. */
    public final List<ItemStack> drops = new ArrayList<>();
    private long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
    }

    public ResourceKey<Level> m_46472_() {
        return this.dimension;
    }

    public abstract List<? extends Player> m_6907_();

    @Override
    public long m_46467_() {
        return this.gameTime;
    }

    public WorldBorder m_6857_() {
        return this.worldBorder;
    }

    public boolean m_151570_(BlockPos pos) {
        return pos.m_123342_() < MIN_Y || pos.m_123342_() >= MAX_Y;
    }

    // Chunks

    private static long chunkKey(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    /** The chunk at chunk coordinates, made and loaded if it was never there. */
    public LevelChunk m_6325_(int chunkX, int chunkZ) {
        LevelChunk chunk = this.chunks.get(chunkKey(chunkX, chunkZ));
        if (chunk == null) {
            chunk = new LevelChunk(this, new ChunkPos(chunkX, chunkZ));
            this.chunks.put(chunkKey(chunkX, chunkZ), chunk);
            loadChunk(chunk);
        }
        return chunk;
    }

    public LevelChunk m_46745_(BlockPos pos) {
        return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /** The chunk if it is loaded, else null. */
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        LevelChunk chunk = this.chunks.get(chunkKey(chunkX, chunkZ));
        return chunk != null && chunk.isLoaded() ? chunk : null;
    }

    public Collection<LevelChunk> loadedChunks() {
        return this.chunks.values().stream().filter(LevelChunk::isLoaded).toList();
    }

    @Override
    public boolean m_46805_(BlockPos pos) {
        return getChunkNow(pos.m_123341_() >> 4, pos.m_123343_() >> 4) != null;
    }

    /** Loads a chunk: its block entities start again and ChunkEvent.Load is posted. */
    public void loadChunk(LevelChunk chunk) {
        if (chunk.isLoaded()) {
            return;
        }
        chunk.setLoaded(true);
        for (BlockEntity blockEntity : List.copyOf(chunk.m_62954_().values())) {
            startBlockEntity(blockEntity);
        }
        MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(chunk));
    }

    /** Unloads a chunk: its block entities are told and stop ticking until it loads again. */
    public void unloadChunk(LevelChunk chunk) {
        if (!chunk.isLoaded()) {
            return;
        }
        chunk.setLoaded(false);
        for (BlockEntity blockEntity : chunk.m_62954_().values()) {
            blockEntity.onChunkUnloaded();
            this.tickers.remove(blockEntity);
            this.freshBlockEntities.remove(blockEntity);
        }
    }

    // Blocks

    @Override
    public BlockState m_8055_(BlockPos pos) {
        if (m_151570_(pos)) {
            return Blocks.f_50016_.m_49966_();
        }
        LevelChunk chunk = this.chunks.get(chunkKey(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
        return chunk == null ? Blocks.f_50016_.m_49966_() : chunk.m_8055_(pos);
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        LevelChunk chunk = getChunkNow(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        return chunk == null ? null : chunk.m_7702_(pos);
    }

    /**
     * Flags: 1 updates neighbours, 2 sends the change to clients, 16 skips the neighbours' shape
     * updates, 64 marks a move.
     */
    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    private boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (m_151570_(pos)) {
            return false;
        }
        BlockPos key = pos.m_7949_();
        BlockState old = m_46745_(key).m_6978_(key, state, (flags & 64) != 0);
        if (old == null) {
            return false;
        }
        BlockState now = m_8055_(key);
        if ((flags & 2) != 0) {
            m_7260_(key, old, now, flags);
        }
        if ((flags & 16) == 0 && recursionLeft > 0) {
            for (Direction direction : Direction.values()) {
                BlockPos neighborPos = key.m_121945_(direction);
                BlockState neighbor = m_8055_(neighborPos);
                BlockState updated = neighbor.m_60728_(direction.m_122424_(), now, this, neighborPos, key);
                if (updated != neighbor) {
                    if (updated.m_60795_() && !neighbor.m_60795_()) {
                        destroyBlock(neighborPos, true, recursionLeft - 1);
                    } else {
                        setBlock(neighborPos, updated, flags & ~32, recursionLeft - 1);
                    }
                }
            }
        }
        return true;
    }

    public boolean m_7471_(BlockPos pos, boolean moving) {
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3 | (moving ? 64 : 0));
    }

    /** Breaks a block, keeping its drops when asked (on the server). */
    public boolean m_46961_(BlockPos pos, boolean drop) {
        return destroyBlock(pos, drop, 512);
    }

    private boolean destroyBlock(BlockPos pos, boolean drop, int recursionLeft) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) {
            return false;
        }
        if (drop && !this.f_46443_) {
            this.drops.addAll(state.m_60734_().m_49635_(state, new LootParams.Builder()));
        }
        return setBlock(pos, Blocks.f_50016_.m_49966_(), 3, recursionLeft);
    }

    /** Whether a block with that state could go at pos without its collision shape meeting a player. */
    public boolean m_45752_(BlockState state, BlockPos pos, CollisionContext context) {
        VoxelShape shape = state.m_60742_(this, pos, context).m_83216_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        boolean[] clear = {true};
        for (Player player : m_6907_()) {
            AABB box = player.m_20191_();
            shape.m_83286_((minX, minY, minZ, maxX, maxY, maxZ) ->
                    clear[0] &= !new AABB(minX, minY, minZ, maxX, maxY, maxZ).m_82381_(box));
        }
        return clear[0];
    }

    /** Tells clients that the block at pos changed; only a server level has any to tell. */
    public abstract void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags);

    public void m_46747_(BlockPos pos) {
        LevelChunk chunk = getChunkNow(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (chunk != null) {
            chunk.removeBlockEntity(pos);
        }
    }

    /** A block entity's data changed (its chunk must be saved). */
    public void m_151543_(BlockPos pos) {
    }

    // Saving

    /** The level as saved: every block that is not air, and every block entity's full tag. */
    public CompoundTag saveLevel() {
        ListTag blocks = new ListTag();
        ListTag blockEntities = new ListTag();
        for (LevelChunk chunk : this.chunks.values()) {
            chunk.blockStates().forEach((pos, state) -> {
                CompoundTag block = NbtUtils.m_129202_(state);
                block.m_128356_("Pos", pos.m_121878_());
                blocks.add(block);
            });
            chunk.m_62954_().values().forEach(blockEntity -> blockEntities.add(blockEntity.m_187480_()));
        }
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Blocks", blocks);
        tag.m_128365_("BlockEntities", blockEntities);
        return tag;
    }

    /** Puts a saved level back, as its chunks load from disk: no block hooks run. */
    protected void loadLevel(CompoundTag tag) {
        ListTag blocks = tag.m_128437_("Blocks", 10);
        for (int i = 0; i < blocks.size(); i++) {
            BlockPos pos = BlockPos.m_122022_(blocks.m_128728_(i).m_128454_("Pos"));
            m_46745_(pos).loadState(pos, NbtUtils.readBlockState(blocks.m_128728_(i)));
        }
        ListTag blockEntities = tag.m_128437_("BlockEntities", 10);
        for (int i = 0; i < blockEntities.size(); i++) {
            CompoundTag saved = blockEntities.m_128728_(i);
            BlockPos pos = new BlockPos(saved.m_128451_("x"), saved.m_128451_("y"), saved.m_128451_("z"));
            BlockEntity blockEntity = BlockEntity.m_155241_(pos, m_8055_(pos), saved);
            if (blockEntity != null) {
                m_46745_(pos).addBlockEntity(blockEntity);
            }
        }
    }

    // Block entities

    /** A block entity entered the loaded level: it gets onLoad at the next tick, and its ticker. */
    public void startBlockEntity(BlockEntity blockEntity) {
        this.freshBlockEntities.add(blockEntity);
        updateTicker(blockEntity);
    }

    @SuppressWarnings("unchecked")
    public void updateTicker(BlockEntity blockEntity) {
        this.tickers.remove(blockEntity);
        BlockState state = blockEntity.m_58900_();
        if (state.m_60734_() instanceof EntityBlock entityBlock) {
            BlockEntityTicker<BlockEntity> ticker = (BlockEntityTicker<BlockEntity>) entityBlock.m_142354_(this, state, blockEntity.m_58903_());
            if (ticker != null) {
                this.tickers.put(blockEntity, ticker);
            }
        }
    }

    /** One game tick of this level: time moves on, new block entities load, tickers run. */
    public void tick() {
        this.gameTime++;
        List<BlockEntity> fresh = new ArrayList<>(this.freshBlockEntities);
        this.freshBlockEntities.clear();
        for (BlockEntity blockEntity : fresh) {
            if (!blockEntity.m_58901_()) {
                blockEntity.onLoad();
            }
        }
        for (Map.Entry<BlockEntity, BlockEntityTicker<BlockEntity>> entry : List.copyOf(this.tickers.entrySet())) {
            BlockEntity blockEntity = entry.getKey();
            if (blockEntity.m_58901_()) {
                this.tickers.remove(blockEntity);
                continue;
            }
            BlockPos pos = blockEntity.m_58899_();
            if (m_46805_(pos) && blockEntity.m_58903_().m_155262_(m_8055_(pos))) {
                entry.getValue().m_155252_(this, pos, m_8055_(pos), blockEntity);
            }
        }
    }
}
