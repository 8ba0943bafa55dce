/*
 * Keeps a spark fountain's settings and the position of its controlling speaker, saves them under
 * named tag keys, and republishes them whenever they change. On load into a level whose f_46443_
 * flag is false, each fountain enters a weak, synchronized registry. handleNetworkChanged scans
 * that registry after wiring changes to make fountains follow their speaker, or to switch them off
 * when the speaker is unreachable. Each linking method copies the active flag onto the block's
 * ACTIVE property. Client particle pacing uses a single accumulator, which is kept out of the
 * saved tag.
 */
package com.example.stagebox.block.entity;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.SparkFountainBlock;
import com.example.stagebox.spark.SparkFountainSettings;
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

public final class SparkFountainBlockEntity extends BlockEntity {
    /**
     * No-op by default; setClientTicker must install the real hook before clientTick shows
     * anything.
     */
    private static ClientTicker clientTicker = (level, pos, state, fountain) -> {
    };
    /**
     * Only fountains loaded into levels whose f_46443_ flag is false are added here. Weak keys let
     * unreferenced entities drop out, and iteration must lock the set, as getLoadedFountains does.
     */
    private static final Set<SparkFountainBlockEntity> LOADED_FOUNTAINS = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<>()));

    private SparkFountainSettings settings = SparkFountainSettings.defaults();
    /**
     * Null until linked; fountains without a controller never enter handleNetworkChanged's pending
     * map, so that scan neither syncs them nor switches them off.
     */
    @Nullable
    private BlockPos syncControllerPos;
    /**
     * Leftover fraction of a particle between client ticks, capped by accumulateClientEmission
     * below perTickLimit + 0.999.
     */
    private double clientEmissionAccumulator;

    public SparkFountainBlockEntity(BlockPos pos, BlockState state) {
        super(StageBox.SPARK_FOUNTAIN_BLOCK_ENTITY.get(), pos, state);
        // The initial active flag comes from the block state, and it is false unless both checks
        // on ACTIVE pass.
        boolean active = state.m_61138_(SparkFountainBlock.ACTIVE)
                && state.m_61143_(SparkFountainBlock.ACTIVE);
        this.settings = SparkFountainSettings.defaults().withActive(active);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Only a level with f_46443_ false registers the fountain and tells the wire network that
        // a member has loaded.
        if (this.f_58857_ != null && !this.f_58857_.f_46443_) {
            LOADED_FOUNTAINS.add(this);
            StageBoxSpeakerWireNetwork.markNetworkLoaded(this.f_58857_, this.f_58858_);
        }
    }

    @Override
    public void m_7651_() {
        // Removal takes the fountain out of the registry first and clears the carried particle
        // fraction.
        LOADED_FOUNTAINS.remove(this);
        this.clientEmissionAccumulator = 0.0D;
        super.m_7651_();
    }

    public static void clientTick(Level level, BlockPos pos, BlockState state,
                                  SparkFountainBlockEntity fountain) {
        // The hook runs only in levels whose f_46443_ flag is set.
        if (level.f_46443_) {
            clientTicker.tick(level, pos, state, fountain);
        }
    }

    public static void setClientTicker(ClientTicker ticker) {
        clientTicker = Objects.requireNonNull(ticker);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128379_("Active", this.settings.active());
        tag.m_128379_("SyncWithSpeaker", this.settings.syncWithSpeaker());
        // These keys must match the ones m_142466_ reads; the height is stored under Height even
        // though its accessor is heightBlocks.
        tag.m_128405_("SparkMode", this.settings.mode());
        tag.m_128405_("Height", this.settings.heightBlocks());
        tag.m_128405_("WidthPercent", this.settings.widthPercent());
        tag.m_128405_("IntensityPercent", this.settings.intensityPercent());
        tag.m_128405_("DensityPercent", this.settings.densityPercent());
        tag.m_128405_("DurationTicks", this.settings.durationTicks());
        tag.m_128405_("FrequencyPercent", this.settings.frequencyPercent());
        tag.m_128405_("SparklePercent", this.settings.sparklePercent());
        tag.m_128405_("Color", this.settings.color());
        // A missing key means no controller.
        if (this.syncControllerPos != null) {
            tag.m_128356_("SyncControllerPos", this.syncControllerPos.m_121878_());
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        SparkFountainSettings defaults = SparkFountainSettings.defaults();
        // Booleans default to false when missing, and numbers fall back to the defaults record, so
        // a partial tag still loads.
        this.settings = new SparkFountainSettings(
                tag.m_128441_("Active") && tag.m_128471_("Active"),
                tag.m_128441_("SyncWithSpeaker") && tag.m_128471_("SyncWithSpeaker"),
                tag.m_128441_("SparkMode") ? tag.m_128451_("SparkMode") : defaults.mode(),
                tag.m_128441_("Height") ? tag.m_128451_("Height") : defaults.heightBlocks(),
                tag.m_128441_("WidthPercent") ? tag.m_128451_("WidthPercent") : defaults.widthPercent(),
                tag.m_128441_("IntensityPercent") ? tag.m_128451_("IntensityPercent") : defaults.intensityPercent(),
                tag.m_128441_("DensityPercent") ? tag.m_128451_("DensityPercent") : defaults.densityPercent(),
                tag.m_128441_("DurationTicks") ? tag.m_128451_("DurationTicks") : defaults.durationTicks(),
                tag.m_128441_("FrequencyPercent") ? tag.m_128451_("FrequencyPercent") : defaults.frequencyPercent(),
                tag.m_128441_("SparklePercent") ? tag.m_128451_("SparklePercent") : defaults.sparklePercent(),
                tag.m_128441_("Color") ? tag.m_128451_("Color") : defaults.color());
        // Always overwritten, so loading a tag without the key clears any existing link.
        this.syncControllerPos = tag.m_128441_("SyncControllerPos")
                ? BlockPos.m_122022_(tag.m_128454_("SyncControllerPos"))
                : null;
    }

    /**
     * The update tag is whatever m_187482_ returns; on receipt, handleUpdateTag applies it through
     * the normal load.
     */
    public CompoundTag m_5995_() {
        return this.m_187482_();
    }

    public void handleUpdateTag(CompoundTag tag) {
        m_142466_(tag);
    }

    @Nullable
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet) {
        CompoundTag tag = packet.m_131708_();
        // Ignores packets that carry no tag.
        if (tag != null) {
            handleUpdateTag(tag);
        }
    }

    public SparkFountainSettings getSettings() {
        return this.settings;
    }

    @Nullable
    public BlockPos getSyncControllerPos() {
        return this.syncControllerPos;
    }

    /**
     * Adds amount to the carried fraction, caps the total at perTickLimit + 0.999, returns the
     * whole part up to perTickLimit and keeps the rest. Example: limit 3, carry 0.6, amount 1.7
     * gives 2.3, returns 2 and keeps about 0.3. A zero or negative amount or limit returns 0
     * without touching the carry.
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

    /**
     * Drops any carried fraction, so the next accumulateClientEmission call starts from zero.
     */
    public void resetClientEmission() {
        this.clientEmissionAccumulator = 0.0D;
    }

    /**
     * Replaces the settings and the controller in one step, and in sync mode overrides the
     * requested active flag with speakerActive. ACTIVE is reconciled on every call, while
     * syncState runs only when the settings record, compared through its equals, or the controller
     * position has changed.
     */
    public void applySettings(SparkFountainSettings requested, BlockPos controllerPos,
                              boolean speakerActive) {
        SparkFountainSettings applied = requested.syncWithSpeaker()
                ? requested.withActive(speakerActive)
                : requested;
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
     * Relinks to controllerPos whatever was stored before and, in sync mode, pulls the active flag
     * to speakerActive; it sends an update if either the controller or the flag changed.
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
     * Ignores the call unless sync is on and controllerPos equals the stored controller. It also
     * returns early when the active flag already matches, so repeated network scans send nothing
     * while the speaker's state is unchanged.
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
     * Switches off only fountains that are in sync mode and currently on. The stored controller is
     * kept, so a later refreshSpeakerConnection or applySpeakerSync can turn the fountain back on.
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
     * Changes ACTIVE only on a level with f_46443_ false, and only when the state has ACTIVE with
     * a different value, so an unchanged flag causes no block write.
     */
    private void updateActiveBlockState(boolean active) {
        if (this.f_58857_ == null || this.f_58857_.f_46443_) {
            return;
        }
        BlockState state = m_58900_();
        if (state.m_61138_(SparkFountainBlock.ACTIVE)
                && state.m_61143_(SparkFountainBlock.ACTIVE) != active) {
            this.f_58857_.m_7731_(this.f_58858_,
                    state.m_61124_(SparkFountainBlock.ACTIVE, active), 3);
        }
    }

    /**
     * Shared send path: m_6596_ always runs, then m_7260_ runs with identical old and new state
     * when a level is attached.
     */
    private void syncState() {
        m_6596_();
        if (this.f_58857_ != null) {
            this.f_58857_.m_7260_(this.f_58858_, m_58900_(), m_58900_(), 3);
        }
    }

    /**
     * Builds a new list of registered fountains whose level is exactly this object and that fail
     * the m_58901_ check. The list is built while holding the registry lock, so callers can use
     * the copy freely afterwards.
     */
    public static List<SparkFountainBlockEntity> getLoadedFountains(@Nullable Level level) {
        List<SparkFountainBlockEntity> fountains = new ArrayList<>();
        synchronized (LOADED_FOUNTAINS) {
            for (SparkFountainBlockEntity fountain : LOADED_FOUNTAINS) {
                if (fountain != null && !fountain.m_58901_()
                        && fountain.m_58904_() == level) {
                    fountains.add(fountain);
                }
            }
        }
        return fountains;
    }

    /**
     * Does nothing for a null level, a level with f_46443_ set, or when no fountain is both synced
     * and linked. Otherwise it walks each loaded speaker's connected network once and applies the
     * controlling speaker's state to each synced fountain found on the network that holds its
     * controller. Every synced fountain left unresolved is turned off.
     */
    public static void handleNetworkChanged(Level level) {
        if (level == null || level.f_46443_) {
            return;
        }
        Map<BlockPos, SparkFountainBlockEntity> pending = new HashMap<>();
        for (SparkFountainBlockEntity fountain : getLoadedFountains(level)) {
            if (fountain.settings.syncWithSpeaker() && fountain.syncControllerPos != null) {
                pending.put(fountain.m_58899_().m_7949_(), fountain);
            }
        }
        if (pending.isEmpty()) {
            return;
        }
        Set<net.minecraft.core.BlockPos> processedSpeakers = new HashSet<>();
        for (StageBoxSpeakerBlockEntity speaker : StageBoxSpeakerBlockEntity.getLoadedSpeakers(level)) {
            // A speaker already covered by an earlier network is skipped, so findConnectedNetwork
            // runs once per network.
            if (!processedSpeakers.add(speaker.m_58899_().m_7949_())) {
                continue;
            }
            StageBoxSpeakerWireNetwork.ConnectedNetworkSnapshot network =
                    StageBoxSpeakerWireNetwork.findConnectedNetwork(speaker);
            Map<net.minecraft.core.BlockPos, StageBoxSpeakerBlockEntity> networkSpeakers = new HashMap<>();
            for (StageBoxSpeakerBlockEntity connectedSpeaker : network.speakers()) {
                // Each speaker on the network is marked processed and indexed by its m_7949_
                // position, the same form used for stored controllers.
                processedSpeakers.add(connectedSpeaker.m_58899_().m_7949_());
                networkSpeakers.put(connectedSpeaker.m_58899_().m_7949_(), connectedSpeaker);
            }
            for (SparkFountainBlockEntity connected : network.sparkFountains()) {
                SparkFountainBlockEntity pendingFountain = pending.get(connected.m_58899_());
                if (pendingFountain == null) {
                    continue;
                }
                StageBoxSpeakerBlockEntity controller =
                        networkSpeakers.get(pendingFountain.syncControllerPos);
                if (controller != null) {
                    pendingFountain.applySpeakerSync(controller.m_58899_(), controller.isActive());
                    pending.remove(connected.m_58899_());
                }
            }
        }
        // Fountains still pending found no reachable controller on any scanned network, so they
        // are switched off.
        for (SparkFountainBlockEntity disconnected : pending.values()) {
            disconnected.turnOffAfterLinkLost();
        }
    }

    /**
     * Client hook type installed through setClientTicker.
     */
    @FunctionalInterface
    public interface ClientTicker {
        void tick(Level level, BlockPos pos, BlockState state, SparkFountainBlockEntity fountain);
    }
}
