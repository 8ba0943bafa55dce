/*
 * Holds a smoke machine's settings and the position of the speaker that controls it, saves them
 * under named tag keys, and sends them out through syncState whenever they change. On load into a
 * non-null level whose f_46443_ flag is false, each machine joins a weak, synchronized registry.
 * handleNetworkChanged scans that registry after wiring changes, so synced machines follow their
 * speaker or are switched off. Apart from tag loading, settings change only through applySettings,
 * refreshSpeakerConnection, applySpeakerSync and turnOffAfterLinkLost, and each of these mirrors
 * the active flag onto the block's ACTIVE property. A separate group of client fields paces
 * particle emission and detects stalls, and none of them is written to the tag.
 */
package com.example.stagebox.block.entity;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.SmokeMachineBlock;
import com.example.stagebox.smoke.SmokeMachineSettings;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** Smoke Machine state with server-authoritative settings and client-only particle animation. */
public class SmokeMachineBlockEntity extends BlockEntity {
    /**
     * Replaceable hook that does the per-tick client work; the default does nothing, so clientTick
     * has no visible effect until setClientTicker installs one.
     */
    private static ClientTicker clientTicker = (level, pos, state, machine) -> {
    };
    /**
     * Registry of machines added in onLoad; weak keys let entities that are no longer referenced
     * drop out, and every iteration must hold the set's own lock, as collectLoadedMachines does.
     */
    private static final Set<SmokeMachineBlockEntity> LOADED_MACHINES = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<>()));

    private SmokeMachineSettings settings = SmokeMachineSettings.defaults();
    /**
     * Stored only in its m_7949_ form by the linking methods; it stays null until one of them, or
     * a tag carrying SyncControllerPos, sets it, and while it is null handleNetworkChanged neither
     * syncs this machine nor turns it off.
     */
    @Nullable
    private BlockPos syncControllerPos;
    /**
     * Fractional particle count carried between client ticks; accumulateClientEmission keeps it
     * below perTickLimit + 0.999.
     */
    private double clientEmissionAccumulator;
    /**
     * Long.MIN_VALUE means no watch is running; the first hasClientEmissionStalled call after a
     * reset starts the watch at that call's tick.
     */
    private long clientEmissionWatchStartTick = Long.MIN_VALUE;
    /**
     * Long.MIN_VALUE until recordClientEmission runs; after that, stall checks measure from this
     * tick instead of from the watch start.
     */
    private long clientLastSuccessfulEmissionTick = Long.MIN_VALUE;

    public SmokeMachineBlockEntity(BlockPos pos, BlockState state) {
        super(StageBox.SMOKE_MACHINE_BLOCK_ENTITY.get(), pos, state);
        // The machine starts active only when both checks on ACTIVE pass; otherwise it starts with
        // active false.
        boolean active = state.m_61138_(SmokeMachineBlock.ACTIVE)
                && state.m_61143_(SmokeMachineBlock.ACTIVE);
        this.settings = SmokeMachineSettings.defaults().withActive(active);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Registration and the wire-network notice happen only with an attached level whose
        // f_46443_ flag is false, so the registry never holds entities from other levels.
        if (this.f_58857_ != null && !this.f_58857_.f_46443_) {
            LOADED_MACHINES.add(this);
            StageBoxSpeakerWireNetwork.markNetworkLoaded(this.f_58857_, this.f_58858_);
        }
    }

    @Override
    public void m_7651_() {
        // Leaving the registry keeps later network scans from touching this machine, and the
        // client reset means no carried fraction or stall watch outlives removal.
        LOADED_MACHINES.remove(this);
        resetClientEmissionState();
        super.m_7651_();
    }

    public static void clientTick(Level level, BlockPos pos, BlockState state,
                                  SmokeMachineBlockEntity machine) {
        if (level.f_46443_) {
            clientTicker.tick(level, pos, state, machine);
        }
    }

    public static void setClientTicker(ClientTicker ticker) {
        // Rejects null, so clientTick can call the hook without checking it.
        clientTicker = Objects.requireNonNull(ticker);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Each setting has its own key, and m_142466_ reads the same keys back, so a key renamed
        // here must also be renamed there.
        tag.m_128379_("Active", settings.active());
        tag.m_128379_("SyncWithSpeaker", settings.syncWithSpeaker());
        tag.m_128405_("SmokeMode", settings.mode());
        tag.m_128405_("DensityPercent", settings.densityPercent());
        tag.m_128405_("OutputSpeedPercent", settings.outputSpeedPercent());
        tag.m_128405_("SpreadPercent", settings.spreadPercent());
        tag.m_128405_("RisePercent", settings.risePercent());
        tag.m_128405_("LifetimeTicks", settings.lifetimeTicks());
        tag.m_128405_("FrequencyPercent", settings.frequencyPercent());
        // The key is omitted when no controller is linked, and loading treats a missing key as
        // null.
        if (this.syncControllerPos != null) {
            tag.m_128356_("SyncControllerPos", this.syncControllerPos.m_121878_());
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        SmokeMachineSettings defaults = SmokeMachineSettings.defaults();
        // Missing boolean keys read as false and missing numeric keys fall back to the defaults
        // record, so a tag lacking some settings still loads.
        this.settings = new SmokeMachineSettings(
                tag.m_128441_("Active") && tag.m_128471_("Active"),
                tag.m_128441_("SyncWithSpeaker") && tag.m_128471_("SyncWithSpeaker"),
                tag.m_128441_("SmokeMode") ? tag.m_128451_("SmokeMode") : defaults.mode(),
                tag.m_128441_("DensityPercent") ? tag.m_128451_("DensityPercent")
                        : defaults.densityPercent(),
                tag.m_128441_("OutputSpeedPercent") ? tag.m_128451_("OutputSpeedPercent")
                        : defaults.outputSpeedPercent(),
                tag.m_128441_("SpreadPercent") ? tag.m_128451_("SpreadPercent") : defaults.spreadPercent(),
                tag.m_128441_("RisePercent") ? tag.m_128451_("RisePercent") : defaults.risePercent(),
                tag.m_128441_("LifetimeTicks") ? tag.m_128451_("LifetimeTicks") : defaults.lifetimeTicks(),
                tag.m_128441_("FrequencyPercent") ? tag.m_128451_("FrequencyPercent")
                        : defaults.frequencyPercent());
        // This field is always overwritten, so loading a tag without the key clears any earlier
        // link.
        this.syncControllerPos = tag.m_128441_("SyncControllerPos")
                ? BlockPos.m_122022_(tag.m_128454_("SyncControllerPos"))
                : null;
    }

    /**
     * Returns the tag from m_187482_; on receipt, handleUpdateTag passes it straight into
     * m_142466_.
     */
    public CompoundTag m_5995_() {
        return this.m_187482_();
    }

    public void handleUpdateTag(CompoundTag tag) {
        // An update tag goes through the same full load as saved data, replacing both the settings
        // and the controller.
        m_142466_(tag);
    }

    @Nullable
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet) {
        CompoundTag tag = packet.m_131708_();
        // A packet that carries no tag leaves the current state unchanged.
        if (tag != null) {
            handleUpdateTag(tag);
        }
    }

    public SmokeMachineSettings getSettings() {
        return this.settings;
    }

    @Nullable
    public BlockPos getSyncControllerPos() {
        return this.syncControllerPos;
    }

    /**
     * Converts a fractional per-tick amount into whole particle counts: the sum is capped at
     * perTickLimit + 0.999, at most perTickLimit is returned, and the remainder carries over.
     * Example: limit 4, carry 0.3, amount 2.5 gives 2.8, returns 2 and keeps 0.8; amount 10
     * instead caps at 4.999, returns 4 and keeps about 0.999. A non-positive amount or limit
     * returns 0 and leaves the carry untouched.
     */
    public int accumulateClientEmission(double amount, int perTickLimit) {
        if (amount <= 0.0D || perTickLimit <= 0) {
            return 0;
        }
        this.clientEmissionAccumulator = Math.min(
                this.clientEmissionAccumulator + amount,
                perTickLimit + 0.999D);
        int count = Math.min(perTickLimit, (int) this.clientEmissionAccumulator);
        this.clientEmissionAccumulator -= count;
        return count;
    }

    public double getClientEmissionAccumulator() {
        return this.clientEmissionAccumulator;
    }

    public void recordClientEmission(long gameTime) {
        this.clientLastSuccessfulEmissionTick = gameTime;
        this.clientEmissionWatchStartTick = gameTime;
    }

    /**
     * Returns true once thresholdTicks have passed since the last recorded emission, or since the
     * watch began if none was recorded; the first call after a reset only starts the watch and
     * returns false. Example: watch starts at 100 with no emission and threshold 40: tick 139
     * gives false, tick 140 gives true.
     */
    public boolean hasClientEmissionStalled(long gameTime, long thresholdTicks) {
        if (this.clientEmissionWatchStartTick == Long.MIN_VALUE) {
            this.clientEmissionWatchStartTick = gameTime;
            return false;
        }
        long lastReference = this.clientLastSuccessfulEmissionTick == Long.MIN_VALUE
                ? this.clientEmissionWatchStartTick
                : this.clientLastSuccessfulEmissionTick;
        return gameTime - lastReference >= thresholdTicks;
    }

    /**
     * After this reset, the next hasClientEmissionStalled call starts the watch afresh from that
     * call's tick.
     */
    public void resetClientEmissionWatch() {
        this.clientEmissionWatchStartTick = Long.MIN_VALUE;
        this.clientLastSuccessfulEmissionTick = Long.MIN_VALUE;
    }

    /**
     * Clears the carried fraction as well as the stall watch; m_7651_ calls it on removal.
     */
    public void resetClientEmissionState() {
        this.clientEmissionAccumulator = 0.0D;
        resetClientEmissionWatch();
    }

    /**
     * Stores the requested settings and the controller in one step. In sync mode the requested
     * active flag is replaced by speakerActive, so the speaker decides on or off. The block
     * property is reconciled on every call, but syncState runs only when the settings record or
     * the controller actually differs.
     */
    public void applySettings(SmokeMachineSettings requested, BlockPos controllerPos, boolean speakerActive) {
        SmokeMachineSettings applied = requested.syncWithSpeaker()
                ? requested.withActive(speakerActive)
                : requested;
        // The stored controller is always the m_7949_ form of the argument, the same form
        // handleNetworkChanged uses for its lookups.
        BlockPos normalizedController = controllerPos.m_7949_();
        boolean changed = !this.settings.equals(applied)
                || !normalizedController.equals(this.syncControllerPos);
        this.settings = applied;
        this.syncControllerPos = normalizedController;
        updateActiveBlockState(applied.active());
        if (changed) {
            syncState();
        }
    }

    /**
     * Records the controller unconditionally and, in sync mode, copies speakerActive into the
     * active flag. Unlike applySpeakerSync, it does not require a match with the stored
     * controller, so it can relink the machine to a different speaker.
     */
    public void refreshSpeakerConnection(BlockPos controllerPos, boolean speakerActive) {
        BlockPos normalizedController = controllerPos.m_7949_();
        boolean changed = !normalizedController.equals(this.syncControllerPos);
        this.syncControllerPos = normalizedController;
        if (this.settings.syncWithSpeaker() && this.settings.active() != speakerActive) {
            this.settings = this.settings.withActive(speakerActive);
            updateActiveBlockState(speakerActive);
            changed = true;
        }
        if (changed) {
            syncState();
        }
    }

    /**
     * Acts only when sync is on, a controller is stored, controllerPos equals it and the active
     * flag would actually change; otherwise nothing is written or sent, so repeated scans with an
     * unchanged speaker cost nothing.
     */
    public void applySpeakerSync(BlockPos controllerPos, boolean speakerActive) {
        if (!this.settings.syncWithSpeaker() || this.syncControllerPos == null
                || !this.syncControllerPos.equals(controllerPos)
                || this.settings.active() == speakerActive) {
            return;
        }
        this.settings = this.settings.withActive(speakerActive);
        updateActiveBlockState(speakerActive);
        syncState();
    }

    /**
     * Switches off a speaker-following machine whose speaker can no longer be reached; machines
     * not in sync mode, or already off, are left alone, and syncControllerPos is kept.
     */
    public void turnOffAfterLinkLost() {
        if (!this.settings.syncWithSpeaker() || !this.settings.active()) {
            return;
        }
        this.settings = this.settings.withActive(false);
        updateActiveBlockState(false);
        syncState();
    }

    /**
     * Writes ACTIVE only with an attached level whose f_46443_ flag is false, and only when the
     * state has ACTIVE with a different value, so unchanged calls cause no block write.
     */
    private void updateActiveBlockState(boolean active) {
        if (this.f_58857_ == null || this.f_58857_.f_46443_) {
            return;
        }
        BlockState state = m_58900_();
        if (state.m_61138_(SmokeMachineBlock.ACTIVE)
                && state.m_61143_(SmokeMachineBlock.ACTIVE) != active) {
            this.f_58857_.m_7731_(this.f_58858_,
                    state.m_61124_(SmokeMachineBlock.ACTIVE, active), 3);
        }
    }

    /**
     * Every settings or controller change in this class ends here; m_6596_ runs even without a
     * level, and m_7260_ receives the same state as both old and new.
     */
    private void syncState() {
        m_6596_();
        if (this.f_58857_ != null) {
            this.f_58857_.m_7260_(this.f_58858_, m_58900_(), m_58900_(), 3);
        }
    }

    /**
     * Returns a fresh list, so callers can iterate it and change machines without holding the
     * registry lock.
     */
    public static List<SmokeMachineBlockEntity> getLoadedMachines(@Nullable Level level) {
        List<SmokeMachineBlockEntity> machines = new ArrayList<>();
        collectLoadedMachines(level, machines);
        return machines;
    }

    /**
     * Appends machines whose level is exactly this object and that fail the m_58901_ check.
     * Iteration holds the set's lock because a synchronized set does not lock its iterators.
     */
    public static void collectLoadedMachines(@Nullable Level level,
                                             List<SmokeMachineBlockEntity> destination) {
        synchronized (LOADED_MACHINES) {
            for (SmokeMachineBlockEntity machine : LOADED_MACHINES) {
                if (machine != null && !machine.m_58901_()
                        && machine.m_58904_() == level) {
                    destination.add(machine);
                }
            }
        }
    }

    /**
     * Re-evaluates speaker-synced machines in a server level after the wiring changes. Each synced
     * machine with a stored controller starts in pending, keyed by its m_7949_ position. Each
     * speaker network is walked once; a pending machine found on a network that also holds its
     * controller follows that speaker and leaves pending. Any machine still pending at the end has
     * lost its link and is turned off.
     */
    public static void handleNetworkChanged(Level level) {
        if (level == null || level.f_46443_) {
            return;
        }
        Map<BlockPos, SmokeMachineBlockEntity> pending = new HashMap<>();
        for (SmokeMachineBlockEntity machine : getLoadedMachines(level)) {
            if (machine.settings.syncWithSpeaker() && machine.syncControllerPos != null) {
                pending.put(machine.m_58899_().m_7949_(), machine);
            }
        }
        if (pending.isEmpty()) {
            return;
        }
        Set<BlockPos> processedSpeakers = new HashSet<>();
        for (StageBoxSpeakerBlockEntity speaker : StageBoxSpeakerBlockEntity.getLoadedSpeakers(level)) {
            // A speaker already seen as part of an earlier network is skipped, so
            // findConnectedNetwork runs once per network.
            if (!processedSpeakers.add(speaker.m_58899_().m_7949_())) {
                continue;
            }
            StageBoxSpeakerWireNetwork.ConnectedNetworkSnapshot network =
                    StageBoxSpeakerWireNetwork.findConnectedNetwork(speaker);
            Map<BlockPos, StageBoxSpeakerBlockEntity> networkSpeakers = new HashMap<>();
            for (StageBoxSpeakerBlockEntity connectedSpeaker : network.speakers()) {
                processedSpeakers.add(connectedSpeaker.m_58899_().m_7949_());
                networkSpeakers.put(connectedSpeaker.m_58899_().m_7949_(), connectedSpeaker);
            }
            for (SmokeMachineBlockEntity connected : network.smokeMachines()) {
                // Machines on this network that are not synced, or were already resolved, are
                // absent from pending and are skipped.
                SmokeMachineBlockEntity pendingMachine = pending.get(connected.m_58899_());
                if (pendingMachine == null) {
                    continue;
                }
                // The controller must be a speaker on this same network; otherwise the machine
                // stays pending and is turned off at the end unless another network resolves it.
                StageBoxSpeakerBlockEntity controller =
                        networkSpeakers.get(pendingMachine.syncControllerPos);
                if (controller != null) {
                    pendingMachine.applySpeakerSync(controller.m_58899_(), controller.isActive());
                    pending.remove(connected.m_58899_());
                }
            }
        }
        // Covers machines whose controller was not found on any network reached from a loaded
        // speaker, including every synced machine when no speaker is loaded.
        for (SmokeMachineBlockEntity disconnected : pending.values()) {
            disconnected.turnOffAfterLinkLost();
        }
    }

    /**
     * Hook type installed through setClientTicker; it receives the same arguments that clientTick
     * was given.
     */
    @FunctionalInterface
    public interface ClientTicker {
        void tick(Level level, BlockPos pos, BlockState state, SmokeMachineBlockEntity machine);
    }
}
