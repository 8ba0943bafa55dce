/*
 * Uses per-level static queues to decide where floodlight helper lights go and to place or remove
 * those blocks. Chunk loads, source loads and `queue` calls add positions to `PENDING`. Each
 * `processPending` call first replays deferred chunk-accessibility notices, then handles up to 16
 * queued positions. For each one it retraces a live floodlight, clears the stored beam of a source
 * that is gone, or reconciles a single helper position against `FloodlightLightData`.
 * `LOADED_SOURCES` indexes loaded sources by chunk so a newly loaded chunk can requeue nearby
 * sources whose beams may now reach into it.
 */
package com.example.stagebox.floodlight;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.StageFloodlightBlock;
import com.example.stagebox.block.entity.DjControllerBlockEntity;
import com.example.stagebox.block.entity.FloodlightLightBlockEntity;
import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.block.entity.StageFloodlightBlockEntity;
import com.example.stagebox.light.StageBoxEmitterLighting;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

public final class StageFloodlightLighting {
	/**
	 * Per-source cap on helper positions, enforced here by `addPosition` and again by
	 * `FloodlightLightData.replace`.
	 */
	public static final int MAX_HELPERS = 48;

	private static final int MAX_JOBS_PER_TICK = 16;
	/**
	 * Insertion-ordered sets, so positions are handled first-in first-out and repeated queueing
	 * collapses into one job.
	 */
	private static final Map<ServerLevel, Set<BlockPos>> PENDING = new WeakHashMap<>();
	private static final Map<ServerLevel, Map<Long, Set<BlockPos>>> LOADED_SOURCES = new WeakHashMap<>();
	private static final Map<ServerLevel, Set<Long>> PENDING_ACCESSIBLE_CHUNKS = new WeakHashMap<>();

	private StageFloodlightLighting() {
	}

	/**
	 * Queues floodlight and helper block entities in the chunk, the stored wanted and
	 * pending-cleanup positions, sources stored in the chunk, and loaded sources nearby.
	 */
	public static void onChunkLoad(ServerLevel level, LevelChunk chunk) {
		for (BlockEntity blockEntity : chunk.m_62954_().values()) {
			if (blockEntity instanceof StageFloodlightBlockEntity
					|| blockEntity instanceof FloodlightLightBlockEntity) {
				queue(level, blockEntity.m_58899_());
			}
		}
		FloodlightLightData data = FloodlightLightData.get(level);
		long chunkPos = chunk.m_7697_().m_45588_();
		for (BlockPos position : data.inChunk(chunkPos)) {
			queue(level, position);
		}
		for (BlockPos source : data.sourcesInChunk(chunkPos)) {
			queue(level, source);
		}
		queueNearbySources(level, chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
	}

	public static void queueChunkAccessibility(ServerLevel level, long chunkPos) {
		PENDING_ACCESSIBLE_CHUNKS.computeIfAbsent(level, ignored -> new LinkedHashSet<>()).add(chunkPos);
	}

	private static void processChunkAccessibility(ServerLevel level) {
		// The whole set is taken out first, so notices added while processing land in a fresh set
		// for the next call.
		Set<Long> pending = PENDING_ACCESSIBLE_CHUNKS.remove(level);
		if (pending == null) return;
		for (long chunkPos : pending) {
			ChunkPos position = new ChunkPos(chunkPos);
			LevelChunk chunk = level.m_7726_().m_7131_(position.f_45578_, position.f_45579_);
			if (chunk != null) {
				onChunkLoad(level, chunk);
				for (BlockEntity blockEntity : chunk.m_62954_().values()) {
					if (blockEntity instanceof StageBoxSpeakerBlockEntity
							|| blockEntity instanceof DjControllerBlockEntity) {
						// Also queues speaker and DJ controller emitters with their own lighting
						// system.
						StageBoxEmitterLighting.queue(level, blockEntity.m_58899_());
					}
				}
			}
		}
	}

	public static void clearLevel(ServerLevel level) {
		PENDING.remove(level);
		LOADED_SOURCES.remove(level);
		PENDING_ACCESSIBLE_CHUNKS.remove(level);
	}

	/**
	 * Scans a 9 by 9 chunk square; for centre chunk (10, -3) that is x 6..14 and z -7..1, or 81
	 * keys.
	 */
	private static void queueNearbySources(ServerLevel level, int centerChunkX, int centerChunkZ) {
		Map<Long, Set<BlockPos>> sources = LOADED_SOURCES.get(level);
		if (sources == null) return;
		for (int x = centerChunkX - 4; x <= centerChunkX + 4; x++) {
			for (int z = centerChunkZ - 4; z <= centerChunkZ + 4; z++) {
				for (BlockPos source : sources.getOrDefault(ChunkPos.m_45589_(x, z), Set.of())) {
					queue(level, source);
				}
			}
		}
	}

	/**
	 * Stored helpers are queued ahead of the source, so they are reconciled against saved data
	 * even before the beam is retraced.
	 */
	public static void onSourceLoad(ServerLevel level, StageFloodlightBlockEntity light) {
		BlockPos source = light.m_58899_();
		LOADED_SOURCES.computeIfAbsent(level, ignored -> new HashMap<>())
				.computeIfAbsent(ChunkPos.m_45589_(source.m_123341_() >> 4, source.m_123343_() >> 4), ignored -> new HashSet<>())
				.add(source.m_7949_());
		Set<BlockPos> desired = FloodlightLightData.get(level).projection(source);
		for (BlockPos position : desired) queue(level, position);
		queue(level, source);
	}

	/**
	 * Drops only the queued job and the loaded-source index; saved helper data is left as it is.
	 */
	public static void onSourceUnload(ServerLevel level, BlockPos source) {
		Set<BlockPos> pending = PENDING.get(level);
		if (pending != null) pending.remove(source);
		Map<Long, Set<BlockPos>> chunks = LOADED_SOURCES.get(level);
		if (chunks == null) return;
		long key = ChunkPos.m_45589_(source.m_123341_() >> 4, source.m_123343_() >> 4);
		Set<BlockPos> positions = chunks.get(key);
		if (positions != null) {
			positions.remove(source);
			if (positions.isEmpty()) chunks.remove(key);
		}
		if (chunks.isEmpty()) LOADED_SOURCES.remove(level);
	}

	/**
	 * Client levels are ignored, and an immutable copy is queued so a mutable position cannot
	 * change inside the set.
	 */
	public static void queue(Level level, BlockPos position) {
		if (level instanceof ServerLevel serverLevel) {
			PENDING.computeIfAbsent(serverLevel, ignored -> new LinkedHashSet<>()).add(position.m_7949_());
		}
	}

	/**
	 * True when the chunk holding the position is currently loaded.
	 */
	static boolean usable(ServerLevel level, BlockPos position) {
		return level.m_7726_().m_7131_(position.m_123341_() >> 4, position.m_123343_() >> 4) != null;
	}

	public static void processPending(ServerLevel level) {
		processChunkAccessibility(level);
		Set<BlockPos> pending = PENDING.get(level);
		if (pending == null) return;
		int processed = 0;
		// Each dequeued position counts toward the 16, including ones skipped because their chunk
		// is unloaded; those are dropped, and chunk loads queue them again.
		while (processed < MAX_JOBS_PER_TICK && !pending.isEmpty()) {
			Iterator<BlockPos> iterator = pending.iterator();
			BlockPos position = iterator.next();
			iterator.remove();
			processed++;
			if (!usable(level, position)) {
				continue;
			}
			if (level.m_7702_(position) instanceof StageFloodlightBlockEntity light) {
				rebuild(level, light);
			} else {
				FloodlightLightData data = FloodlightLightData.get(level);
				if (data.hasSource(position)) {
					// A source that has data but no floodlight block entity loses its beam, and
					// every affected position is queued rather than handled now.
					Set<BlockPos> affected = data.replace(position, Set.of());
					for (BlockPos affectedPosition : affected) queue(level, affectedPosition);
				} else {
					reconcile(level, position, data);
				}
			}
		}
		if (pending.isEmpty()) PENDING.remove(level);
	}

	/**
	 * Unlike the queued path, this reconciles the affected positions at once.
	 */
	public static void remove(Level level, BlockPos source) {
		if (!(level instanceof ServerLevel serverLevel)) return;
		FloodlightLightData data = FloodlightLightData.get(serverLevel);
		Set<BlockPos> affected = data.replace(source, Set.of());
		for (BlockPos position : affected) reconcile(serverLevel, position, data);
		Set<BlockPos> pending = PENDING.get(serverLevel);
		if (pending != null) pending.remove(source);
	}

	private static void rebuild(ServerLevel level, StageFloodlightBlockEntity light) {
		Set<BlockPos> desired = new LinkedHashSet<>();
		BlockPos source = light.m_58899_();
		FloodlightLightData data = FloodlightLightData.get(level);
		level.m_7726_().m_7827_().m_7174_(source);
		// An inactive light keeps `desired` empty, so the `replace` below clears its beam.
		if (light.getSettings().active()) {
			StageFloodlightBlock.Tier tier = ((StageFloodlightBlock) light.m_58900_().m_60734_()).tier();
			Vec3 start = StageFloodlightGeometry.origin(source);
			Vec3 primary = StageFloodlightGeometry.direction(
					light.m_58900_().m_61143_(StageFloodlightBlock.f_54117_), light.getSettings());
			// Builds two axes perpendicular to the beam; crossing with the X axis when the beam is
			// nearly vertical avoids a near-zero cross product with up.
			Vec3 horizontal = primary.m_82537_(Math.abs(primary.f_82480_) > 0.95 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0)).m_82541_();
			Vec3 vertical = horizontal.m_82537_(primary).m_82541_();
			int rayCount = tier == StageFloodlightBlock.Tier.STANDARD ? 7 : 13;
			double spread = Math.tan(Math.toRadians(tier.spreadDegrees));
			// Ray 0 is the beam axis; the rest form an outer ring and, for larger tiers, an inner ring from ray 9 on
			for (int ray = 0; ray < rayCount; ray++) {
				// Standard tier uses rays 1..6 at 60 degree steps; other tiers use rays 1..8 at 45
				// degree steps and rays 9..12 at 90 degree steps with half the radius, so ray 10
				// sits at 90 degrees and spread times 0.5.
				double angle = tier == StageFloodlightBlock.Tier.STANDARD
						? (ray - 1) * Math.PI / 3.0
						: (ray < 9 ? ray - 1 : ray - 9) * Math.PI / (ray < 9 ? 4.0 : 2.0);
				double radius = ray >= 9 ? spread * 0.5 : spread;
				Vec3 direction = ray == 0 ? primary : primary
						.m_82549_(horizontal.m_82490_(Math.cos(angle) * radius))
						.m_82549_(vertical.m_82490_(Math.sin(angle) * radius)).m_82541_();
				StageFloodlightGeometry.TraceResult result = StageFloodlightGeometry.trace(
						level, source, start, start.m_82549_(direction.m_82490_(tier.range)));
				// One trace crossing an unloaded chunk abandons the whole rebuild, so the stored
				// projection stays unchanged.
				if (!result.complete()) return;
				// Stops a quarter block short of the hit surface; a hit 10.25 away gives 10, so
				// helpers go at 7.5, 9.0 and 10.0, while a hit 5 away gives 4.75 and only the end
				// helper.
				double stopDistance = Math.max(0.0, start.m_82554_(result.end()) - 0.25);
				if (stopDistance >= 8.0) {
					addPosition(level, source, start.m_82549_(direction.m_82490_(stopDistance * 0.75)), desired);
					addPosition(level, source, start.m_82549_(direction.m_82490_(stopDistance * 0.90)), desired);
				}
				if (stopDistance >= 1.0 && desired.size() < MAX_HELPERS) {
					addPosition(level, source, start.m_82549_(direction.m_82490_(stopDistance)), desired);
				}
			}
		}
		Set<BlockPos> affected = data.replace(source, desired);
		for (BlockPos position : affected) reconcile(level, position, data);
	}

	/**
	 * Floors the point to a block and accepts only air or an existing helper light in a loaded
	 * chunk within build height; the insertion-ordered set merges rays that land in the same
	 * block.
	 */
	private static void addPosition(ServerLevel level, BlockPos source, Vec3 location, Set<BlockPos> desired) {
		if (desired.size() >= MAX_HELPERS) return;
		BlockPos position = BlockPos.m_274446_(location);
		if (position.equals(source)) return;
		if (!level.m_151570_(position) && usable(level, position)) {
			BlockState state = level.m_8055_(position);
			if (state.m_60795_() || state.m_60713_(StageBox.FLOODLIGHT_LIGHT.get())) desired.add(position);
		}
	}

	/**
	 * Places a helper only into air and removes only helper blocks, so other blocks are never
	 * overwritten. Unloaded or out-of-height positions return before `reconciled`, so pending
	 * cleanup survives until the chunk loads.
	 */
	private static void reconcile(ServerLevel level, BlockPos position, FloodlightLightData data) {
		if (!usable(level, position)) {
			return;
		}
		if (level.m_151570_(position)) {
			return;
		}
		BlockState current = level.m_8055_(position);
		if (data.desired(position)) {
			if (current.m_60795_()) {
				level.m_7731_(position, StageBox.FLOODLIGHT_LIGHT.get().m_49966_(), 3);
			}
		} else if (current.m_60713_(StageBox.FLOODLIGHT_LIGHT.get())) {
			level.m_7731_(position, Blocks.f_50016_.m_49966_(), 3);
		}
		level.m_7726_().m_7827_().m_7174_(position);
		data.reconciled(position);
	}
}
