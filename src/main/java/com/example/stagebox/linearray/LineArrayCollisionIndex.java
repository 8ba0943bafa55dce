/*
 * Indexes loaded line array cabinets by level and chunk section so collision lookups can add their
 * custom shapes to the shapes already found for a search box. Cabinets register with add and leave
 * with remove. The append method scans the sections around a box and returns the incoming shapes
 * plus every nearby cabinet shape whose bounds touch the box. Entries are weak references, and
 * stale ones are pruned while append scans. All three methods are synchronized on the class, so
 * they never run concurrently on this shared map.
 */
package com.example.stagebox.linearray;

import com.example.stagebox.block.entity.LineArraySpeakerBlockEntity;
import com.google.common.collect.Iterables;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class LineArrayCollisionIndex {
    /**
     * A cabinet whose block position lies more than this many blocks outside the search box on any
     * axis is skipped, even if its shape would reach into the box.
     */
    public static final int SEARCH_MARGIN = 4;
    /**
     * The structure is level, then section key, then packed block position, then cabinet. Weak
     * keys and weak values let levels and cabinets be collected without an explicit remove.
     */
    private static final Map<Level, Long2ObjectOpenHashMap<Map<Long, WeakReference<LineArraySpeakerBlockEntity>>>> LEVELS =
            new WeakHashMap<>();

    private LineArrayCollisionIndex() {}

    /**
     * Cabinets with no level, or already marked removed, are ignored. A later cabinet added at the
     * same position replaces the earlier entry.
     */
    public static synchronized void add(LineArraySpeakerBlockEntity cabinet) {
        Level level = cabinet.m_58904_();
        if (level == null || cabinet.m_58901_()) {
            return;
        }
        LEVELS.computeIfAbsent(level, ignored -> new Long2ObjectOpenHashMap<>())
                .computeIfAbsent(SectionPos.m_175568_(cabinet.m_58899_()), ignored -> new HashMap<>())
                .put(cabinet.m_58899_().m_121878_(), new WeakReference<>(cabinet));
    }

    public static synchronized void remove(LineArraySpeakerBlockEntity cabinet) {
        Long2ObjectOpenHashMap<Map<Long, WeakReference<LineArraySpeakerBlockEntity>>> levelIndex =
                LEVELS.get(cabinet.m_58904_());
        if (levelIndex == null) {
            return;
        }
        long sectionKey = SectionPos.m_175568_(cabinet.m_58899_());
        Map<Long, WeakReference<LineArraySpeakerBlockEntity>> sectionIndex = levelIndex.get(sectionKey);
        if (sectionIndex != null) {
            WeakReference<LineArraySpeakerBlockEntity> reference = sectionIndex.get(cabinet.m_58899_().m_121878_());
            // The entry is removed only while it still points at this exact cabinet. A stale
            // cabinet being removed after a newer one took its position therefore leaves the newer
            // one registered.
            if (reference != null && reference.get() == cabinet) {
                sectionIndex.remove(cabinet.m_58899_().m_121878_());
            }
            if (sectionIndex.isEmpty()) {
                levelIndex.remove(sectionKey);
            }
        }
        if (levelIndex.isEmpty()) {
            LEVELS.remove(cabinet.m_58904_());
        }
    }

    /**
     * Returns the incoming iterable itself when nothing is added. Otherwise it returns a lazy
     * concatenation with the incoming shapes first.
     */
    public static synchronized Iterable<VoxelShape> append(
            Level level,
            AABB searchBox,
            Iterable<VoxelShape> vanilla
    ) {
        Long2ObjectOpenHashMap<Map<Long, WeakReference<LineArraySpeakerBlockEntity>>> levelIndex = LEVELS.get(level);
        if (levelIndex == null || levelIndex.isEmpty()) {
            return vanilla;
        }

        List<VoxelShape> additional = new ArrayList<>();
        // Each box edge is widened by the margin, floored, and shifted by 4 to give section
        // coordinates. For example, minX 10.5 gives floor(6.5) = 6, which is section 0, and maxX
        // 30.2 gives 34, which is section 2.
        int minX = Mth.m_14107_(searchBox.f_82288_ - SEARCH_MARGIN) >> 4;
        int maxX = Mth.m_14107_(searchBox.f_82291_ + SEARCH_MARGIN) >> 4;
        int minY = Mth.m_14107_(searchBox.f_82289_ - SEARCH_MARGIN) >> 4;
        int maxY = Mth.m_14107_(searchBox.f_82292_ + SEARCH_MARGIN) >> 4;
        int minZ = Mth.m_14107_(searchBox.f_82290_ - SEARCH_MARGIN) >> 4;
        int maxZ = Mth.m_14107_(searchBox.f_82293_ + SEARCH_MARGIN) >> 4;

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    long sectionKey = SectionPos.m_123209_(x, y, z);
                    Map<Long, WeakReference<LineArraySpeakerBlockEntity>> sectionIndex = levelIndex.get(sectionKey);
                    if (sectionIndex == null) {
                        continue;
                    }
                    Iterator<WeakReference<LineArraySpeakerBlockEntity>> iterator = sectionIndex.values().iterator();
                    while (iterator.hasNext()) {
                        LineArraySpeakerBlockEntity cabinet = iterator.next().get();
                        // Entries whose cabinet was collected, marked removed, or now reports a
                        // different level are deleted here, so the index shrinks during lookups.
                        if (cabinet == null || cabinet.m_58901_() || cabinet.m_58904_() != level) {
                            iterator.remove();
                            continue;
                        }
                        BlockPos pos = cabinet.m_58899_();
                        // The section range is coarse. This per-axis test on the block position
                        // applies the exact margin.
                        if (pos.m_123341_() < searchBox.f_82288_ - SEARCH_MARGIN
                                || pos.m_123341_() > searchBox.f_82291_ + SEARCH_MARGIN
                                || pos.m_123342_() < searchBox.f_82289_ - SEARCH_MARGIN
                                || pos.m_123342_() > searchBox.f_82292_ + SEARCH_MARGIN
                                || pos.m_123343_() < searchBox.f_82290_ - SEARCH_MARGIN
                                || pos.m_123343_() > searchBox.f_82293_ + SEARCH_MARGIN) {
                            continue;
                        }
                        VoxelShape shape = cabinet.getWorldCollision();
                        // Only shapes whose overall bounding box intersects the search box are
                        // added.
                        if (shape.m_83215_().m_82381_(searchBox)) {
                            additional.add(shape);
                        }
                    }
                    // Sections emptied by pruning are dropped so later scans skip them.
                    if (sectionIndex.isEmpty()) {
                        levelIndex.remove(sectionKey);
                    }
                }
            }
        }
        return additional.isEmpty() ? vanilla : Iterables.concat(vanilla, additional);
    }
}
