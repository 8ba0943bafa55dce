/*
 * Groups face-adjacent loaded pixel light blocks into components and keeps one cache per level
 * that maps each member position to its component. findComponent builds a component on demand by
 * flood fill, orders its members, and takes its settings from remote state, a snapshot left by a
 * topology change, the block entities, or defaults, in that order. A topology change moves the
 * touched components into per-position snapshots so a rebuilt group keeps its old settings; chunk
 * changes with f_46443_ clear are only flagged and applied later by processPendingTopologyChanges.
 * applySettings writes settings to every member and broadcasts them.
 */
package com.example.stagebox.pixel;

import com.example.stagebox.block.PixelLightBlock;
import com.example.stagebox.block.entity.PixelLightBlockEntity;
import com.example.stagebox.network.PixelLightGroupStatePacket;
import com.example.stagebox.network.StageBoxNetwork;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class PixelLightNetworkManager {
    /**
     * Fixed neighbor order used by the flood fill, both walks and the degree count; it decides
     * member order, so changing it reorders existing components.
     */
    private static final Direction[] DIRECTION_ORDER = {
            Direction.DOWN,
            Direction.UP,
            Direction.NORTH,
            Direction.SOUTH,
            Direction.WEST,
            Direction.EAST
    };
    /**
     * Weak keys let a level's cache go once the Level object is unreachable, and clearLevel drops
     * it explicitly; compound operations lock the map itself.
     */
    private static final Map<Level, LevelCache> LEVEL_CACHES = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Levels with f_46443_ clear whose chunk topology changed, waiting for
     * processPendingTopologyChanges; being a set, many changes in one level collapse into one
     * rebuild.
     */
    private static final Set<Level> PENDING_LOAD_INVALIDATIONS =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private PixelLightNetworkManager() {
    }

    /**
     * Invalidates at once on both sides of f_46443_; with it clear, the speaker wire network is
     * also told about the change at the same position.
     */
    public static void markTopologyChanged(Level level, BlockPos changedPos) {
        if (level == null) {
            return;
        }
        invalidate(level, changedPos);
        if (!level.f_46443_) {
            StageBoxSpeakerWireNetwork.markNetworkChanged(level, changedPos);
        }
    }

    /**
     * With f_46443_ set the touched components are invalidated immediately; otherwise only the
     * level is flagged and the position is not used, since the later pass clears the whole cache.
     */
    public static void markChunkTopologyChanged(Level level, BlockPos changedPos) {
        if (level == null) {
            return;
        }
        if (level.f_46443_) {
            invalidate(level, changedPos);
        } else {
            PENDING_LOAD_INVALIDATIONS.add(level);
        }
    }

    public static void processPendingTopologyChanges(Level level) {
        if (level == null || level.f_46443_) {
            return;
        }

        boolean pending;
        // Removing under the set's lock reads and clears the flag in one step, so a flag added
        // concurrently is either consumed here or kept for the next call.
        synchronized (PENDING_LOAD_INVALIDATIONS) {
            pending = PENDING_LOAD_INVALIDATIONS.remove(level);
        }
        if (!pending) {
            return;
        }

        LevelCache cache = getCache(level);
        // Drops every component and snapshot so the next findComponent calls rebuild groups from
        // block entity state; remoteStateByPosition is left as it is.
        cache.currentByPosition.clear();
        cache.previousByPosition.clear();
        // Wraps from Long.MAX_VALUE to 1 rather than 0, so a bumped revision never equals the 0 of
        // a fresh cache or a null level.
        cache.topologyRevision = cache.topologyRevision == Long.MAX_VALUE ? 1L : cache.topologyRevision + 1L;

        StageBoxSpeakerWireNetwork.markNetworkLoaded(level, BlockPos.f_121853_);
    }

    public static long getTopologyRevision(Level level) {
        if (level == null) {
            return 0L;
        }
        return getCache(level).topologyRevision;
    }

    public static void clearLevel(Level level) {
        if (level == null) {
            return;
        }
        synchronized (LEVEL_CACHES) {
            LEVEL_CACHES.remove(level);
        }
        synchronized (PENDING_LOAD_INVALIDATIONS) {
            PENDING_LOAD_INVALIDATIONS.remove(level);
        }
    }

    @Nullable
    public static PixelLightComponent findComponent(Level level, BlockPos pos) {
        if (!isLoadedPixel(level, pos)) {
            return null;
        }

        LevelCache cache = getCache(level);
        PixelLightComponent cached = cache.currentByPosition.get(pos);
        if (cached != null) {
            return cached;
        }

        // Cache miss, so the group is rebuilt from scratch by flood fill starting at pos.
        LinkedHashSet<BlockPos> positions = collectComponentPositions(level, pos);
        if (positions.isEmpty()) {
            return null;
        }

        // The root is the smallest member by compareBlockPos, so it is the same whichever member
        // the fill started from, e.g. members at m_123342_ 64 and 65 give the one at 64.
        BlockPos rootPos = positions.stream().min(PixelLightNetworkManager::compareBlockPos).orElse(pos).m_7949_();
        List<BlockPos> orderedPositions = orderPositions(positions, rootPos);

        // Settings come from the first source that has any: remote state, a pre-change snapshot,
        // the block entities, then defaults with no controller.
        StoredState fallbackState = resolveRemoteState(cache, positions);
        boolean inheritedTopologyState = false;
        if (fallbackState == null) {
            fallbackState = resolvePreviousState(cache, positions);
            // Only a snapshot source counts as inherited, because those settings need not be on
            // the block entities of the new member set yet.
            inheritedTopologyState = fallbackState != null;
        }
        if (fallbackState == null) {
            fallbackState = resolveStoredState(level, orderedPositions, rootPos);
        }
        if (fallbackState == null) {
            fallbackState = new StoredState(PixelLightSettings.defaults(), null);
        }

        PixelLightComponent component = new PixelLightComponent(
                rootPos,
                orderedPositions,
                fallbackState.settings(),
                fallbackState.controllerPos());
        // Every member maps to the same instance, and its snapshot is consumed so a later rebuild
        // does not reuse it.
        for (BlockPos memberPos : positions) {
            cache.currentByPosition.put(memberPos, component);
            cache.previousByPosition.remove(memberPos);
        }
        // With f_46443_ clear, inherited settings are written to all members and broadcast; when a
        // new pixel joins two groups, both halves end up with the chosen snapshot's settings.
        if (!level.f_46443_ && inheritedTopologyState) {
            storeStateForComponent(level, component, fallbackState.settings(), fallbackState.controllerPos(), true);
        }
        return component;
    }

    public static List<PixelLightComponent> getLoadedComponents(Level level) {
        if (level == null) {
            return List.of();
        }

        // Identity set, because all members of a group map to one component object, so iterating
        // pixels one by one would repeat it.
        Set<PixelLightComponent> unique = Collections.newSetFromMap(new IdentityHashMap<>());
        for (PixelLightBlockEntity pixel : PixelLightBlockEntity.getLoadedPixels(level)) {
            PixelLightComponent component = findComponent(level, pixel.m_58899_());
            if (component != null) {
                unique.add(component);
            }
        }

        List<PixelLightComponent> components = new ArrayList<>(unique);
        components.sort((first, second) -> compareBlockPos(first.rootPos(), second.rootPos()));
        return List.copyOf(components);
    }

    public static void applySettings(
            Level level,
            PixelLightComponent component,
            PixelLightSettings settings,
            @Nullable BlockPos controllerPos) {
        if (level == null || level.f_46443_ || component == null) {
            return;
        }
        storeStateForComponent(level, component, settings, controllerPos, true);
    }

    public static void applyRemoteGroupState(Level level, List<BlockPos> positions, PixelLightSettings settings) {
        if (level == null || !level.f_46443_ || positions.isEmpty()) {
            return;
        }

        LevelCache cache = getCache(level);
        StoredState state = new StoredState(settings, null);
        Set<PixelLightComponent> affected = Collections.newSetFromMap(new IdentityHashMap<>());
        for (BlockPos position : positions) {
            BlockPos immutablePos = position.m_7949_();
            // Stored per position so findComponent still finds it after the cached component is
            // invalidated and rebuilt; invalidate removes it only at the changed position.
            cache.remoteStateByPosition.put(immutablePos, state);
            PixelLightComponent component = cache.currentByPosition.get(immutablePos);
            if (component != null) {
                affected.add(component);
            }
            if (level.m_7702_(immutablePos) instanceof PixelLightBlockEntity pixel) {
                pixel.storeGroupState(settings, null);
            }
        }
        for (PixelLightComponent component : affected) {
            component.updateFallbackState(settings, null);
        }
    }

    /**
     * Writes the settings to each member block entity and to the component's fallback; when
     * syncRoot is true and at least one block entity reported a change, the root is asked to sync
     * and, for a ServerLevel, a packet with all member positions goes to the dimension.
     */
    private static void storeStateForComponent(
            Level level,
            PixelLightComponent component,
            PixelLightSettings settings,
            @Nullable BlockPos controllerPos,
            boolean syncRoot) {
        boolean changed = false;
        for (BlockPos memberPos : component.positions()) {
            if (level.m_7702_(memberPos) instanceof PixelLightBlockEntity pixel) {
                // |= rather than || so storeGroupState runs for every member even after one has
                // reported a change.
                changed |= pixel.storeGroupState(settings, controllerPos);
            }
        }
        // Updated unconditionally, so settings(level) returns the new values even when the root
        // has no block entity with stored settings.
        component.updateFallbackState(settings, controllerPos);

        if (syncRoot && changed && level.m_7702_(component.rootPos()) instanceof PixelLightBlockEntity root) {
            root.syncRootState();
        }

        if (syncRoot && changed && level instanceof ServerLevel serverLevel) {
            StageBoxNetwork.sendToDimension(serverLevel, new PixelLightGroupStatePacket(
                    component.rootPos(),
                    component.positions(),
                    settings));
        }
    }

    private static LevelCache getCache(Level level) {
        synchronized (LEVEL_CACHES) {
            return LEVEL_CACHES.computeIfAbsent(level, ignored -> new LevelCache());
        }
    }

    private static void invalidate(Level level, BlockPos changedPos) {
        LevelCache cache = getCache(level);
        // Only with f_46443_ set is the revision bumped here; with it clear, bumps come from
        // processPendingTopologyChanges.
        if (level.f_46443_) {
            cache.topologyRevision = cache.topologyRevision == Long.MAX_VALUE ? 1L : cache.topologyRevision + 1L;
        }
        Set<PixelLightComponent> affected = Collections.newSetFromMap(new IdentityHashMap<>());

        // A change can split or merge groups, so the component at the changed position and those
        // of its six neighbors are all dropped.
        PixelLightComponent direct = cache.currentByPosition.get(changedPos);
        if (direct != null) {
            affected.add(direct);
        }
        for (Direction direction : DIRECTION_ORDER) {
            PixelLightComponent neighbor = cache.currentByPosition.get(changedPos.m_121945_(direction));
            if (neighbor != null) {
                affected.add(neighbor);
            }
        }

        for (PixelLightComponent component : affected) {
            // Reads the block entities first and falls back to the cached fallback, so the
            // snapshot holds the last settings in effect.
            StoredState storedState = resolveStoredState(level, component.positions(), component.rootPos());
            if (storedState == null) {
                storedState = new StoredState(component.fallbackSettings, component.fallbackControllerPos);
            }
            ComponentSnapshot snapshot = new ComponentSnapshot(
                    component.rootPos(),
                    storedState.settings(),
                    storedState.controllerPos());
            // Each former member remembers the snapshot, so whichever new group later contains it
            // can inherit the old settings in findComponent.
            for (BlockPos memberPos : component.positions()) {
                cache.previousByPosition.put(memberPos, snapshot);
                cache.currentByPosition.remove(memberPos);
            }
        }

        // The changed position keeps no snapshot or remote state, e.g. a broken pixel placed again
        // takes its neighbors' state instead of its own old entry.
        cache.previousByPosition.remove(changedPos);
        cache.remoteStateByPosition.remove(changedPos);
    }

    /**
     * Breadth-first fill over face-adjacent loaded pixels; the LinkedHashSet keeps discovery
     * order, and a position queued twice is skipped by the contains check.
     */
    private static LinkedHashSet<BlockPos> collectComponentPositions(Level level, BlockPos startPos) {
        LinkedHashSet<BlockPos> positions = new LinkedHashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(startPos.m_7949_());

        while (!queue.isEmpty()) {
            BlockPos current = queue.removeFirst();
            if (positions.contains(current) || !isLoadedPixel(level, current)) {
                continue;
            }
            positions.add(current);
            for (Direction direction : DIRECTION_ORDER) {
                BlockPos neighbor = current.m_121945_(direction);
                if (!positions.contains(neighbor) && isLoadedPixel(level, neighbor)) {
                    queue.addLast(neighbor.m_7949_());
                }
            }
        }

        return positions;
    }

    /**
     * A group where no member has more than two neighbors is a line or ring and is walked end to
     * end; any branch switches to depth-first order from the root. Three pixels in a row have
     * degrees 1, 2, 1, so the walk starts at the smaller endpoint; a 2x2 square has all degrees 2
     * and no endpoints, so it starts at the root; a T shape has a degree of 3 and uses
     * depthFirstOrder.
     */
    private static List<BlockPos> orderPositions(Set<BlockPos> component, BlockPos rootPos) {
        if (component.size() <= 1) {
            return List.of(rootPos.m_7949_());
        }

        boolean simple = true;
        List<BlockPos> endpoints = new ArrayList<>(2);
        for (BlockPos pos : component) {
            int degree = countNeighbors(component, pos);
            if (degree > 2) {
                simple = false;
                break;
            }
            if (degree <= 1) {
                endpoints.add(pos);
            }
        }

        if (simple) {
            BlockPos start = endpoints.isEmpty()
                    ? rootPos
                    : endpoints.stream().min(PixelLightNetworkManager::compareBlockPos).orElse(rootPos);
            return walkSimpleComponent(component, start);
        }

        return depthFirstOrder(component, rootPos);
    }

    /**
     * Steps to the first unvisited neighbor in DIRECTION_ORDER that is not the previous position,
     * stopping when none is left or a position repeats, as when a ring closes.
     */
    private static List<BlockPos> walkSimpleComponent(Set<BlockPos> component, BlockPos start) {
        List<BlockPos> ordered = new ArrayList<>(component.size());
        Set<BlockPos> visited = new HashSet<>();
        BlockPos previous = null;
        BlockPos current = start;

        while (current != null && visited.add(current)) {
            ordered.add(current.m_7949_());
            BlockPos next = null;
            for (Direction direction : DIRECTION_ORDER) {
                BlockPos candidate = current.m_121945_(direction);
                if (component.contains(candidate) && !candidate.equals(previous) && !visited.contains(candidate)) {
                    next = candidate;
                    break;
                }
            }
            previous = current;
            current = next;
        }

        // Members the walk did not reach are appended in compareBlockPos order, so the result
        // holds every member exactly once.
        if (ordered.size() < component.size()) {
            appendMissingDeterministically(ordered, component);
        }
        return List.copyOf(ordered);
    }

    private static List<BlockPos> depthFirstOrder(Set<BlockPos> component, BlockPos rootPos) {
        List<BlockPos> ordered = new ArrayList<>(component.size());
        Set<BlockPos> visited = new HashSet<>();
        ArrayDeque<BlockPos> stack = new ArrayDeque<>();
        stack.push(rootPos);

        while (!stack.isEmpty()) {
            BlockPos current = stack.pop();
            if (!visited.add(current)) {
                continue;
            }

            ordered.add(current.m_7949_());
            // Pushed in reverse so the first direction in DIRECTION_ORDER is popped first; a
            // position pushed twice is skipped by the visited check.
            for (int i = DIRECTION_ORDER.length - 1; i >= 0; i--) {
                BlockPos neighbor = current.m_121945_(DIRECTION_ORDER[i]);
                if (component.contains(neighbor) && !visited.contains(neighbor)) {
                    stack.push(neighbor.m_7949_());
                }
            }
        }

        appendMissingDeterministically(ordered, component);
        return List.copyOf(ordered);
    }

    private static void appendMissingDeterministically(List<BlockPos> ordered, Set<BlockPos> component) {
        Set<BlockPos> present = new HashSet<>(ordered);
        component.stream()
                .filter(pos -> !present.contains(pos))
                .sorted(PixelLightNetworkManager::compareBlockPos)
                .map(BlockPos::m_7949_)
                .forEach(ordered::add);
    }

    private static int countNeighbors(Set<BlockPos> component, BlockPos pos) {
        int count = 0;
        for (Direction direction : DIRECTION_ORDER) {
            if (component.contains(pos.m_121945_(direction))) {
                count++;
            }
        }
        return count;
    }

    @Nullable
    private static StoredState resolvePreviousState(LevelCache cache, Set<BlockPos> positions) {
        ComponentSnapshot selected = null;
        for (BlockPos pos : positions) {
            ComponentSnapshot candidate = cache.previousByPosition.get(pos);
            if (candidate != null && (selected == null
                    || compareBlockPos(candidate.rootPos(), selected.rootPos()) < 0)) {
                selected = candidate;
            }
        }
        return selected == null ? null : new StoredState(selected.settings(), selected.controllerPos());
    }

    @Nullable
    private static StoredState resolveRemoteState(LevelCache cache, Set<BlockPos> positions) {
        for (BlockPos pos : positions) {
            StoredState state = cache.remoteStateByPosition.get(pos);
            if (state != null) {
                return state;
            }
        }
        return null;
    }

    @Nullable
    private static StoredState resolveStoredState(Level level, List<BlockPos> positions, BlockPos preferredRoot) {
        if (level.m_7702_(preferredRoot) instanceof PixelLightBlockEntity preferred && preferred.hasStoredSettings()) {
            return new StoredState(preferred.getSettings(), preferred.getSyncControllerPos());
        }

        PixelLightBlockEntity selected = null;
        for (BlockPos pos : positions) {
            if (level.m_7702_(pos) instanceof PixelLightBlockEntity pixel
                    && pixel.hasStoredSettings()
                    && (selected == null || compareBlockPos(pos, selected.m_58899_()) < 0)) {
                selected = pixel;
            }
        }
        return selected == null ? null : new StoredState(selected.getSettings(), selected.getSyncControllerPos());
    }

    private static boolean isLoadedPixel(Level level, BlockPos pos) {
        return level != null
                && level.m_46805_(pos)
                && PixelLightBlock.isPixelLight(level.m_8055_(pos));
    }

    /**
     * Orders by m_123342_, then m_123341_, then m_123343_, e.g. a position with m_123342_ 10 sorts
     * before one with 11 whatever its other coordinates.
     */
    public static int compareBlockPos(BlockPos first, BlockPos second) {
        int yCompare = Integer.compare(first.m_123342_(), second.m_123342_());
        if (yCompare != 0) {
            return yCompare;
        }
        int xCompare = Integer.compare(first.m_123341_(), second.m_123341_());
        if (xCompare != 0) {
            return xCompare;
        }
        return Integer.compare(first.m_123343_(), second.m_123343_());
    }

    /**
     * One group: immutable root, ordered members and their indexes, plus mutable fallback settings
     * and controller used when the root block entity has no stored settings.
     */
    public static final class PixelLightComponent {
        private final BlockPos rootPos;
        private final List<BlockPos> positions;
        private final Map<BlockPos, Integer> indexes;
        private PixelLightSettings fallbackSettings;
        @Nullable
        private BlockPos fallbackControllerPos;

        private PixelLightComponent(
                BlockPos rootPos,
                List<BlockPos> positions,
                PixelLightSettings fallbackSettings,
                @Nullable BlockPos fallbackControllerPos) {
            this.rootPos = rootPos.m_7949_();
            this.positions = List.copyOf(positions);
            Map<BlockPos, Integer> indexes = new HashMap<>();
            for (int i = 0; i < this.positions.size(); i++) {
                indexes.put(this.positions.get(i), i);
            }
            this.indexes = Map.copyOf(indexes);
            this.fallbackSettings = fallbackSettings;
            this.fallbackControllerPos = fallbackControllerPos == null
                    ? null
                    : fallbackControllerPos.m_7949_();
        }

        public BlockPos rootPos() {
            return this.rootPos;
        }

        public List<BlockPos> positions() {
            return this.positions;
        }

        public int size() {
            return this.positions.size();
        }

        public int indexOf(BlockPos pos) {
            // Returns 0 for a non-member, the same as for the first member, so contains is needed
            // to tell them apart.
            return this.indexes.getOrDefault(pos, 0);
        }

        public boolean contains(BlockPos pos) {
            return this.indexes.containsKey(pos);
        }

        public PixelLightSettings settings(Level level) {
            if (level != null
                    && level.m_7702_(this.rootPos) instanceof PixelLightBlockEntity root
                    && root.hasStoredSettings()) {
                return root.getSettings();
            }
            return this.fallbackSettings;
        }

        @Nullable
        public BlockPos controllerPos(Level level) {
            if (level != null
                    && level.m_7702_(this.rootPos) instanceof PixelLightBlockEntity root
                    && root.hasStoredSettings()) {
                return root.getSyncControllerPos();
            }
            return this.fallbackControllerPos;
        }

        private void updateFallbackState(PixelLightSettings settings, @Nullable BlockPos controllerPos) {
            this.fallbackSettings = settings;
            this.fallbackControllerPos = controllerPos == null ? null : controllerPos.m_7949_();
        }
    }

    private record StoredState(PixelLightSettings settings, @Nullable BlockPos controllerPos) {
    }

    private static final class LevelCache {
        /**
         * Member position to current component; member position to the state its group had before
         * the last invalidation; position to state received by applyRemoteGroupState.
         */
        private final Map<BlockPos, PixelLightComponent> currentByPosition = new HashMap<>();
        private final Map<BlockPos, ComponentSnapshot> previousByPosition = new HashMap<>();
        private final Map<BlockPos, StoredState> remoteStateByPosition = new HashMap<>();
        private long topologyRevision;
    }

    private record ComponentSnapshot(
            BlockPos rootPos,
            PixelLightSettings settings,
            @Nullable BlockPos controllerPos) {
    }
}
