/*
 * Holds, saves and loads the settings of one stage light, and applies changes sent from a
 * controller. These settings are power, speaker sync, speed, brightness, beam size and range,
 * colour, effect mode and disco spread. Each setter clamps its input, records the controller
 * position, and calls syncState only when a value really changes; syncState marks the entity,
 * notifies StageBoxSpeakerWireNetwork and issues the m_7260_ call. The effective active flag comes
 * from manualActive, or from speaker playback while syncWithSpeaker is set, and on the server it
 * is copied into the block's ACTIVE property. A static weak registry of loaded lights lets
 * handleNetworkChanged re-link synced lights across whole wire networks.
 */
package com.example.stagebox.block.entity;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.StageLightBlock;
import com.example.stagebox.light.StageLightType;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public class StageLightBlockEntity extends BlockEntity {
    /**
     * Speed is a percentage bounded by clampSpeed to 1..300, so a speed of zero can never be
     * stored.
     */
    public static final int MIN_SPEED = 1;
    public static final int MAX_SPEED = 300;
    public static final int DEFAULT_SPEED = 50;

    public static final int DEFAULT_BRIGHTNESS = 100;
    public static final int DEFAULT_BEAM_SIZE = 65;
    public static final int MIN_BEAM_RANGE_BLOCKS = 32;
    public static final int DEFAULT_BEAM_RANGE_BLOCKS = 128;
    public static final int MAX_BEAM_RANGE_BLOCKS = 256;

    /**
     * Used as the colour when nothing is saved, chosen by light type in getDefaultColor; disco
     * balls get DEFAULT_DISCO_COLOR and every other type gets this one.
     */
    public static final int DEFAULT_LASER_COLOR = 0x32F6FF;
    public static final int DEFAULT_DISCO_COLOR = 0xFFFFFF;
    /**
     * Marker values, not RGB. clampColor passes them through unchanged, while any other colour is
     * masked to 24 bits, so a plain colour can never equal either marker.
     */
    public static final int RAINBOW_COLOR = 0x1000000;
    public static final int CYCLE_COLOR = 0x1000001;
    /**
     * Valid effect modes are 0 to EFFECT_MODE_COUNT - 1, so 0, 1 or 2.
     */
    public static final int EFFECT_MODE_COUNT = 3;

    /**
     * Weak keys let a light that is never removed still be garbage collected. The synchronized
     * wrapper guards single calls, but iteration must hold the set's own lock, as getLoadedLights
     * does.
     */
    private static final Set<StageLightBlockEntity> LOADED_LIGHTS =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    /**
     * Effective on/off state, mirrored into the block's ACTIVE property. It equals speaker
     * playback while syncWithSpeaker is true and manualActive otherwise.
     */
    private boolean active;
    /**
     * The player's own on/off choice. It is kept while speaker sync is on, so turning sync off
     * restores it.
     */
    private boolean manualActive;
    private boolean syncWithSpeaker;

    private int speedPercent = DEFAULT_SPEED;
    private int brightnessPercent = DEFAULT_BRIGHTNESS;
    private int beamSizePercent = DEFAULT_BEAM_SIZE;
    private int beamRangeBlocks = DEFAULT_BEAM_RANGE_BLOCKS;
    private int colorRgb;
    private int effectMode;
    private boolean discoWideSpread;
    private boolean individuallyControlled;
    /**
     * Position of the last controller that touched this light. Every setter overwrites it, and
     * handleNetworkChanged only considers synced lights where it is non-null.
     */
    @Nullable
    private BlockPos syncControllerPos;

    public StageLightBlockEntity(BlockPos pos, BlockState state) {
        super(StageBox.STAGE_LIGHT_BLOCK_ENTITY.get(), pos, state);
        // Both m_61138_ and m_61143_ must hold for ACTIVE, otherwise the light starts inactive;
        // manualActive then copies this starting value.
        this.active = state.m_61138_(StageLightBlock.ACTIVE) && state.m_61143_(StageLightBlock.ACTIVE);
        this.manualActive = this.active;
        this.colorRgb = getDefaultColor(getLightTypeFromState(state));
    }

    @Override
    public AABB getRenderBoundingBox() {
        return new AABB(this.f_58858_).m_82400_(384.0);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Registers the light so getLoadedLights and handleNetworkChanged can find it. The wire
        // network is only told when the level's f_46443_ flag is false.
        LOADED_LIGHTS.add(this);
        if (this.f_58857_ != null && !this.f_58857_.f_46443_) {
            StageBoxSpeakerWireNetwork.markNetworkLoaded(this.f_58857_, this.f_58858_);
        }
    }

    @Override
    public void m_7651_() {
        // Leaves the registry before the parent override runs, so later scans no longer see this
        // light.
        LOADED_LIGHTS.remove(this);
        super.m_7651_();
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128379_("Active", this.active);
        tag.m_128379_("ManualActive", this.manualActive);
        tag.m_128379_("SyncWithSpeaker", this.syncWithSpeaker);
        tag.m_128405_("SpeedPercent", this.speedPercent);
        tag.m_128405_("BrightnessPercent", this.brightnessPercent);
        tag.m_128405_("BeamSizePercent", this.beamSizePercent);
        tag.m_128405_("BeamRangeBlocks", this.beamRangeBlocks);
        tag.m_128405_("ColorRgb", this.colorRgb);
        tag.m_128405_("EffectMode", this.effectMode);
        tag.m_128379_("DiscoWideSpread", this.discoWideSpread);
        tag.m_128379_("IndividuallyControlled", this.individuallyControlled);
        // The key is written only when a controller is known; loading treats a missing key as
        // null.
        if (this.syncControllerPos != null) {
            tag.m_128356_("SyncControllerPos", this.syncControllerPos.m_121878_());
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.active = tag.m_128471_("Active");
        // Older data without ManualActive falls back to the saved Active value, so the manual
        // choice matches what was shown.
        this.manualActive = tag.m_128441_("ManualActive") ? tag.m_128471_("ManualActive") : this.active;
        this.syncWithSpeaker = tag.m_128471_("SyncWithSpeaker");
        // Saved numbers go through the same clamp helpers as the setters, so edited or
        // out-of-range data is pulled back into range. A missing key gives the default.
        this.speedPercent = tag.m_128441_("SpeedPercent") ? clampSpeed(tag.m_128451_("SpeedPercent")) : DEFAULT_SPEED;
        this.brightnessPercent = tag.m_128441_("BrightnessPercent") ? clampBrightness(tag.m_128451_("BrightnessPercent")) : DEFAULT_BRIGHTNESS;
        this.beamSizePercent = tag.m_128441_("BeamSizePercent") ? clampBeamSize(tag.m_128451_("BeamSizePercent")) : DEFAULT_BEAM_SIZE;
        this.beamRangeBlocks = tag.m_128441_("BeamRangeBlocks") ? clampBeamRange(tag.m_128451_("BeamRangeBlocks")) : DEFAULT_BEAM_RANGE_BLOCKS;
        // The default colour depends on the current block state's light type, so a missing
        // ColorRgb becomes DEFAULT_DISCO_COLOR for a disco ball and DEFAULT_LASER_COLOR otherwise.
        this.colorRgb = tag.m_128441_("ColorRgb") ? clampColor(tag.m_128451_("ColorRgb")) : getDefaultColor(getLightType());
        this.effectMode = tag.m_128441_("EffectMode") ? clampEffectMode(tag.m_128451_("EffectMode")) : 0;
        // A missing DiscoWideSpread key gives false.
        this.discoWideSpread = tag.m_128441_("DiscoWideSpread") && tag.m_128471_("DiscoWideSpread");
        this.individuallyControlled = tag.m_128471_("IndividuallyControlled");
        this.syncControllerPos = tag.m_128441_("SyncControllerPos") ? BlockPos.m_122022_(tag.m_128454_("SyncControllerPos")) : null;
    }

    @Override
    public CompoundTag m_5995_() {
        return m_187482_();
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    public StageLightType getLightType() {
        return getLightTypeFromState(m_58900_());
    }

    public boolean isActive() {
        return this.active;
    }

    public boolean isManualActive() {
        return this.manualActive;
    }

    public boolean isSyncWithSpeaker() {
        return this.syncWithSpeaker;
    }

    public int getSpeedPercent() {
        return this.speedPercent;
    }

    public int getBrightnessPercent() {
        return this.brightnessPercent;
    }

    public int getBeamSizePercent() {
        return this.beamSizePercent;
    }

    public int getBeamRangeBlocks() {
        return this.beamRangeBlocks;
    }

    public int getColorRgb() {
        return this.colorRgb;
    }

    public int getEffectMode() {
        return this.effectMode;
    }

    public boolean isDiscoWideSpread() {
        return this.discoWideSpread;
    }

    public boolean isIndividuallyControlled() {
        return this.individuallyControlled;
    }

    /**
     * Sets the flag once and only calls m_6596_. It does not go through syncState, so the network
     * is not notified and no m_7260_ call is made.
     */
    public void markIndividuallyControlled() {
        if (!this.individuallyControlled) {
            this.individuallyControlled = true;
            m_6596_();
        }
    }

    @Nullable
    public BlockPos getSyncControllerPos() {
        return this.syncControllerPos;
    }

    /**
     * Records the manual choice always, but changes the effective state only when speaker sync is
     * off; while synced, the new choice waits until sync is turned off.
     */
    public void setManualActive(boolean active, BlockPos controllerPos) {
        BlockPos targetControllerPos = controllerPos.m_7949_();
        boolean changed = this.manualActive != active || !targetControllerPos.equals(this.syncControllerPos);
        this.manualActive = active;
        this.syncControllerPos = targetControllerPos;
        if (!this.syncWithSpeaker) {
            changed |= updateEffectiveActive(active);
        }
        if (changed) {
            syncState();
        }
    }

    /**
     * Unlike setManualActive, this forces the effective state even while speaker sync is on, and
     * leaves syncWithSpeaker unchanged.
     */
    public void applyPowerCommand(boolean active, BlockPos controllerPos) {
        BlockPos targetControllerPos = controllerPos.m_7949_();
        boolean changed = this.manualActive != active || !targetControllerPos.equals(this.syncControllerPos);
        this.manualActive = active;
        this.syncControllerPos = targetControllerPos;
        changed |= updateEffectiveActive(active);
        if (changed) {
            syncState();
        }
    }

    public void setSyncWithSpeaker(boolean syncWithSpeaker, BlockPos controllerPos, boolean speakerActive) {
        BlockPos targetControllerPos = controllerPos.m_7949_();
        boolean changed = this.syncWithSpeaker != syncWithSpeaker
                || !targetControllerPos.equals(this.syncControllerPos);
        this.syncControllerPos = targetControllerPos;
        this.syncWithSpeaker = syncWithSpeaker;
        // Picks the driving source after the flag is stored. Turning sync on takes speakerActive,
        // turning it off falls back to the kept manualActive.
        changed |= updateEffectiveActive(syncWithSpeaker ? speakerActive : this.manualActive);
        if (changed) {
            syncState();
        }
    }

    /**
     * Shared pattern for the numeric setters: clamp, store the controller position, then sync only
     * if the clamped value differs. For example, 0 and 1 both store speed 1, so sending 0 to a
     * light at 1 causes no sync. A controller change alone is stored without calling syncState.
     */
    public void setSpeedPercent(int speedPercent, BlockPos controllerPos) {
        int clampedSpeed = clampSpeed(speedPercent);
        this.syncControllerPos = controllerPos.m_7949_();
        if (this.speedPercent != clampedSpeed) {
            this.speedPercent = clampedSpeed;
            syncState();
        }
    }

    public void setBrightnessPercent(int brightnessPercent, BlockPos controllerPos) {
        int clampedBrightness = clampBrightness(brightnessPercent);
        this.syncControllerPos = controllerPos.m_7949_();
        if (this.brightnessPercent != clampedBrightness) {
            this.brightnessPercent = clampedBrightness;
            syncState();
        }
    }

    public void setBeamSizePercent(int beamSizePercent, BlockPos controllerPos) {
        int clampedBeamSize = clampBeamSize(beamSizePercent);
        this.syncControllerPos = controllerPos.m_7949_();
        if (this.beamSizePercent != clampedBeamSize) {
            this.beamSizePercent = clampedBeamSize;
            syncState();
        }
    }

    public void setBeamRangeBlocks(int beamRangeBlocks, BlockPos controllerPos) {
        int clampedBeamRange = clampBeamRange(beamRangeBlocks);
        this.syncControllerPos = controllerPos.m_7949_();
        if (this.beamRangeBlocks != clampedBeamRange) {
            this.beamRangeBlocks = clampedBeamRange;
            syncState();
        }
    }

    /**
     * A value such as 0x1000002 is masked by clampColor to 0x000002, whereas RAINBOW_COLOR and
     * CYCLE_COLOR are kept as they are.
     */
    public void setColorRgb(int colorRgb, BlockPos controllerPos) {
        int clampedColor = clampColor(colorRgb);
        this.syncControllerPos = controllerPos.m_7949_();
        if (this.colorRgb != clampedColor) {
            this.colorRgb = clampedColor;
            syncState();
        }
    }

    public void setEffectMode(int effectMode, BlockPos controllerPos) {
        int clampedMode = clampEffectMode(effectMode);
        this.syncControllerPos = controllerPos.m_7949_();
        if (this.effectMode != clampedMode) {
            this.effectMode = clampedMode;
            syncState();
        }
    }

    public void setDiscoWideSpread(boolean discoWideSpread, BlockPos controllerPos) {
        this.syncControllerPos = controllerPos.m_7949_();
        if (this.discoWideSpread != discoWideSpread) {
            this.discoWideSpread = discoWideSpread;
            syncState();
        }
    }

    public void applyNetworkControlState(StageBoxSpeakerWireNetwork.StageLightControlState state,
            BlockPos controllerPos,
            boolean speakerActive) {
        // All targets are clamped and compared before any field is written, so changed reflects
        // the full incoming state against the old one in a single check.
        BlockPos targetControllerPos = controllerPos.m_7949_();
        boolean targetManualActive = state.active();
        boolean targetActive = state.syncWithSpeaker() ? speakerActive : targetManualActive;
        int targetSpeed = clampSpeed(state.speedPercent());
        int targetBrightness = clampBrightness(state.brightnessPercent());
        int targetBeamSize = clampBeamSize(state.beamSizePercent());
        int targetBeamRange = clampBeamRange(state.beamRangeBlocks());
        int targetColor = clampColor(state.colorRgb());
        int targetEffect = clampEffectMode(state.effectMode());
        boolean changed = this.active != targetActive
                || this.manualActive != targetManualActive
                || this.syncWithSpeaker != state.syncWithSpeaker()
                || this.speedPercent != targetSpeed
                || this.brightnessPercent != targetBrightness
                || this.beamSizePercent != targetBeamSize
                || this.beamRangeBlocks != targetBeamRange
                || this.colorRgb != targetColor
                || this.effectMode != targetEffect
                || this.discoWideSpread != state.discoWideSpread()
                || !targetControllerPos.equals(this.syncControllerPos);

        this.manualActive = targetManualActive;
        this.syncWithSpeaker = state.syncWithSpeaker();
        this.speedPercent = targetSpeed;
        this.brightnessPercent = targetBrightness;
        this.beamSizePercent = targetBeamSize;
        this.beamRangeBlocks = targetBeamRange;
        this.colorRgb = targetColor;
        this.effectMode = targetEffect;
        this.discoWideSpread = state.discoWideSpread();
        this.syncControllerPos = targetControllerPos;
        // Its return value is not needed because the active comparison is already part of changed.
        // It still runs on every call so the block's ACTIVE property is realigned.
        updateEffectiveActive(targetActive);
        if (changed) {
            syncState();
        }
    }

    /**
     * Keeps the controller position current. A synced light also follows speakerActive, while an
     * unsynced light only syncs when the controller moved.
     */
    public void refreshSpeakerConnection(BlockPos controllerPos, boolean speakerActive) {
        BlockPos targetControllerPos = controllerPos.m_7949_();
        boolean controllerChanged = !targetControllerPos.equals(this.syncControllerPos);
        this.syncControllerPos = targetControllerPos;

        if (this.syncWithSpeaker) {
            boolean activeChanged = updateEffectiveActive(speakerActive);
            if (controllerChanged || activeChanged) {
                syncState();
            }
            return;
        }

        if (controllerChanged) {
            syncState();
        }
    }

    /**
     * Guards refreshSpeakerConnection so that only speaker-synced lights follow playback.
     */
    public void applySpeakerSync(BlockPos controllerPos, boolean speakerActive) {
        if (!this.syncWithSpeaker) {
            return;
        }
        refreshSpeakerConnection(controllerPos, speakerActive);
    }

    /**
     * Only synced lights are switched off, and manualActive is left untouched, so disabling sync
     * later brings back the manual choice.
     */
    public void turnOffAfterLinkLost() {
        if (this.syncWithSpeaker) {
            setActiveInternal(false);
        }
    }

    /**
     * Returns a new list filled under the registry lock, so callers can iterate and change lights
     * without holding it. Level is matched by identity, and entries whose m_58901_ check is true
     * are skipped.
     */
    public static List<StageLightBlockEntity> getLoadedLights(@Nullable Level level) {
        List<StageLightBlockEntity> lights = new ArrayList<>();
        synchronized (LOADED_LIGHTS) {
            for (StageLightBlockEntity light : LOADED_LIGHTS) {
                if (light != null && !light.m_58901_() && light.m_58904_() == level) {
                    lights.add(light);
                }
            }
        }
        return lights;
    }

    /**
     * Re-links every speaker-synced light to the lowest-positioned speaker of its wire network;
     * synced lights no longer reachable from any speaker are switched off.
     */
    public static void handleNetworkChanged(Level level) {
        // Runs only when the level's f_46443_ flag is false.
        if (level.f_46443_) {
            return;
        }

        // Keyed by position, so each synced light appears once and can be crossed off as networks
        // claim it.
        Map<BlockPos, StageLightBlockEntity> pendingLights = new HashMap<>();
        for (StageLightBlockEntity light : getLoadedLights(level)) {
            BlockPos controllerPos = light.getSyncControllerPos();
            if (light.isSyncWithSpeaker() && controllerPos != null) {
                pendingLights.put(light.m_58899_().m_7949_(), light);
            }
        }
        if (pendingLights.isEmpty()) {
            return;
        }

        Set<BlockPos> processedSpeakers = new HashSet<>();
        for (StageBoxSpeakerBlockEntity speaker : StageBoxSpeakerBlockEntity.getLoadedSpeakers(level)) {
            // Each network is visited once: every speaker found below is added to
            // processedSpeakers, so later speakers of the same network return false here and are
            // skipped.
            if (!processedSpeakers.add(speaker.m_58899_().m_7949_())) {
                continue;
            }
            StageBoxSpeakerWireNetwork.ConnectedNetworkSnapshot network =
                    StageBoxSpeakerWireNetwork.findConnectedNetwork(speaker);
            StageBoxSpeakerBlockEntity canonicalController = null;
            boolean playbackPlaying = false;
            for (StageBoxSpeakerBlockEntity connectedSpeaker : network.speakers()) {
                BlockPos speakerPos = connectedSpeaker.m_58899_().m_7949_();
                processedSpeakers.add(speakerPos);
                // Keeps the lowest speaker by isControllerBefore, so every light on one network
                // gets the same controller whichever speaker the scan started from.
                if (canonicalController == null || isControllerBefore(speakerPos, canonicalController.m_58899_())) {
                    canonicalController = connectedSpeaker;
                }
                // The network counts as playing if any single speaker is playing with a non-empty
                // song path.
                playbackPlaying |= connectedSpeaker.getPlaybackState().isPlaying()
                        && !connectedSpeaker.getPlayingSongPath().isEmpty();
            }
            // Reached only when network.speakers() returns nothing.
            if (canonicalController == null) {
                continue;
            }

            for (StageLightBlockEntity connectedLight : network.stageLights()) {
                BlockPos lightPos = connectedLight.m_58899_().m_7949_();
                StageLightBlockEntity pendingLight = pendingLights.get(lightPos);
                if (pendingLight == null) {
                    continue;
                }
                pendingLight.applySpeakerSync(canonicalController.m_58899_(), playbackPlaying);
                // Removing the entry means a light reached by a later network is not re-linked,
                // and it is not switched off below.
                pendingLights.remove(lightPos);
            }
        }

        // Whatever is left was not found in any speaker's network, so these synced lights go dark.
        for (StageLightBlockEntity disconnectedLight : pendingLights.values()) {
            disconnectedLight.turnOffAfterLinkLost();
        }
    }

    // Orders positions by Y, then X, then Z.
    private static boolean isControllerBefore(BlockPos candidate, BlockPos current) {
        // Example: candidate (5, 10, 3) against current (2, 12, 0) wins on Y, since 10 < 12, even
        // though its X is larger. Equal positions return false, so the first one found is kept.
        if (candidate.m_123342_() != current.m_123342_()) {
            return candidate.m_123342_() < current.m_123342_();
        }
        if (candidate.m_123341_() != current.m_123341_()) {
            return candidate.m_123341_() < current.m_123341_();
        }
        return candidate.m_123343_() < current.m_123343_();
    }

    private void setActiveInternal(boolean active) {
        if (updateEffectiveActive(active)) {
            syncState();
        }
    }

    /**
     * Returns whether the field changed, so callers can combine it into their own changed flag;
     * the block state update runs either way.
     */
    private boolean updateEffectiveActive(boolean active) {
        boolean changed = this.active != active;
        this.active = active;
        updateActiveBlockState(active);
        return changed;
    }

    private void updateActiveBlockState(boolean active) {
        if (this.f_58857_ == null || this.f_58857_.f_46443_) {
            return;
        }
        BlockState state = m_58900_();
        // Writes the block only when the ACTIVE property exists and differs, which avoids
        // redundant block writes on every refresh.
        if (state.m_61138_(StageLightBlock.ACTIVE) && state.m_61143_(StageLightBlock.ACTIVE) != active) {
            this.f_58857_.m_7731_(this.f_58858_, state.m_61124_(StageLightBlock.ACTIVE, active), 3);
        }
    }

    /**
     * Every state change goes through here, so the mark, the network notice and the m_7260_ call
     * always happen together.
     */
    private void syncState() {
        m_6596_();
        StageBoxSpeakerWireNetwork.markStageLightStateChanged();
        if (this.f_58857_ != null) {
            this.f_58857_.m_7260_(this.f_58858_, m_58900_(), m_58900_(), 3);
        }
    }

    private static StageLightType getLightTypeFromState(BlockState state) {
        if (state.m_60734_() instanceof StageLightBlock stageLightBlock) {
            return stageLightBlock.getLightType();
        }
        // Any block that is not a StageLightBlock is treated as a laser.
        return StageLightType.LASER;
    }

    private static int getDefaultColor(StageLightType type) {
        return type == StageLightType.DISCO_BALL ? DEFAULT_DISCO_COLOR : DEFAULT_LASER_COLOR;
    }

    private static int clampSpeed(int speedPercent) {
        // Example: 0 becomes 1 and 500 becomes 300.
        return Mth.m_14045_(speedPercent, MIN_SPEED, MAX_SPEED);
    }

    private static int clampBrightness(int brightnessPercent) {
        return Mth.m_14045_(brightnessPercent, 0, 100);
    }

    private static int clampBeamSize(int beamSizePercent) {
        return Mth.m_14045_(beamSizePercent, 0, 100);
    }

    /**
     * Example: 10 becomes 32 and 1000 becomes 256.
     */
    private static int clampBeamRange(int beamRangeBlocks) {
        return Mth.m_14045_(beamRangeBlocks, MIN_BEAM_RANGE_BLOCKS, MAX_BEAM_RANGE_BLOCKS);
    }

    // The special rainbow and cycle values lie above 24 bits and are kept as they are.
    private static int clampColor(int colorRgb) {
        if (colorRgb == RAINBOW_COLOR || colorRgb == CYCLE_COLOR) {
            return colorRgb;
        }
        // Keeps only the low 24 bits, so 0xFF32F6FF becomes 0x32F6FF.
        return colorRgb & 0xFFFFFF;
    }

    private static int clampEffectMode(int effectMode) {
        // Example: -1 becomes 0 and 3 becomes 2.
        return Mth.m_14045_(effectMode, 0, EFFECT_MODE_COUNT - 1);
    }
}
