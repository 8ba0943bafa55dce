/*
 * Stores, for one server level, the helper light positions each floodlight source wants, together
 * with two reverse indexes: position to owning sources, and chunk key to owned positions.
 * `replace` is the only path that changes a source's set, and it keeps all three maps consistent.
 * A position that loses its last owner moves into `pendingCleanup` under its chunk key. It stays
 * there until `reconciled` is called once the world block has been dealt with, so a later chunk
 * load can still find it through `inChunk`. Saving writes only projections and pending cleanup,
 * and loading rebuilds the indexes by replaying `replace`.
 */
package com.example.stagebox.floodlight;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

public final class FloodlightLightData extends SavedData {
	/**
	 * Source position to its desired helper positions; each stored set is an unmodifiable copy
	 * made in `replace`.
	 */
	private final Map<BlockPos, Set<BlockPos>> projections = new HashMap<>();
	/**
	 * Helper position to every source that wants it; a position has an entry exactly while at
	 * least one source wants it.
	 */
	private final Map<BlockPos, Set<BlockPos>> owners = new HashMap<>();
	/**
	 * Chunk key to desired helper positions in that chunk; the key comes from block x and z
	 * shifted right by 4, so x=35 gives chunk 2 and x=-1 gives chunk -1.
	 */
	private final Map<Long, Set<BlockPos>> chunks = new HashMap<>();
	/**
	 * Chunk key to positions no source wants any more whose world block may still be a helper
	 * light.
	 */
	private final Map<Long, Set<BlockPos>> pendingCleanup = new HashMap<>();

	/**
	 * Returns the level's instance stored under "stagebox_floodlight_lights", building it with
	 * `load` or with the empty constructor.
	 */
	public static FloodlightLightData get(ServerLevel level) {
		return level.m_8895_().m_164861_(
				FloodlightLightData::load,
				FloodlightLightData::new,
				"stagebox_floodlight_lights"
		);
	}

	/**
	 * Returns the union of the old and new sets so the caller can reconcile every position whose
	 * wanted state may have changed; an unchanged set still returns that union.
	 */
	public Set<BlockPos> replace(BlockPos source, Set<BlockPos> desired) {
		source = source.m_7949_();
		if (desired.size() > StageFloodlightLighting.MAX_HELPERS) {
			throw new IllegalArgumentException("Too many floodlight sources");
		}
		Set<BlockPos> previous = this.projections.getOrDefault(source, Set.of());
		Set<BlockPos> affected = new HashSet<>(previous);
		affected.addAll(desired);
		if (previous.equals(desired)) return affected;

		// Each old position has an `owners` entry by the invariant above; a position kept in
		// `desired` may pass through `pendingCleanup` here and be taken out again in the loop
		// below.
		for (BlockPos position : previous) {
			Set<BlockPos> sources = this.owners.get(position);
			sources.remove(source);
			if (!sources.isEmpty()) continue;
			this.owners.remove(position);
			long key = ChunkPos.m_45589_(position.m_123341_() >> 4, position.m_123343_() >> 4);
			Set<BlockPos> chunkPositions = this.chunks.get(key);
			chunkPositions.remove(position);
			if (chunkPositions.isEmpty()) this.chunks.remove(key);
			this.pendingCleanup.computeIfAbsent(key, ignored -> new HashSet<>()).add(position);
		}
		if (desired.isEmpty()) {
			this.projections.remove(source);
		} else {
			// `Set.copyOf` stores an unmodifiable copy, so later changes to the caller's set do
			// not reach the stored data and `projection` can hand it out directly.
			Set<BlockPos> copy = Set.copyOf(desired);
			this.projections.put(source, copy);
			for (BlockPos position : copy) {
				long key = ChunkPos.m_45589_(position.m_123341_() >> 4, position.m_123343_() >> 4);
				// A position wanted again is no longer pending cleanup.
				Set<BlockPos> cleanup = this.pendingCleanup.get(key);
				if (cleanup != null) {
					cleanup.remove(position);
					if (cleanup.isEmpty()) this.pendingCleanup.remove(key);
				}
				this.owners.computeIfAbsent(position, ignored -> new HashSet<>()).add(source);
				this.chunks.computeIfAbsent(key, ignored -> new HashSet<>()).add(position);
			}
		}
		m_77762_();
		return affected;
	}

	public boolean desired(BlockPos position) {
		return this.owners.containsKey(position);
	}

	public Set<BlockPos> ownersAt(BlockPos position) {
		return Set.copyOf(this.owners.getOrDefault(position, Set.of()));
	}

	public Set<BlockPos> projection(BlockPos source) {
		return this.projections.getOrDefault(source, Set.of());
	}

	public boolean hasSource(BlockPos source) {
		return this.projections.containsKey(source);
	}

	/**
	 * Scans every stored source rather than an index, so the cost grows with the total number of
	 * sources.
	 */
	public Set<BlockPos> sourcesInChunk(long chunkPos) {
		Set<BlockPos> result = new HashSet<>();
		for (BlockPos source : this.projections.keySet()) {
			if (ChunkPos.m_45589_(source.m_123341_() >> 4, source.m_123343_() >> 4) == chunkPos) {
				result.add(source);
			}
		}
		return result;
	}

	/**
	 * Merges wanted and pending-cleanup positions so a chunk load re-checks both kinds.
	 */
	public Set<BlockPos> inChunk(long chunkPos) {
		Set<BlockPos> result = new HashSet<>(this.chunks.getOrDefault(chunkPos, Set.of()));
		result.addAll(this.pendingCleanup.getOrDefault(chunkPos, Set.of()));
		return result;
	}

	/**
	 * Called after a block has been set to its wanted state; it does nothing unless the position
	 * was pending cleanup.
	 */
	public void reconciled(BlockPos position) {
		long key = ChunkPos.m_45589_(position.m_123341_() >> 4, position.m_123343_() >> 4);
		Set<BlockPos> cleanup = this.pendingCleanup.get(key);
		if (cleanup == null || !cleanup.remove(position)) return;
		if (cleanup.isEmpty()) this.pendingCleanup.remove(key);
		m_77762_();
	}

	/**
	 * Rebuilds `owners` and `chunks` by passing each stored projection through `replace`, capped
	 * at `MAX_HELPERS` positions per source.
	 */
	private static FloodlightLightData load(CompoundTag tag) {
		FloodlightLightData data = new FloodlightLightData();
		ListTag projections = tag.m_128437_("Projections", 10);
		for (int index = 0; index < projections.size(); index++) {
			CompoundTag nbt = projections.m_128728_(index);
			BlockPos source = BlockPos.m_122022_(nbt.m_128454_("Source"));
			Set<BlockPos> desired = new HashSet<>();
			long[] values = nbt.m_128467_("Lights");
			for (int inner = 0; inner < values.length && desired.size() < StageFloodlightLighting.MAX_HELPERS; inner++) {
				BlockPos position = BlockPos.m_122022_(values[inner]);
				// Discard stored helpers that coincide with the source or lie more than 60 blocks away
				if (!position.equals(source) && position.m_123331_(source) <= 3600.0) desired.add(position);
			}
			data.replace(source, desired);
		}
		long[] cleanup = tag.m_128467_("PendingCleanup");
		for (long value : cleanup) {
			BlockPos position = BlockPos.m_122022_(value);
			// Pending-cleanup entries for positions that a loaded projection wants are dropped,
			// matching what `replace` does.
			if (data.desired(position)) continue;
			data.pendingCleanup.computeIfAbsent(
					ChunkPos.m_45589_(position.m_123341_() >> 4, position.m_123343_() >> 4),
					ignored -> new HashSet<>()
			).add(position);
		}
		return data;
	}

	@Override
	public CompoundTag m_7176_(CompoundTag tag) {
		ListTag projections = new ListTag();
		for (Map.Entry<BlockPos, Set<BlockPos>> source : this.projections.entrySet()) {
			CompoundTag nbt = new CompoundTag();
			nbt.m_128356_("Source", source.getKey().m_121878_());
			nbt.m_128388_("Lights", source.getValue().stream().mapToLong(BlockPos::m_121878_).toArray());
			projections.add(nbt);
		}
		tag.m_128365_("Projections", projections);
		tag.m_128388_("PendingCleanup", this.pendingCleanup.values().stream()
				.flatMap(Collection::stream)
				.mapToLong(BlockPos::m_121878_)
				.toArray());
		return tag;
	}
}
