/*
 * Finds what is joined to a speaker, DJ controller or group switch through chains of
 * SpeakerWireBlock blocks, and keeps revision counters that tell callers when that wiring or light
 * state has changed. Every query runs a breadth-first walk over wire positions. Each dequeued wire
 * checks its six neighbours, queues further wires and records any device that accepts a connection
 * from that wire. Speakers and DJ controllers queue their own wires, so the walk crosses them. The
 * public find methods turn the recorded positions into block entities or root positions, mostly
 * sorted by compareBlockPos. markNetworkChanged and markNetworkLoaded only record a level in
 * shared static sets, and processPendingNetworkChanges later bumps the global revisions and calls
 * each device type's handleNetworkChanged for that level.
 */
package com.example.stagebox.speaker;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.DjControllerBlock;
import com.example.stagebox.block.DjControllerPartBlock;
import com.example.stagebox.block.GroupSwitchBlock;
import com.example.stagebox.block.PixelLightBlock;
import com.example.stagebox.block.SmokeMachineBlock;
import com.example.stagebox.block.SparkFountainBlock;
import com.example.stagebox.block.SpeakerWireBlock;
import com.example.stagebox.block.StageBoxSpeakerBlock;
import com.example.stagebox.block.StageBoxSpeakerPartBlock;
import com.example.stagebox.block.StageFloodlightBlock;
import com.example.stagebox.block.StageLedScreenBlock;
import com.example.stagebox.block.StageLightBlock;
import com.example.stagebox.block.TrackingSpotlightBlock;
import com.example.stagebox.block.entity.DjControllerBlockEntity;
import com.example.stagebox.block.entity.PixelLightBlockEntity;
import com.example.stagebox.block.entity.SmokeMachineBlockEntity;
import com.example.stagebox.block.entity.SparkFountainBlockEntity;
import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.block.entity.StageFloodlightBlockEntity;
import com.example.stagebox.block.entity.StageLedScreenBlockEntity;
import com.example.stagebox.block.entity.StageLightBlockEntity;
import com.example.stagebox.block.entity.TrackingSpotlightBlockEntity;
import com.example.stagebox.light.StageLightType;
import com.example.stagebox.pixel.PixelLightNetworkManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class StageBoxSpeakerWireNetwork {
    /**
     * Global counter shared by all levels, bumped only by processPendingNetworkChanges when a
     * level had a pending load invalidation; it is read and written only inside methods
     * synchronized on the class.
     */
    private static long networkRevision = 0L;
    /**
     * Bumped both on a pending load invalidation and on every markStageLightStateChanged call;
     * like networkRevision it is global across levels.
     */
    private static long stageLightStateRevision = 0L;
    /**
     * Per-level counter bumped at once by markNetworkChanged. The WeakHashMap lets an entry go
     * once its Level is no longer strongly reachable, and the synchronized blocks around it keep
     * each read-then-put step atomic.
     */
    private static final Map<Level, Long> RUNTIME_TOPOLOGY_REVISIONS =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Levels whose block entities still need handleNetworkChanged; because it is a set, many
     * changes to one level before the next processing collapse into a single reconciliation.
     */
    private static final Set<Level> PENDING_NETWORK_RECONCILIATIONS =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    /**
     * Levels whose global revisions must be bumped on the next processPendingNetworkChanges;
     * filled by markNetworkLoaded directly and by markNetworkChanged through it.
     */
    private static final Set<Level> PENDING_LOAD_INVALIDATIONS =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private StageBoxSpeakerWireNetwork() {
    }

    /**
     * Synchronized on the class like incrementNetworkRevision, so a reader sees the latest full
     * value of the long.
     */
    public static synchronized long getNetworkRevision() {
        return networkRevision;
    }

    public static synchronized long getStageLightStateRevision() {
        return stageLightStateRevision;
    }

    /**
     * Returns 0 for a level never marked or removed by clearLevel; after the first bump the
     * counter never returns to 0, see incrementRuntimeTopologyRevision.
     */
    public static long getRuntimeTopologyRevision(Level level) {
        synchronized (RUNTIME_TOPOLOGY_REVISIONS) {
            return RUNTIME_TOPOLOGY_REVISIONS.getOrDefault(level, 0L);
        }
    }

    // The runtime topology revision is bumped immediately; block entity
    // reconciliation is deferred until processPendingNetworkChanges runs for this level.
    public static void markNetworkChanged(Level level, BlockPos pos) {
        // Nothing is recorded for a null level or one whose f_46443_ flag is set.
        if (level == null || level.f_46443_) {
            return;
        }

        // Queuing a load invalidation as well means a topology change also bumps both global
        // revisions at the next processing.
        markNetworkLoaded(level, pos);
        incrementRuntimeTopologyRevision(level);
        PENDING_NETWORK_RECONCILIATIONS.add(level);
    }

    public static void markNetworkLoaded(Level level, BlockPos pos) {
        // Same null and f_46443_ guard as markNetworkChanged; only the level is stored.
        if (level == null || level.f_46443_) {
            return;
        }

        PENDING_LOAD_INVALIDATIONS.add(level);
    }

    /**
     * Must be called per level to apply what the mark methods queued; until it runs, the global
     * revisions and the block entity handlers lag behind the marks.
     */
    public static void processPendingNetworkChanges(Level level) {
        if (level == null || level.f_46443_) {
            return;
        }

        // remove is true only if the level was queued, so the two global counters rise by exactly
        // one per call however many marks arrived. Example: three markNetworkLoaded calls and then
        // one processing raise networkRevision by 1.
        if (PENDING_LOAD_INVALIDATIONS.remove(level)) {
            incrementNetworkRevision();
            incrementStageLightStateRevision();
        }

        final boolean shouldReconcile;
        // The flag is read and cleared in one step, so a mark from another thread lands either
        // before the removal and is handled now, or after it and waits for the next call.
        synchronized (PENDING_NETWORK_RECONCILIATIONS) {
            shouldReconcile = PENDING_NETWORK_RECONCILIATIONS.remove(level);
        }
        if (shouldReconcile) {
            // Only these seven block entity types are told, one after another on the calling
            // thread, in this fixed order.
            StageLightBlockEntity.handleNetworkChanged(level);
            PixelLightBlockEntity.handleNetworkChanged(level);
            TrackingSpotlightBlockEntity.handleNetworkChanged(level);
            SmokeMachineBlockEntity.handleNetworkChanged(level);
            SparkFountainBlockEntity.handleNetworkChanged(level);
            DjControllerBlockEntity.handleNetworkChanged(level);
            StageFloodlightBlockEntity.handleNetworkChanged(level);
        }
    }

    /**
     * Bumps only the global light-state counter, right away, with no level and no pending entry.
     */
    public static void markStageLightStateChanged() {
        incrementStageLightStateRevision();
    }

    /**
     * Drops the level's topology revision and both pending flags, so queued work for that level is
     * discarded rather than processed; a later mark starts its revision again at 1.
     */
    public static void clearLevel(Level level) {
        RUNTIME_TOPOLOGY_REVISIONS.remove(level);
        PENDING_NETWORK_RECONCILIATIONS.remove(level);
        PENDING_LOAD_INVALIDATIONS.remove(level);
    }

    /**
     * The speaker list is built in full before the first action runs, so actions that change
     * blocks do not alter this iteration.
     */
    public static void forConnectedSpeakers(StageBoxSpeakerBlockEntity source,
            Consumer<StageBoxSpeakerBlockEntity> action) {
        for (StageBoxSpeakerBlockEntity speaker : findConnectedSpeakers(source)) {
            action.accept(speaker);
        }
    }

    /**
     * With no level the source alone is returned. Otherwise findLoadedSpeakerNetwork decides,
     * which has no f_46443_ check and returns an empty list, not the source, when m_46805_ is
     * false for the source position.
     */
    public static List<StageBoxSpeakerBlockEntity> findConnectedSpeakers(StageBoxSpeakerBlockEntity source) {
        Level level = source.m_58904_();
        if (level == null) {
            return List.of(source);
        }
        return findLoadedSpeakerNetwork(level, source.m_58899_()).speakers();
    }

    public static ConnectedNetworkSnapshot findConnectedNetwork(StageBoxSpeakerBlockEntity source) {
        Level level = source.m_58904_();
        // The fallback snapshot holds just the source speaker and eight empty lists, so callers
        // always get non-null lists.
        if (level == null || level.f_46443_ || !level.m_46805_(source.m_58899_())) {
            return new ConnectedNetworkSnapshot(List.of(source), List.of(), List.of(), List.of(), List.of(),
                    List.of(), List.of(), List.of(), List.of());
        }

        // One walk fills every category; each loop below turns positions into block entities and
        // drops positions where m_7702_ does not return the expected type.
        NetworkTraversal traversal = traverseFromSpeaker(level, source.m_58899_());
        List<StageBoxSpeakerBlockEntity> speakers = new ArrayList<>();
        for (BlockPos speakerPos : traversal.speakerPositions()) {
            if (level.m_7702_(speakerPos) instanceof StageBoxSpeakerBlockEntity speakerBlockEntity) {
                speakers.add(speakerBlockEntity);
            }
        }
        // Sorting by compareBlockPos makes the order independent of the walk's discovery order.
        speakers.sort((first, second) -> compareBlockPos(first.m_58899_(), second.m_58899_()));

        List<StageLightBlockEntity> lights = new ArrayList<>();
        for (BlockPos lightPos : traversal.lightPositions()) {
            if (level.m_7702_(lightPos) instanceof StageLightBlockEntity lightBlockEntity) {
                lights.add(lightBlockEntity);
            }
        }
        lights.sort((first, second) -> compareBlockPos(first.m_58899_(), second.m_58899_()));

        // LED screen and pixel light entries stay as root positions, not block entities; each
        // appears once because the traversal sets already deduplicate them.
        List<BlockPos> ledScreenRoots = new ArrayList<>(traversal.ledScreenRootPositions());
        ledScreenRoots.sort(StageBoxSpeakerWireNetwork::compareBlockPos);

        List<BlockPos> pixelLightRoots = new ArrayList<>(traversal.pixelLightRootPositions());
        pixelLightRoots.sort(StageBoxSpeakerWireNetwork::compareBlockPos);

        List<TrackingSpotlightBlockEntity> trackingSpotlights = new ArrayList<>();
        for (BlockPos spotlightPos : traversal.trackingSpotlightPositions()) {
            if (level.m_7702_(spotlightPos) instanceof TrackingSpotlightBlockEntity spotlight) {
                trackingSpotlights.add(spotlight);
            }
        }
        trackingSpotlights.sort((first, second) -> compareBlockPos(first.m_58899_(), second.m_58899_()));

        List<SmokeMachineBlockEntity> smokeMachines = new ArrayList<>();
        for (BlockPos smokeMachinePos : traversal.smokeMachinePositions()) {
            if (level.m_7702_(smokeMachinePos) instanceof SmokeMachineBlockEntity smokeMachine) {
                smokeMachines.add(smokeMachine);
            }
        }
        smokeMachines.sort((first, second) -> compareBlockPos(first.m_58899_(), second.m_58899_()));

        List<SparkFountainBlockEntity> sparkFountains = new ArrayList<>();
        for (BlockPos sparkFountainPos : traversal.sparkFountainPositions()) {
            if (level.m_7702_(sparkFountainPos) instanceof SparkFountainBlockEntity sparkFountain) {
                sparkFountains.add(sparkFountain);
            }
        }
        sparkFountains.sort((first, second) -> compareBlockPos(first.m_58899_(), second.m_58899_()));

        List<DjControllerBlockEntity> djControllers = new ArrayList<>();
        for (BlockPos controllerPos : traversal.djControllerPositions()) {
            if (level.m_7702_(controllerPos) instanceof DjControllerBlockEntity controller) {
                djControllers.add(controller);
            }
        }
        djControllers.sort((first, second) -> compareBlockPos(first.m_58899_(), second.m_58899_()));

        List<StageFloodlightBlockEntity> floodlights = new ArrayList<>();
        for (BlockPos pos : traversal.floodlightPositions()) {
            if (level.m_7702_(pos) instanceof StageFloodlightBlockEntity light) {
                floodlights.add(light);
            }
        }
        floodlights.sort((first, second) -> compareBlockPos(first.m_58899_(), second.m_58899_()));

        // List.copyOf gives unmodifiable lists, so callers cannot change the snapshot's contents.
        return new ConnectedNetworkSnapshot(List.copyOf(speakers), List.copyOf(lights),
                List.copyOf(ledScreenRoots), List.copyOf(pixelLightRoots), List.copyOf(trackingSpotlights),
                List.copyOf(smokeMachines), List.copyOf(sparkFountains), List.copyOf(djControllers),
                List.copyOf(floodlights));
    }

    /**
     * Unlike findConnectedNetwork there is no f_46443_ check here; when the level is null or
     * m_46805_ is false the snapshot has no speakers and rootPos is the source position.
     */
    public static SpeakerNetworkSnapshot findLoadedSpeakerNetwork(Level level, BlockPos sourcePos) {
        if (level == null || !level.m_46805_(sourcePos)) {
            return new SpeakerNetworkSnapshot(sourcePos.m_7949_(), List.of());
        }

        NetworkTraversal traversal = traverseFromSpeaker(level, sourcePos);
        List<StageBoxSpeakerBlockEntity> speakers = new ArrayList<>();
        for (BlockPos speakerPos : traversal.speakerPositions()) {
            if (level.m_7702_(speakerPos) instanceof StageBoxSpeakerBlockEntity speakerBlockEntity) {
                speakers.add(speakerBlockEntity);
            }
        }
        speakers.sort((first, second) -> compareBlockPos(first.m_58899_(), second.m_58899_()));

        // rootPos is the lowest speaker by compareBlockPos, so it is identical for any query whose
        // walk yields the same speaker set. Example: speakers whose m_123342_ values are 70 and 64
        // sort the 64 one first and its position becomes rootPos; with no speaker entity found the
        // source position is used.
        BlockPos rootPos = speakers.isEmpty() ? sourcePos.m_7949_()
                : speakers.get(0).m_58899_().m_7949_();
        return new SpeakerNetworkSnapshot(rootPos, List.copyOf(speakers));
    }

    /**
     * Unlike the other finders this list is not sorted and stays a modifiable ArrayList in the
     * walk's discovery order, which StageLightNetworkSnapshot.from uses to pick the first laser
     * and disco ball.
     */
    public static List<StageLightBlockEntity> findConnectedStageLights(StageBoxSpeakerBlockEntity source) {
        Level level = source.m_58904_();
        if (level == null || level.f_46443_) {
            return List.of();
        }

        NetworkTraversal traversal = traverseFromSpeaker(level, source.m_58899_());
        List<StageLightBlockEntity> lights = new ArrayList<>();
        for (BlockPos lightPos : traversal.lightPositions()) {
            if (level.m_7702_(lightPos) instanceof StageLightBlockEntity lightBlockEntity) {
                lights.add(lightBlockEntity);
            }
        }
        return lights;
    }

    /**
     * The returned list is sorted by compareBlockPos but stays modifiable.
     */
    public static List<BlockPos> findConnectedLedScreenRoots(StageBoxSpeakerBlockEntity source) {
        Level level = source.m_58904_();
        if (level == null || level.f_46443_) {
            return List.of();
        }

        NetworkTraversal traversal = traverseFromSpeaker(level, source.m_58899_());
        List<BlockPos> roots = new ArrayList<>(traversal.ledScreenRootPositions());
        roots.sort(StageBoxSpeakerWireNetwork::compareBlockPos);
        return roots;
    }

    /**
     * Same as the LED screen finder, for pixel light component roots.
     */
    public static List<BlockPos> findConnectedPixelLightRoots(StageBoxSpeakerBlockEntity source) {
        Level level = source.m_58904_();
        if (level == null || level.f_46443_) {
            return List.of();
        }

        NetworkTraversal traversal = traverseFromSpeaker(level, source.m_58899_());
        List<BlockPos> roots = new ArrayList<>(traversal.pixelLightRootPositions());
        roots.sort(StageBoxSpeakerWireNetwork::compareBlockPos);
        return roots;
    }

    /**
     * Sorted, unmodifiable copy; tracking spotlights are recorded from any side of a wire.
     */
    public static List<TrackingSpotlightBlockEntity> findConnectedTrackingSpotlights(StageBoxSpeakerBlockEntity source) {
        Level level = source.m_58904_();
        if (level == null || level.f_46443_) {
            return List.of();
        }

        NetworkTraversal traversal = traverseFromSpeaker(level, source.m_58899_());
        List<TrackingSpotlightBlockEntity> spotlights = new ArrayList<>();
        for (BlockPos spotlightPos : traversal.trackingSpotlightPositions()) {
            if (level.m_7702_(spotlightPos) instanceof TrackingSpotlightBlockEntity spotlight) {
                spotlights.add(spotlight);
            }
        }
        spotlights.sort((first, second) -> compareBlockPos(first.m_58899_(), second.m_58899_()));
        return List.copyOf(spotlights);
    }

    /**
     * Sorted, unmodifiable copy; only machines passing the FACING test in
     * getSmokeMachineConnectedToWire appear.
     */
    public static List<SmokeMachineBlockEntity> findConnectedSmokeMachines(StageBoxSpeakerBlockEntity source) {
        Level level = source.m_58904_();
        if (level == null || level.f_46443_) {
            return List.of();
        }

        NetworkTraversal traversal = traverseFromSpeaker(level, source.m_58899_());
        List<SmokeMachineBlockEntity> smokeMachines = new ArrayList<>();
        for (BlockPos smokeMachinePos : traversal.smokeMachinePositions()) {
            if (level.m_7702_(smokeMachinePos) instanceof SmokeMachineBlockEntity smokeMachine) {
                smokeMachines.add(smokeMachine);
            }
        }
        smokeMachines.sort((first, second) -> compareBlockPos(first.m_58899_(), second.m_58899_()));
        return List.copyOf(smokeMachines);
    }

    /**
     * Sorted, unmodifiable copy; same FACING rule as smoke machines.
     */
    public static List<SparkFountainBlockEntity> findConnectedSparkFountains(StageBoxSpeakerBlockEntity source) {
        Level level = source.m_58904_();
        if (level == null || level.f_46443_) {
            return List.of();
        }

        NetworkTraversal traversal = traverseFromSpeaker(level, source.m_58899_());
        List<SparkFountainBlockEntity> sparkFountains = new ArrayList<>();
        for (BlockPos sparkFountainPos : traversal.sparkFountainPositions()) {
            if (level.m_7702_(sparkFountainPos) instanceof SparkFountainBlockEntity sparkFountain) {
                sparkFountains.add(sparkFountain);
            }
        }
        sparkFountains.sort((first, second) -> compareBlockPos(first.m_58899_(), second.m_58899_()));
        return List.copyOf(sparkFountains);
    }

    /**
     * The controllers returned are the same ones whose wires extended the walk.
     */
    public static List<DjControllerBlockEntity> findConnectedDjControllers(StageBoxSpeakerBlockEntity source) {
        Level level = source.m_58904_();
        if (level == null || level.f_46443_) {
            return List.of();
        }

        NetworkTraversal traversal = traverseFromSpeaker(level, source.m_58899_());
        List<DjControllerBlockEntity> controllers = new ArrayList<>();
        for (BlockPos controllerPos : traversal.djControllerPositions()) {
            if (level.m_7702_(controllerPos) instanceof DjControllerBlockEntity controller) {
                controllers.add(controller);
            }
        }
        controllers.sort((first, second) -> compareBlockPos(first.m_58899_(), second.m_58899_()));
        return List.copyOf(controllers);
    }

    /**
     * Collects only speakers, ignoring lights and other devices. It mirrors traverseNetwork but
     * starts with the controller marked visited, so wires leading back to it do not queue it
     * again, while any further controller reached also queues its wires.
     */
    public static List<StageBoxSpeakerBlockEntity> findConnectedSpeakersFromDj(Level level, BlockPos controllerPos) {
        if (level == null || level.f_46443_ || !level.m_46805_(controllerPos)) {
            return List.of();
        }

        BlockState controllerState = level.m_8055_(controllerPos);
        if (!(controllerState.m_60734_() instanceof DjControllerBlock)) {
            return List.of();
        }

        Set<BlockPos> visitedWires = new HashSet<>();
        Set<BlockPos> visitedControllers = new HashSet<>();
        visitedControllers.add(controllerPos.m_7949_());

        LinkedHashSet<BlockPos> speakerPositions = new LinkedHashSet<>();
        ArrayDeque<BlockPos> wireQueue = new ArrayDeque<>();
        enqueueDjControllerWires(level, controllerPos, controllerState, visitedWires, wireQueue);
        // A controller with no adjacent wire yields an empty list at once.
        if (wireQueue.isEmpty()) {
            return List.of();
        }

        while (!wireQueue.isEmpty()) {
            BlockPos wirePos = wireQueue.removeFirst();
            // A wire can be queued more than once before it is processed; this add is the real
            // deduplication, so each wire is expanded once.
            if (!visitedWires.add(wirePos)) {
                continue;
            }

            for (Direction direction : Direction.values()) {
                BlockPos neighborPos = wirePos.m_121945_(direction);
                if (!level.m_46805_(neighborPos)) {
                    continue;
                }

                BlockState neighborState = level.m_8055_(neighborPos);
                // Wire neighbours only extend the queue and are never treated as devices.
                if (neighborState.m_60734_() instanceof SpeakerWireBlock) {
                    if (!visitedWires.contains(neighborPos)) {
                        wireQueue.add(neighborPos.m_7949_());
                    }
                    continue;
                }

                // A new speaker queues the wires of both of its blocks, so the walk crosses
                // speakers. There is no continue here, so the controller check below still runs
                // for the same neighbour.
                BlockPos speakerPos = getSpeakerConnectedToWire(level, wirePos, neighborPos, neighborState);
                if (speakerPos != null && speakerPositions.add(speakerPos.m_7949_())) {
                    enqueueBackWires(level, speakerPos, visitedWires, wireQueue);
                }

                // getDjControllerConnectedToWire is given the step direction, not neighborPos;
                // visitedControllers keeps each controller's wires from being queued twice.
                BlockPos connectedControllerPos = getDjControllerConnectedToWire(level, wirePos, direction);
                if (connectedControllerPos != null && visitedControllers.add(connectedControllerPos.m_7949_())) {
                    enqueueDjControllerWires(level, connectedControllerPos, level.m_8055_(connectedControllerPos),
                            visitedWires, wireQueue);
                }
            }
        }

        // speakerPositions holds main speaker positions; entries whose m_7702_ result is not a
        // speaker entity are dropped.
        List<StageBoxSpeakerBlockEntity> speakers = new ArrayList<>();
        for (BlockPos speakerPos : speakerPositions) {
            if (level.m_7702_(speakerPos) instanceof StageBoxSpeakerBlockEntity speaker) {
                speakers.add(speaker);
            }
        }
        speakers.sort((first, second) -> compareBlockPos(first.m_58899_(), second.m_58899_()));
        return List.copyOf(speakers);
    }

    /**
     * Returns speakers only when every wired side other than FACING reaches the same non-empty
     * set. Example: wires on two sides both reaching speakers A and B give [A, B]; if one side
     * reached only C, or reached no speaker, the result is empty.
     */
    public static List<StageBoxSpeakerBlockEntity> findConnectedSpeakersFromGroupSwitch(Level level, BlockPos switchPos) {
        if (level == null || level.f_46443_ || !level.m_46805_(switchPos)) {
            return List.of();
        }

        BlockState state = level.m_8055_(switchPos);
        if (!(state.m_60734_() instanceof GroupSwitchBlock)) {
            return List.of();
        }

        // Stays null until the first wired side is walked, so a switch with no wire on any counted
        // side returns empty.
        Set<BlockPos> networkSpeakers = null;
        for (Direction side : Direction.values()) {
            // The FACING side is skipped even if a wire sits there.
            if (side == state.m_61143_(GroupSwitchBlock.FACING)) {
                continue;
            }

            BlockPos wire = switchPos.m_121945_(side);
            if (!level.m_46805_(wire) || !(level.m_8055_(wire).m_60734_() instanceof SpeakerWireBlock)) {
                continue;
            }

            // Each side is walked separately from its wire with no seed speaker, so the set holds
            // only speakers that walk reached.
            Set<BlockPos> speakers = traverseFromWire(level, wire).speakerPositions();
            // Set equals compares contents, so discovery order does not matter.
            if (speakers.isEmpty() || networkSpeakers != null && !networkSpeakers.equals(speakers)) {
                return List.of();
            }
            networkSpeakers = speakers;
        }

        if (networkSpeakers == null) {
            return List.of();
        }

        List<StageBoxSpeakerBlockEntity> speakers = new ArrayList<>();
        for (BlockPos pos : networkSpeakers) {
            if (level.m_7702_(pos) instanceof StageBoxSpeakerBlockEntity speaker) {
                speakers.add(speaker);
            }
        }
        speakers.sort((first, second) -> compareBlockPos(first.m_58899_(), second.m_58899_()));
        return List.copyOf(speakers);
    }

    public static StageLightNetworkSnapshot findConnectedStageLightSnapshot(StageBoxSpeakerBlockEntity source) {
        // Walks the network again and summarises its stage lights by type.
        return StageLightNetworkSnapshot.from(findConnectedStageLights(source));
    }

    /**
     * Walks the whole network from the speaker on every call, so cost grows with network size;
     * positions are compared with equals, so the light need not be the same instance.
     */
    public static boolean isLightConnectedToSpeaker(StageLightBlockEntity light, BlockPos speakerPos) {
        Level level = light.m_58904_();
        if (level == null || level.f_46443_ || !level.m_46805_(speakerPos)) {
            return false;
        }

        // Returns false when m_7702_ at speakerPos does not give a speaker entity.
        if (!(level.m_7702_(speakerPos) instanceof StageBoxSpeakerBlockEntity speaker)) {
            return false;
        }

        for (StageLightBlockEntity connectedLight : findConnectedStageLights(speaker)) {
            if (connectedLight.m_58899_().equals(light.m_58899_())) {
                return true;
            }
        }
        return false;
    }

    private static NetworkTraversal traverseFromSpeaker(Level level, BlockPos sourcePos) {
        // Seeds the walk with a speaker position.
        return traverseNetwork(level, sourcePos, null);
    }

    private static NetworkTraversal traverseFromWire(Level level, BlockPos wirePos) {
        // Seeds the walk with one wire and no speaker.
        return traverseNetwork(level, null, wirePos);
    }

    /**
     * Breadth-first walk shared by every finder; sourcePos is used when non-null, otherwise
     * sourceWire. The LinkedHashSets deduplicate entries and keep discovery order.
     */
    private static NetworkTraversal traverseNetwork(Level level, BlockPos sourcePos, BlockPos sourceWire) {
        LinkedHashSet<BlockPos> speakerPositions = new LinkedHashSet<>();
        LinkedHashSet<BlockPos> lightPositions = new LinkedHashSet<>();
        LinkedHashSet<BlockPos> ledScreenRootPositions = new LinkedHashSet<>();
        LinkedHashSet<BlockPos> pixelLightRootPositions = new LinkedHashSet<>();
        LinkedHashSet<BlockPos> trackingSpotlightPositions = new LinkedHashSet<>();
        LinkedHashSet<BlockPos> smokeMachinePositions = new LinkedHashSet<>();
        LinkedHashSet<BlockPos> sparkFountainPositions = new LinkedHashSet<>();
        LinkedHashSet<BlockPos> djControllerPositions = new LinkedHashSet<>();
        LinkedHashSet<BlockPos> floodlightPositions = new LinkedHashSet<>();
        Set<BlockPos> visitedWires = new HashSet<>();
        ArrayDeque<BlockPos> wireQueue = new ArrayDeque<>();
        // The source is recorded as a speaker before any check, so it is in the result even when
        // no speaker stands there; callers filter by block entity type.
        if (sourcePos != null) {
            BlockPos immutableSourcePos = sourcePos.m_7949_();
            speakerPositions.add(immutableSourcePos);
            enqueueBackWires(level, immutableSourcePos, visitedWires, wireQueue);
        } else {
            enqueueWireIfPresent(level, sourceWire, visitedWires, wireQueue);
        }

        while (!wireQueue.isEmpty()) {
            BlockPos wirePos = wireQueue.removeFirst();
            // Same dequeue-time deduplication as the DJ walk.
            if (!visitedWires.add(wirePos)) {
                continue;
            }

            for (Direction direction : Direction.values()) {
                BlockPos neighborPos = wirePos.m_121945_(direction);
                if (!level.m_46805_(neighborPos)) {
                    continue;
                }

                BlockState neighborState = level.m_8055_(neighborPos);
                // Wires are only followed, never recorded as devices.
                if (neighborState.m_60734_() instanceof SpeakerWireBlock) {
                    if (!visitedWires.contains(neighborPos)) {
                        wireQueue.add(neighborPos.m_7949_());
                    }
                    continue;
                }

                BlockPos connectedSpeakerPos = getSpeakerConnectedToWire(level, wirePos, neighborPos,
                        neighborState);
                // A newly found speaker queues its wires and skips the remaining tests for this
                // neighbour; a speaker already in the set falls through to them.
                if (connectedSpeakerPos != null && speakerPositions.add(connectedSpeakerPos.m_7949_())) {
                    enqueueBackWires(level, connectedSpeakerPos, visitedWires, wireQueue);
                    continue;
                }

                // The tests below are independent, each matching its own block type. Stage lights,
                // pixel lights, tracking spotlights and floodlights count from any side of a wire;
                // LED screens, smoke machines and spark fountains only when their helper's FACING
                // test passes.
                BlockPos connectedLightPos = getStageLightConnectedToWire(neighborPos, neighborState);
                if (connectedLightPos != null) {
                    lightPositions.add(connectedLightPos.m_7949_());
                }

                BlockPos connectedLedScreenRootPos = getLedScreenRootConnectedToWire(
                        level, wirePos, neighborPos, neighborState, direction);
                if (connectedLedScreenRootPos != null) {
                    ledScreenRootPositions.add(connectedLedScreenRootPos.m_7949_());
                }

                // Pixel lights are recorded by component root, so many blocks of one component
                // give one entry; a null component is skipped and the root is stored as returned,
                // without m_7949_.
                if (neighborState.m_60734_() instanceof PixelLightBlock) {
                    PixelLightNetworkManager.PixelLightComponent component =
                            PixelLightNetworkManager.findComponent(level, neighborPos);
                    if (component != null) {
                        pixelLightRootPositions.add(component.rootPos());
                    }
                }

                if (neighborState.m_60734_() instanceof TrackingSpotlightBlock) {
                    trackingSpotlightPositions.add(neighborPos.m_7949_());
                }

                if (neighborState.m_60734_() instanceof StageFloodlightBlock) {
                    floodlightPositions.add(neighborPos.m_7949_());
                }

                BlockPos connectedSmokeMachinePos = getSmokeMachineConnectedToWire(
                        wirePos, neighborPos, neighborState, direction);
                if (connectedSmokeMachinePos != null) {
                    smokeMachinePositions.add(connectedSmokeMachinePos.m_7949_());
                }

                BlockPos connectedSparkFountainPos = getSparkFountainConnectedToWire(
                        wirePos, neighborPos, neighborState, direction);
                if (connectedSparkFountainPos != null) {
                    sparkFountainPositions.add(connectedSparkFountainPos.m_7949_());
                }

                BlockPos connectedDjControllerPos = getDjControllerConnectedToWire(level, wirePos, direction);
                // djControllerPositions doubles as the visited set for controllers; a newly
                // reached one queues its own wires so the walk continues through it.
                if (connectedDjControllerPos != null
                        && djControllerPositions.add(connectedDjControllerPos.m_7949_())) {
                    enqueueDjControllerWires(level, connectedDjControllerPos, level.m_8055_(connectedDjControllerPos), visitedWires, wireQueue);
                }
            }
        }

        // The sets are handed over as they are, still in discovery order; the finders sort or copy
        // them.
        return new NetworkTraversal(speakerPositions, lightPositions, ledScreenRootPositions,
                pixelLightRootPositions, trackingSpotlightPositions, smokeMachinePositions, sparkFountainPositions,
                djControllerPositions, floodlightPositions);
    }

    private static void enqueueBackWires(Level level, BlockPos speakerPos, Set<BlockPos> visitedWires,
            ArrayDeque<BlockPos> wireQueue) {
        // A speaker spans the main block and the part at getPartPos; for each, the position one
        // m_121945_ step toward the m_122424_ of FACING is queued if it holds a wire. Unloaded or
        // non-speaker positions queue nothing.
        if (!level.m_46805_(speakerPos)) {
            return;
        }

        BlockState state = level.m_8055_(speakerPos);
        if (!state.m_60713_(StageBox.STAGEBOX_SPEAKER.get())) {
            return;
        }

        Direction facing = state.m_61143_(StageBoxSpeakerBlock.FACING);
        Direction back = facing.m_122424_();
        enqueueWireIfPresent(level, speakerPos.m_121945_(back), visitedWires, wireQueue);
        enqueueWireIfPresent(level, StageBoxSpeakerBlock.getPartPos(speakerPos, facing).m_121945_(back),
                visitedWires, wireQueue);
    }

    private static void enqueueWireIfPresent(Level level, BlockPos pos, Set<BlockPos> visitedWires,
            ArrayDeque<BlockPos> wireQueue) {
        // Queues only SpeakerWireBlock positions not yet visited; a wire already waiting can be
        // added again, which the dequeue check absorbs.
        if (!level.m_46805_(pos) || !(level.m_8055_(pos).m_60734_() instanceof SpeakerWireBlock)) {
            return;
        }

        if (!visitedWires.contains(pos)) {
            wireQueue.add(pos.m_7949_());
        }
    }

    private static void enqueueDjControllerWires(Level level, BlockPos controllerPos, BlockState controllerState,
            Set<BlockPos> visitedWires, ArrayDeque<BlockPos> wireQueue) {
        // For each main-row wing whose part passes isValidPart, the side wire and the bottom wire
        // at the wing's lateralOffset are queued; the bottom wire at offset 0 is queued whatever
        // the wings' state. A non-controller state queues nothing.
        if (!(controllerState.m_60734_() instanceof DjControllerBlock)) {
            return;
        }

        Direction facing = controllerState.m_61143_(DjControllerBlock.FACING);
        for (DjControllerPartBlock.Side side : DjControllerBlock.getMainRowWings()) {
            BlockPos partPos = DjControllerBlock.getPartPos(controllerPos, facing, side);
            if (!level.m_46805_(partPos)) {
                continue;
            }

            BlockState partState = level.m_8055_(partPos);
            if (!DjControllerPartBlock.isValidPart(level, partPos, partState, controllerPos)) {
                continue;
            }

            enqueueWireIfPresent(level, DjControllerBlock.getSideWirePos(controllerPos, facing, side),
                    visitedWires, wireQueue);
            enqueueWireIfPresent(level, DjControllerBlock.getBottomWirePos(controllerPos, facing, side.lateralOffset()),
                    visitedWires, wireQueue);
        }

        enqueueWireIfPresent(level, DjControllerBlock.getBottomWirePos(controllerPos, facing, 0),
                visitedWires, wireQueue);
    }

    private static BlockPos getSpeakerConnectedToWire(Level level, BlockPos wirePos, BlockPos neighborPos,
            BlockState neighborState) {
        // Both speaker blocks resolve to the main position, so one two-block speaker is recorded
        // once. A wire counts only at the neighbour's m_121945_ step toward the m_122424_ of its
        // FACING; other sides return null.
        if (neighborState.m_60713_(StageBox.STAGEBOX_SPEAKER.get())) {
            Direction facing = neighborState.m_61143_(StageBoxSpeakerBlock.FACING);
            return wirePos.equals(neighborPos.m_121945_(facing.m_122424_())) ? neighborPos : null;
        }

        // For a part, the main position from getMainPos must be loaded, be a speaker and share the
        // part's FACING; otherwise null is returned.
        if (neighborState.m_60713_(StageBox.STAGEBOX_SPEAKER_PART.get())) {
            Direction facing = neighborState.m_61143_(StageBoxSpeakerPartBlock.FACING);
            BlockPos mainPos = StageBoxSpeakerBlock.getMainPos(neighborPos, facing);
            if (!level.m_46805_(mainPos)) {
                return null;
            }

            BlockState mainState = level.m_8055_(mainPos);
            if (!mainState.m_60713_(StageBox.STAGEBOX_SPEAKER.get())
                    || mainState.m_61143_(StageBoxSpeakerBlock.FACING) != facing) {
                return null;
            }

            return wirePos.equals(neighborPos.m_121945_(facing.m_122424_())) ? mainPos : null;
        }

        return null;
    }

    private static BlockPos getStageLightConnectedToWire(BlockPos neighborPos, BlockState neighborState) {
        // No FACING test, so a stage light connects from any side.
        if (neighborState.m_60734_() instanceof StageLightBlock) {
            return neighborPos;
        }
        return null;
    }

    private static BlockPos getLedScreenRootConnectedToWire(Level level, BlockPos wirePos, BlockPos neighborPos,
            BlockState neighborState, Direction direction) {
        // Needs the FACING property, the step direction equal to FACING, and the wire at the
        // neighbour's m_121945_ step toward the m_122424_ of FACING.
        if (!neighborState.m_60713_(StageBox.STAGE_LED_SCREEN.get())
                || !neighborState.m_61138_(StageLedScreenBlock.FACING)) {
            return null;
        }

        Direction facing = neighborState.m_61143_(StageLedScreenBlock.FACING);
        if (direction != facing || !wirePos.equals(neighborPos.m_121945_(facing.m_122424_()))) {
            return null;
        }

        BlockPos rootPos;
        // The root comes from the cached group info, or the neighbour itself if that info is null,
        // or findGroupRoot when no screen entity is present; isMatchingMain must then confirm it
        // or null is returned.
        if (level.m_7702_(neighborPos) instanceof StageLedScreenBlockEntity screen) {
            StageLedScreenBlockEntity.LedScreenGroupInfo groupInfo = screen.getCachedGroupInfo();
            rootPos = groupInfo == null ? neighborPos : groupInfo.rootPos();
        } else {
            rootPos = StageLedScreenBlock.findGroupRoot(level, neighborPos, facing);
        }
        return StageLedScreenBlock.isMatchingMain(level, rootPos, facing) ? rootPos : null;
    }

    private static BlockPos getSmokeMachineConnectedToWire(BlockPos wirePos, BlockPos neighborPos,
            BlockState neighborState, Direction direction) {
        // Connects only when the step direction from wire to machine equals its FACING and the
        // wire sits at the machine's m_121945_ step toward the m_122424_ of FACING.
        if (!(neighborState.m_60734_() instanceof SmokeMachineBlock)) {
            return null;
        }

        Direction facing = neighborState.m_61143_(SmokeMachineBlock.FACING);
        return direction == facing && wirePos.equals(neighborPos.m_121945_(facing.m_122424_()))
                ? neighborPos
                : null;
    }

    private static BlockPos getSparkFountainConnectedToWire(BlockPos wirePos, BlockPos neighborPos,
            BlockState neighborState, Direction direction) {
        // Same connection rule as the smoke machine.
        if (!(neighborState.m_60734_() instanceof SparkFountainBlock)) {
            return null;
        }

        Direction facing = neighborState.m_61143_(SparkFountainBlock.FACING);
        return direction == facing && wirePos.equals(neighborPos.m_121945_(facing.m_122424_()))
                ? neighborPos
                : null;
    }

    private static BlockPos getDjControllerConnectedToWire(Level level, BlockPos wirePos, Direction direction) {
        // direction is the step from wirePos that is being tested.
        return DjControllerBlock.findConnectedMain(level, wirePos, direction);
    }

    /**
     * Orders by m_123342_, then m_123341_, then m_123343_. Example: a position with m_123342_ 5
     * sorts before one with 9 whatever its other values; on a tie of 5 and 5, m_123341_ values 2
     * and -1 put the -1 one first.
     */
    private static int compareBlockPos(BlockPos first, BlockPos second) {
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

    private static synchronized void incrementNetworkRevision() {
        // Wraps from Long.MAX_VALUE to 1, skipping 0 and negatives, so the value changes on every
        // bump and 0 appears only before the first one.
        networkRevision = networkRevision == Long.MAX_VALUE ? 1L : networkRevision + 1L;
    }

    private static void incrementRuntimeTopologyRevision(Level level) {
        synchronized (RUNTIME_TOPOLOGY_REVISIONS) {
            // Same wrap as the global counters; getOrDefault starts an unseen level at 0, so its
            // first bump gives 1.
            long revision = RUNTIME_TOPOLOGY_REVISIONS.getOrDefault(level, 0L);
            RUNTIME_TOPOLOGY_REVISIONS.put(level, revision == Long.MAX_VALUE ? 1L : revision + 1L);
        }
    }

    private static synchronized void incrementStageLightStateRevision() {
        // Shares the class lock with getStageLightStateRevision and the other synchronized
        // revision methods.
        stageLightStateRevision = stageLightStateRevision == Long.MAX_VALUE ? 1L : stageLightStateRevision + 1L;
    }

    /**
     * Raw walk result: mutable sets in discovery order, holding m_7949_ positions except for the
     * pixel light roots.
     */
    private record NetworkTraversal(LinkedHashSet<BlockPos> speakerPositions,
            LinkedHashSet<BlockPos> lightPositions,
            LinkedHashSet<BlockPos> ledScreenRootPositions,
            LinkedHashSet<BlockPos> pixelLightRootPositions,
            LinkedHashSet<BlockPos> trackingSpotlightPositions,
            LinkedHashSet<BlockPos> smokeMachinePositions,
            LinkedHashSet<BlockPos> sparkFountainPositions,
            LinkedHashSet<BlockPos> djControllerPositions,
            LinkedHashSet<BlockPos> floodlightPositions) {
    }

    /**
     * rootPos is the lowest speaker position or the source position; speakers is sorted and
     * unmodifiable, and may be empty.
     */
    public record SpeakerNetworkSnapshot(BlockPos rootPos, List<StageBoxSpeakerBlockEntity> speakers) {
    }

    /**
     * Every list is sorted by compareBlockPos except in the fallback case; LED screen and pixel
     * light entries are root positions.
     */
    public record ConnectedNetworkSnapshot(List<StageBoxSpeakerBlockEntity> speakers,
            List<StageLightBlockEntity> stageLights,
            List<BlockPos> ledScreenRoots,
            List<BlockPos> pixelLightRoots,
            List<TrackingSpotlightBlockEntity> trackingSpotlights,
            List<SmokeMachineBlockEntity> smokeMachines,
            List<SparkFountainBlockEntity> sparkFountains,
            List<DjControllerBlockEntity> djControllers,
            List<StageFloodlightBlockEntity> floodlights) {
    }

    /**
     * Per network: whether lasers and disco balls exist, how many there are, and the control state
     * of the first of each; a missing type carries defaults.
     */
    public record StageLightNetworkSnapshot(
            boolean hasLaser,
            boolean hasDiscoBall,
            int laserCount,
            int discoBallCount,
            StageLightControlState laserState,
            StageLightControlState discoBallState
    ) {
        /**
         * Gives the same values as from on an empty list.
         */
        public static StageLightNetworkSnapshot empty() {
            return new StageLightNetworkSnapshot(
                    false,
                    false,
                    0,
                    0,
                    StageLightControlState.defaults(StageLightType.LASER),
                    StageLightControlState.defaults(StageLightType.DISCO_BALL)
            );
        }

        public static StageLightNetworkSnapshot from(List<StageLightBlockEntity> lights) {
            int laserCount = 0;
            int discoBallCount = 0;
            StageLightControlState laserState = StageLightControlState.defaults(StageLightType.LASER);
            StageLightControlState discoBallState = StageLightControlState.defaults(StageLightType.DISCO_BALL);

            // Only the first light of each type sets its state; later ones only count, and other
            // types are ignored. Example: [disco, laser1, laser2] gives laserCount 2,
            // discoBallCount 1 and laserState from laser1.
            for (StageLightBlockEntity light : lights) {
                if (light.getLightType() == StageLightType.LASER) {
                    laserCount++;
                    if (laserCount == 1) {
                        laserState = StageLightControlState.from(light);
                    }
                } else if (light.getLightType() == StageLightType.DISCO_BALL) {
                    discoBallCount++;
                    if (discoBallCount == 1) {
                        discoBallState = StageLightControlState.from(light);
                    }
                }
            }

            return new StageLightNetworkSnapshot(
                    laserCount > 0,
                    discoBallCount > 0,
                    laserCount,
                    discoBallCount,
                    laserState,
                    discoBallState
            );
        }
    }

    public record StageLightControlState(
            boolean active,
            boolean syncWithSpeaker,
            int speedPercent,
            int colorRgb,
            int effectMode,
            int brightnessPercent,
            int beamSizePercent,
            int beamRangeBlocks,
            boolean discoWideSpread
    ) {
        /**
         * Copies one light's control settings from its getters at the moment of the call.
         */
        public static StageLightControlState from(StageLightBlockEntity light) {
            return new StageLightControlState(
                    light.isManualActive(),
                    light.isSyncWithSpeaker(),
                    light.getSpeedPercent(),
                    light.getColorRgb(),
                    light.getEffectMode(),
                    light.getBrightnessPercent(),
                    light.getBeamSizePercent(),
                    light.getBeamRangeBlocks(),
                    light.isDiscoWideSpread()
            );
        }

        /**
         * Only the colour depends on type: DISCO_BALL gets the disco default and any other type
         * the laser default; effect mode is 0 and both flags are false.
         */
        public static StageLightControlState defaults(StageLightType type) {
            return new StageLightControlState(
                    false,
                    false,
                    StageLightBlockEntity.DEFAULT_SPEED,
                    type == StageLightType.DISCO_BALL ? StageLightBlockEntity.DEFAULT_DISCO_COLOR : StageLightBlockEntity.DEFAULT_LASER_COLOR,
                    0,
                    StageLightBlockEntity.DEFAULT_BRIGHTNESS,
                    StageLightBlockEntity.DEFAULT_BEAM_SIZE,
                    StageLightBlockEntity.DEFAULT_BEAM_RANGE_BLOCKS,
                    false
            );
        }
    }
}
