/*
 * Queues block positions per server level and drains them a little at a time. Each call to process
 * first handles DJ controller repairs, which rebuild the controller's collision parts and refresh
 * its network state, and then asks the light engine to recheck each queued block. Both queues are
 * insertion-ordered sets, so a position queued twice is held once and entries are taken oldest
 * first. Each set lives in a weak map keyed by level and is removed as soon as it empties.
 */
package com.example.stagebox.light;

import com.example.stagebox.block.DjControllerBlock;
import com.example.stagebox.block.entity.DjControllerBlockEntity;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class StageBoxEmitterLighting {
    /**
     * The cap applies to each queue separately, so one process call handles at most 32 positions,
     * and any leftovers wait for later calls.
     */
    private static final int MAX_CHECKS_PER_TICK = 16;
    private static final Map<ServerLevel, Set<BlockPos>> PENDING = new WeakHashMap<>();
    private static final Map<ServerLevel, Set<BlockPos>> PENDING_DJ_REPAIRS = new WeakHashMap<>();

    private StageBoxEmitterLighting() {}

    public static void queue(Level level, BlockPos pos) {
        if (level instanceof ServerLevel server) {
            // The position is stored as an immutable copy, so a mutable position the caller reuses
            // cannot change the queued entry afterwards.
            PENDING.computeIfAbsent(server, ignored -> new LinkedHashSet<>()).add(pos.m_7949_());
        }
    }

    public static void queueDjRepair(Level level, BlockPos pos) {
        if (level instanceof ServerLevel server) {
            PENDING_DJ_REPAIRS.computeIfAbsent(server, ignored -> new LinkedHashSet<>()).add(pos.m_7949_());
        }
    }

    public static void cancelDjRepair(Level level, BlockPos pos) {
        Set<BlockPos> pending = PENDING_DJ_REPAIRS.get(level);
        if (pending != null) {
            pending.remove(pos);
            if (pending.isEmpty()) {
                PENDING_DJ_REPAIRS.remove(level);
            }
        }
    }

    public static void process(ServerLevel level) {
        Set<BlockPos> djRepairs = PENDING_DJ_REPAIRS.get(level);
        if (djRepairs != null) {
            for (int checked = 0; checked < MAX_CHECKS_PER_TICK && !djRepairs.isEmpty(); checked++) {
                // A fresh iterator takes the oldest entry on each pass. The entry is removed
                // before the checks, so a position that is not loaded or no longer holds a DJ
                // controller is dropped, not retried.
                java.util.Iterator<BlockPos> iterator = djRepairs.iterator();
                BlockPos pos = iterator.next();
                iterator.remove();
                if (!level.m_46805_(pos) || !(level.m_7702_(pos) instanceof DjControllerBlockEntity dj)) {
                    continue;
                }
                DjControllerBlock.ensureCollisionParts(level, pos, dj.m_58900_());
                dj.refreshNetworkState();
            }
            if (djRepairs.isEmpty()) {
                PENDING_DJ_REPAIRS.remove(level);
            }
        }

        Set<BlockPos> pending = PENDING.get(level);
        if (pending == null) {
            return;
        }
        for (int checked = 0; checked < MAX_CHECKS_PER_TICK && !pending.isEmpty(); checked++) {
            java.util.Iterator<BlockPos> iterator = pending.iterator();
            BlockPos pos = iterator.next();
            iterator.remove();
            // Chunk coordinates are the block coordinates shifted right by 4, e.g. x = 37 gives
            // chunk 2 and x = -1 gives chunk -1. A null chunk means the position is dropped
            // without a light check.
            if (level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) == null) {
                continue;
            }
            level.m_7726_().m_7827_().m_7174_(pos);
        }
        if (pending.isEmpty()) {
            PENDING.remove(level);
        }
    }

    /**
     * Discards both queues for the level, including positions that have not been processed yet.
     */
    public static void clear(ServerLevel level) {
        PENDING.remove(level);
        PENDING_DJ_REPAIRS.remove(level);
    }
}
