/*
 * Keeps a stage floodlight's settings (on/off, speaker sync, colour, aim) and the position of the
 * speaker that controls it, and saves and loads them in the block's tag. Every change goes through
 * changed(), which marks the entity dirty, keeps the block's ACTIVE property in step with
 * settings.active(), pushes a block update and, when the on/off state or the aim moved, queues
 * StageFloodlightLighting for this position. A static weak set tracks loaded instances so that
 * handleNetworkChanged can re-sync each speaker-synced light in a level with its controller after
 * the wire network changes.
 */
package com.example.stagebox.block.entity;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.StageFloodlightBlock;
import com.example.stagebox.floodlight.StageFloodlightLighting;
import com.example.stagebox.floodlight.StageFloodlightSettings;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class StageFloodlightBlockEntity extends BlockEntity {

    /**
     * A weak set, so unloaded entities that are never removed can still be collected. It is
     * synchronized for single calls, and handleNetworkChanged copies it while holding its lock.
     */
    private static final Set<StageFloodlightBlockEntity> LOADED = Collections
            .synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    /**
     * A new random token each time the entity is built. It is not written to the tag, so it
     * changes after every reload.
     */
    private final UUID editorToken = UUID.randomUUID();
    private StageFloodlightSettings settings = StageFloodlightSettings.defaults();
    @Nullable
    private BlockPos controllerPos;

    public StageFloodlightBlockEntity(final BlockPos pos, final BlockState state) {
        super(StageBox.STAGE_FLOODLIGHT_BLOCK_ENTITY.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        LOADED.add(this);
        // Lighting and the speaker wire network are only told on a server level. Client copies
        // only join LOADED.
        if (this.f_58857_ instanceof ServerLevel serverLevel) {
            StageFloodlightLighting.onSourceLoad(serverLevel, this);
            StageBoxSpeakerWireNetwork.markNetworkLoaded(this.f_58857_, this.f_58858_);
        }
    }

    @Override
    public void m_7651_() {
        LOADED.remove(this);
        if (this.f_58857_ instanceof ServerLevel serverLevel) {
            StageFloodlightLighting.onSourceUnload(serverLevel, this.f_58858_);
        }
        super.m_7651_();
    }

    public StageFloodlightSettings getSettings() {
        return this.settings;
    }

    public UUID getEditorToken() {
        return this.editorToken;
    }

    public void setAim(final float yaw, final float pitch) {
        // Keeps the on/off, sync and colour values and replaces only yaw and pitch. Identical
        // settings return early, so no dirty mark or update is sent.
        final StageFloodlightSettings next = new StageFloodlightSettings(
                this.settings.active(), this.settings.syncWithSpeaker(), this.settings.colorRgb(), yaw, pitch);
        if (this.settings.equals(next)) {
            return;
        }

        // Lighting is queued only when yaw or pitch actually differ from the old values.
        final boolean aimChanged = this.settings.yawDegrees() != next.yawDegrees()
                || this.settings.pitchDegrees() != next.pitchDegrees();
        this.settings = next;
        this.changed(aimChanged);
    }

    @Nullable
    public BlockPos getSyncControllerPos() {
        return this.controllerPos;
    }

    @Override
    protected void m_183515_(final CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128379_("Active", this.settings.active());
        tag.m_128379_("SyncWithSpeaker", this.settings.syncWithSpeaker());
        tag.m_128405_("ColorRgb", this.settings.colorRgb());
        tag.m_128350_("YawDegrees", this.settings.yawDegrees());
        tag.m_128350_("PitchDegrees", this.settings.pitchDegrees());
        // When there is no controller the key is left out, and loading then reads a null
        // controller.
        if (this.controllerPos != null) {
            tag.m_128356_("SyncControllerPos", this.controllerPos.m_121878_());
        }
    }

    @Override
    public void m_142466_(final CompoundTag tag) {
        super.m_142466_(tag);
        final StageFloodlightSettings defaults = StageFloodlightSettings.defaults();
        // A missing ColorRgb or PitchDegrees falls back to the defaults. Active, SyncWithSpeaker
        // and YawDegrees take whatever the tag returns for an absent key.
        this.settings = new StageFloodlightSettings(
                tag.m_128471_("Active"),
                tag.m_128471_("SyncWithSpeaker"),
                tag.m_128441_("ColorRgb") ? tag.m_128451_("ColorRgb") : defaults.colorRgb(),
                tag.m_128457_("YawDegrees"),
                tag.m_128441_("PitchDegrees") ? tag.m_128457_("PitchDegrees") : defaults.pitchDegrees());
        this.controllerPos = tag.m_128441_("SyncControllerPos")
                ? BlockPos.m_122022_(tag.m_128454_("SyncControllerPos"))
                : null;
    }

    @Override
    public CompoundTag m_5995_() {
        return this.m_187482_();
    }

    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    public void applySettings(final StageFloodlightSettings requested, final BlockPos controller,
            final boolean speakerActive) {
        // With sync on, the speaker decides on/off. For example, a request with active=true and
        // sync=true, and speakerActive=false, is stored as inactive.
        final StageFloodlightSettings applied = requested.syncWithSpeaker()
                ? requested.withActive(speakerActive)
                : requested;
        // A null controllerPos never equals controller, so the first link to a controller always
        // gets past this check.
        if (this.settings.equals(applied) && controller.equals(this.controllerPos)) {
            return;
        }

        // A change of colour only, or of controller only, still marks the entity dirty and sends
        // an update but does not queue lighting.
        final boolean projectionChanged = this.settings.active() != applied.active()
                || this.settings.yawDegrees() != applied.yawDegrees()
                || this.settings.pitchDegrees() != applied.pitchDegrees();
        this.settings = applied;
        this.controllerPos = controller.m_7949_();
        this.changed(projectionChanged);
    }

    /**
     * Re-applies the current settings under a new controller. With sync off only controllerPos
     * changes, and with sync on the on/off state follows active.
     */
    public void refreshSpeakerConnection(final BlockPos controller, final boolean active) {
        this.applySettings(this.settings, controller, active);
    }

    public void applySpeakerSync(final BlockPos controller, final boolean active) {
        // Acts only for a synced light whose stored controller is this exact position and whose
        // on/off state differs. For example, sync on, same controller, stored active=true and
        // active=false becomes inactive.
        if (!this.settings.syncWithSpeaker()
                || !controller.equals(this.controllerPos)
                || this.settings.active() == active) {
            return;
        }
        this.applySettings(this.settings, controller, active);
    }

    private void changed(final boolean projectionChanged) {
        this.m_6596_();
        // Without a level, or on the client, only the dirty mark happens.
        if (this.f_58857_ == null || this.f_58857_.f_46443_) {
            return;
        }
        BlockState state = this.m_58900_();
        if (state.m_61143_(StageFloodlightBlock.ACTIVE) != this.settings.active()) {
            this.f_58857_.m_7731_(
                    this.f_58858_,
                    state.m_61124_(StageFloodlightBlock.ACTIVE, this.settings.active()),
                    3);
            // The state is read again after the block is set, so the update below carries the new
            // ACTIVE value.
            state = this.m_58900_();
        }
        this.f_58857_.m_7260_(this.f_58858_, state, state, 3);
        if (projectionChanged) {
            StageFloodlightLighting.queue(this.f_58857_, this.f_58858_);
        }
    }

    /**
     * Re-syncs speaker-synced floodlights in the level with their controllers;
     * lights whose controller is no longer reachable are switched off.
     */
    public static void handleNetworkChanged(final Level level) {
        final Map<BlockPos, StageFloodlightBlockEntity> pending = new HashMap<>();
        final List<StageFloodlightBlockEntity> loaded;
        // Iterating a synchronized set needs its lock, so the set is copied under the lock and the
        // copy is walked freely.
        synchronized (LOADED) {
            loaded = List.copyOf(LOADED);
        }
        for (final StageFloodlightBlockEntity light : loaded) {
            if (!light.m_58901_()
                    && light.f_58857_ == level
                    && light.settings.syncWithSpeaker()
                    && light.controllerPos != null) {
                pending.put(light.f_58858_, light);
            }
        }
        if (pending.isEmpty()) {
            return;
        }

        final Set<BlockPos> processed = new HashSet<>();
        for (final StageBoxSpeakerBlockEntity speaker : StageBoxSpeakerBlockEntity.getLoadedSpeakers(level)) {
            // Speakers already seen as part of an earlier network are skipped, so each connected
            // network is searched once.
            if (!processed.add(speaker.m_58899_())) {
                continue;
            }
            final StageBoxSpeakerWireNetwork.ConnectedNetworkSnapshot network = StageBoxSpeakerWireNetwork
                    .findConnectedNetwork(speaker);
            final Map<BlockPos, StageBoxSpeakerBlockEntity> controllers = new HashMap<>();
            for (final StageBoxSpeakerBlockEntity connected : network.speakers()) {
                processed.add(connected.m_58899_());
                controllers.put(connected.m_58899_(), connected);
            }
            for (final StageFloodlightBlockEntity light : network.floodlights()) {
                final StageBoxSpeakerBlockEntity controller = controllers.get(light.controllerPos);
                // A light is synced only when its stored controller is a speaker in this same
                // network and it has not been handled already.
                if (pending.containsKey(light.f_58858_) && controller != null) {
                    light.applySpeakerSync(controller.m_58899_(), controller.isActive());
                    pending.remove(light.f_58858_);
                }
            }
        }

        // Lights still pending had no reachable controller. They are switched off directly, which
        // keeps their controllerPos, so a later applySpeakerSync from that controller can turn
        // them back on.
        for (final StageFloodlightBlockEntity light : pending.values()) {
            if (light.settings.active()) {
                light.settings = light.settings.withActive(false);
                light.changed(true);
            }
        }
    }

    @Override
    public Packet m_58483_() {
        return this.getUpdatePacket();
    }
}
