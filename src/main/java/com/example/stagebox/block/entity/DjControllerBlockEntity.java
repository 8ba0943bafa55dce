/*
 * Links a DJ controller to the speaker wire network and animates it on the client. On the server,
 * onLoad registers the controller in a weak global set. handleNetworkChanged then reaches every
 * loaded controller of a level, and setNetworkState records the linked speaker, playback state and
 * playing flag, updates the ACTIVE property and triggers a client sync. Clients receive those
 * fields through handleUpdateTag. Each clientTick compares them with the last observed snapshot to
 * choose OFF, POWER_ON or ON_LOOP and advances two clocks, which renderers read interpolated by
 * partialTick.
 */
package com.example.stagebox.block.entity;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.DjControllerBlock;
import com.example.stagebox.light.StageBoxEmitterLighting;
import com.example.stagebox.speaker.StageBoxPlaybackState;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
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
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public final class DjControllerBlockEntity extends BlockEntity {
    /**
     * Weak keys mean the set never keeps an unloaded controller alive. The set is synchronized,
     * but iterating it requires holding its lock, as getLoadedControllers does.
     */
    private static final Set<DjControllerBlockEntity> LOADED_CONTROLLERS =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    /**
     * One game tick at 20 ticks per second, so every clientTick adds 0.05 s to whichever clock is
     * running.
     */
    private static final float ANIMATION_TICK_SECONDS = 1.0F / 20.0F;

    @Nullable
    private BlockPos controllerSpeakerPos;
    /**
     * networkPlaying is true when any connected speaker is playing and active, while
     * networkPlaybackState comes from the first speaker alone, so the two can disagree.
     */
    private boolean networkConnected;
    private boolean networkPlaying;
    private StageBoxPlaybackState networkPlaybackState = StageBoxPlaybackState.STOPPED;

    private DjControllerAnimationPhase animationPhase = DjControllerAnimationPhase.OFF;
    private DjControllerAnimationPhase previousAnimationPhase = DjControllerAnimationPhase.OFF;
    /**
     * Starting at OFF's full 0.1 s duration makes a fresh controller show the finished off pose
     * instead of playing the off clip.
     */
    private float animationTimeSeconds = DjControllerAnimationPhase.OFF.durationSeconds();
    private float previousAnimationTimeSeconds = DjControllerAnimationPhase.OFF.durationSeconds();
    /**
     * Platter clock runs on ON_LOOP's 4 s period, kept in [0, 4) by wrapLoopTime, separately from
     * the clip clock.
     */
    private float platterPoseTimeSeconds;
    private float previousPlatterPoseTimeSeconds;
    /**
     * While false, the next reconcile adopts the current network state without treating it as a
     * transition.
     */
    private boolean animationStateInitialized;
    private boolean observedNetworkConnected;
    private boolean observedNetworkPlaying;
    private StageBoxPlaybackState observedPlaybackState = StageBoxPlaybackState.STOPPED;

    public DjControllerBlockEntity(BlockPos pos, BlockState state) {
        super(StageBox.DJ_CONTROLLER_BLOCK_ENTITY.get(), pos, state);
    }

    @Override
    public AABB getRenderBoundingBox() {
        BlockState state = m_58900_();
        // If the block here is no longer a DjControllerBlock there is no FACING to read, so a
        // plain one-block box is used.
        if (!(state.m_60734_() instanceof DjControllerBlock)) {
            return new AABB(f_58858_);
        }
        return DjControllerBlock.getModelShape(state.m_61143_(DjControllerBlock.FACING))
                .m_83215_()
                .m_82338_(f_58858_)
                .m_82400_(0.02D);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Null or client levels stop here, so only server-side controllers enter
        // LOADED_CONTROLLERS and handleNetworkChanged never refreshes client copies.
        if (this.f_58857_ == null || this.f_58857_.f_46443_) {
            return;
        }
        StageBoxEmitterLighting.queueDjRepair(this.f_58857_, this.f_58858_);
        LOADED_CONTROLLERS.add(this);
        StageBoxSpeakerWireNetwork.markNetworkLoaded(this.f_58857_, this.f_58858_);
        StageBoxEmitterLighting.queue(this.f_58857_, this.f_58858_);
    }

    @Override
    public void m_7651_() {
        // Removal from the registry and cancelling the queued repair happen on both sides, but
        // only a server level notifies the wire network.
        LOADED_CONTROLLERS.remove(this);
        StageBoxEmitterLighting.cancelDjRepair(this.f_58857_, this.f_58858_);
        if (this.f_58857_ != null && !this.f_58857_.f_46443_) {
            StageBoxSpeakerWireNetwork.markNetworkLoaded(this.f_58857_, this.f_58858_);
        }
        super.m_7651_();
    }

    public static void clientTick(DjControllerBlockEntity controller) {
        // Reconciling first lets a state change pick the new phase before the previous values are
        // snapshotted for interpolation.
        controller.reconcileClientAnimationState();
        controller.previousAnimationPhase = controller.animationPhase;
        controller.previousAnimationTimeSeconds = controller.animationTimeSeconds;
        controller.previousPlatterPoseTimeSeconds = controller.platterPoseTimeSeconds;

        // When disconnected or stopped, only a running OFF clip advances. Any other phase stays
        // where it is, since reconcile has already switched to OFF on the change.
        if (!controller.networkConnected || controller.networkPlaybackState.isStopped()) {
            controller.advanceNonLoopingClip(DjControllerAnimationPhase.OFF);
            return;
        }
        // Paused or without an active speaker, both clocks hold, freezing the pose.
        if (controller.networkPlaybackState.isPaused() || !controller.networkPlaying) {
            return;
        }

        if (controller.animationPhase == DjControllerAnimationPhase.POWER_ON) {
            controller.animationTimeSeconds += ANIMATION_TICK_SECONDS;
            // The overflow carries into the loop. For example, 0.28 + 0.05 = 0.33 gives an ON_LOOP
            // time of about 0.03, with the platter set to the same value.
            if (controller.animationTimeSeconds >= DjControllerAnimationPhase.POWER_ON.durationSeconds()) {
                float overflow = controller.animationTimeSeconds - DjControllerAnimationPhase.POWER_ON.durationSeconds();
                controller.animationPhase = DjControllerAnimationPhase.ON_LOOP;
                controller.animationTimeSeconds = wrapLoopTime(overflow);
                controller.platterPoseTimeSeconds = controller.animationTimeSeconds;
            }
            return;
        }

        if (controller.animationPhase == DjControllerAnimationPhase.ON_LOOP) {
            controller.animationTimeSeconds = wrapLoopTime(controller.animationTimeSeconds + ANIMATION_TICK_SECONDS);
            // Both clocks wrap at 4 s, so they stay in step unless one was set on its own.
            controller.platterPoseTimeSeconds = wrapLoopTime(controller.platterPoseTimeSeconds + ANIMATION_TICK_SECONDS);
        }
    }

    public DjControllerAnimationPhase getAnimationPhase() {
        return this.animationPhase;
    }

    public float getAnimationTimeSeconds(float partialTick) {
        // Right after a phase switch, previous and current belong to different clips, so the raw
        // current time is returned instead of blending them.
        if (this.previousAnimationPhase != this.animationPhase) {
            return this.animationTimeSeconds;
        }
        return interpolateClock(
                this.previousAnimationTimeSeconds,
                this.animationTimeSeconds,
                partialTick,
                this.animationPhase.looping(),
                this.animationPhase.durationSeconds());
    }

    public float getPlatterPoseTimeSeconds(float partialTick) {
        // Always interpolated as a 4 s loop; while paused, previous equals current, so the value
        // is constant.
        return interpolateClock(
                this.previousPlatterPoseTimeSeconds,
                this.platterPoseTimeSeconds,
                partialTick,
                true,
                DjControllerAnimationPhase.ON_LOOP.durationSeconds());
    }

    public boolean isNetworkConnected() {
        return this.networkConnected;
    }

    public boolean isNetworkPlaying() {
        return this.networkPlaying;
    }

    public StageBoxPlaybackState getNetworkPlaybackState() {
        return this.networkPlaybackState;
    }

    @Nullable
    public BlockPos getControllerSpeakerPos() {
        return this.controllerSpeakerPos;
    }

    public void refreshNetworkState() {
        if (this.f_58857_ == null || this.f_58857_.f_46443_) {
            return;
        }
        // The first speaker in the list is the canonical one whose position and playback state are
        // adopted. An empty list yields null position, disconnected, STOPPED and not playing.
        List<StageBoxSpeakerBlockEntity> speakers = StageBoxSpeakerWireNetwork.findConnectedSpeakersFromDj(this.f_58857_, this.f_58858_);
        StageBoxSpeakerBlockEntity canonical = speakers.isEmpty() ? null : speakers.get(0);
        StageBoxPlaybackState playbackState = canonical == null ? StageBoxPlaybackState.STOPPED : canonical.getPlaybackState();
        boolean playing = speakers.stream().anyMatch(speaker -> speaker.getPlaybackState().isPlaying() && speaker.isActive());
        this.setNetworkState(canonical == null ? null : canonical.m_58899_(), canonical != null, playbackState, playing);
    }

    public void applyNetworkPlaybackState(BlockPos speakerPos, StageBoxPlaybackState playbackState, boolean playing) {
        // Client copies ignore pushed state; otherwise the given speaker is taken as connected
        // without searching the network.
        if (this.f_58857_ == null || this.f_58857_.f_46443_) {
            return;
        }
        this.setNetworkState(speakerPos, true, playbackState, playing);
    }

    private void setNetworkState(@Nullable BlockPos speakerPos, boolean connected, StageBoxPlaybackState playbackState, boolean playing) {
        BlockPos normalized = speakerPos == null ? null : speakerPos.m_7949_();
        // A disconnected controller or a null state is stored as STOPPED, so clients never see a
        // live state without a connection.
        StageBoxPlaybackState normalizedPlaybackState = connected && playbackState != null
                ? playbackState
                : StageBoxPlaybackState.STOPPED;
        BlockState state = this.m_58900_();
        // True only when the block has ACTIVE and its value disagrees with playing.
        boolean lightChanged = state.m_61138_(DjControllerBlock.ACTIVE) && state.m_61143_(DjControllerBlock.ACTIVE) != playing;
        // Skipping unchanged state avoids a block write and a client sync on every refresh.
        // lightChanged still forces an update: after a load resets the fields, a stale ACTIVE=true
        // with playing=false is corrected even though every field matches.
        if (this.networkConnected == connected
                && this.networkPlaying == playing
                && this.networkPlaybackState == normalizedPlaybackState
                && Objects.equals(this.controllerSpeakerPos, normalized)
                && !lightChanged) {
            return;
        }
        this.controllerSpeakerPos = normalized;
        this.networkConnected = connected;
        this.networkPlaying = playing;
        this.networkPlaybackState = normalizedPlaybackState;
        if (lightChanged) {
            // The level is not null-checked here because both callers return early on a null
            // level.
            this.f_58857_.m_7731_(this.f_58858_, state.m_61124_(DjControllerBlock.ACTIVE, playing), 3);
        }
        this.syncTransientState();
    }

    public static void handleNetworkChanged(Level level) {
        // Iterates a copied list, so refreshNetworkState runs outside the set's lock.
        for (DjControllerBlockEntity controller : getLoadedControllers(level)) {
            controller.refreshNetworkState();
        }
    }

    public static List<DjControllerBlockEntity> getLoadedControllers(@Nullable Level level) {
        List<DjControllerBlockEntity> result = new ArrayList<>();
        synchronized (LOADED_CONTROLLERS) {
            for (DjControllerBlockEntity controller : LOADED_CONTROLLERS) {
                // Nulls, entries for which m_58901_ is true and controllers of other levels are
                // skipped. Level matching is by identity, so a null level matches only controllers
                // with no level.
                if (controller != null && !controller.m_58901_() && controller.m_58904_() == level) {
                    result.add(controller);
                }
            }
        }
        return result;
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // The saved tag carries no network or animation state, so a load clears both, and the next
        // refresh or push repopulates them.
        this.controllerSpeakerPos = null;
        this.networkConnected = false;
        this.networkPlaying = false;
        this.networkPlaybackState = StageBoxPlaybackState.STOPPED;
        this.resetClientAnimationState();
    }

    @Override
    public CompoundTag m_5995_() {
        // Built from scratch with only the four network fields; the speaker position is stored as
        // a long and omitted when null.
        CompoundTag tag = new CompoundTag();
        tag.m_128379_("NetworkConnected", this.networkConnected);
        tag.m_128379_("NetworkPlaying", this.networkPlaying);
        tag.m_128359_("NetworkPlaybackState", this.networkPlaybackState.name());
        if (this.controllerSpeakerPos != null) {
            tag.m_128356_("ControllerSpeakerPos", this.controllerSpeakerPos.m_121878_());
        }
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        // All four fields are replaced without calling super. The animation state is left alone;
        // the next clientTick's reconcile notices the change.
        this.networkConnected = tag.m_128471_("NetworkConnected");
        this.networkPlaying = tag.m_128471_("NetworkPlaying");
        // byName receives a fallback of PLAYING when NetworkPlaying is set and STOPPED otherwise.
        StageBoxPlaybackState legacyFallback = this.networkPlaying ? StageBoxPlaybackState.PLAYING : StageBoxPlaybackState.STOPPED;
        this.networkPlaybackState = StageBoxPlaybackState.byName(tag.m_128461_("NetworkPlaybackState"), legacyFallback);
        this.controllerSpeakerPos = tag.m_128441_("ControllerSpeakerPos")
                ? BlockPos.m_122022_(tag.m_128454_("ControllerSpeakerPos"))
                : null;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet) {
        CompoundTag tag = packet.m_131708_();
        // A packet without a tag leaves the previous client state in place.
        if (tag != null) {
            this.handleUpdateTag(tag);
        }
    }

    private void syncTransientState() {
        // Called after every accepted change in setNetworkState, so clients are told even when
        // only the fields changed; with no level nothing is sent.
        if (this.f_58857_ != null) {
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 2);
        }
    }

    private void reconcileClientAnimationState() {
        // On the first tick a playing network starts power-on from zero, and a paused one shows
        // the loop's first frame frozen. Any other state keeps the finished OFF pose.
        if (!this.animationStateInitialized) {
            this.animationStateInitialized = true;
            this.observedNetworkConnected = this.networkConnected;
            this.observedNetworkPlaying = this.networkPlaying;
            this.observedPlaybackState = this.networkPlaybackState;
            if (this.networkConnected && this.networkPlaybackState.isPlaying() && this.networkPlaying) {
                this.beginPowerOnAnimation();
            } else if (this.networkConnected && this.networkPlaybackState.isPaused()) {
                this.setAnimationClock(DjControllerAnimationPhase.ON_LOOP, 0.0F);
                this.setPlatterPoseClock(0.0F);
            }
            return;
        }

        boolean connectedChanged = this.observedNetworkConnected != this.networkConnected;
        boolean effectivePlayingChanged = this.observedNetworkPlaying != this.networkPlaying;
        boolean playbackStateChanged = this.observedPlaybackState != this.networkPlaybackState;
        if (!connectedChanged && !effectivePlayingChanged && !playbackStateChanged) {
            return;
        }

        // A pause only counts as previous if the controller was also connected then.
        boolean wasPaused = this.observedNetworkConnected && this.observedPlaybackState.isPaused();
        if (!this.networkConnected || this.networkPlaybackState.isStopped()) {
            this.beginOffAnimation();
        } else if (this.networkPlaybackState.isPaused()) {
            // Pausing straight from playback keeps the current pose frozen; pausing from any other
            // state jumps to the loop's start.
            if (!wasPaused && !this.observedPlaybackState.isPlaying()) {
                this.setAnimationClock(DjControllerAnimationPhase.ON_LOOP, 0.0F);
                this.setPlatterPoseClock(0.0F);
            }
        } else if (this.networkPlaying) {
            // Resuming from a connected pause continues the loop where it stopped. For example,
            // PLAYING, PAUSED, PLAYING keeps the loop time, while STOPPED to PLAYING plays the 0.3
            // s power-on.
            if (!wasPaused || !this.observedNetworkConnected || this.animationPhase == DjControllerAnimationPhase.OFF) {
                this.beginPowerOnAnimation();
            }
        } else if (this.observedNetworkPlaying || connectedChanged || playbackStateChanged) {
            this.beginOffAnimation();
        }

        // The snapshot only updates when something differed, because the unchanged case returned
        // earlier.
        this.observedNetworkConnected = this.networkConnected;
        this.observedNetworkPlaying = this.networkPlaying;
        this.observedPlaybackState = this.networkPlaybackState;
    }

    private void beginPowerOnAnimation() {
        // Power-on always restarts both clocks at zero, so the platter begins in step with the
        // clip.
        this.setAnimationClock(DjControllerAnimationPhase.POWER_ON, 0.0F);
        this.setPlatterPoseClock(0.0F);
    }

    private void beginOffAnimation() {
        // An off clip that is still running keeps going, and a finished one holds, instead of
        // restarting.
        if (this.animationPhase == DjControllerAnimationPhase.OFF) {
            return;
        }
        this.setAnimationClock(DjControllerAnimationPhase.OFF, 0.0F);
    }

    private void advanceNonLoopingClip(DjControllerAnimationPhase expectedPhase) {
        if (this.animationPhase != expectedPhase) {
            return;
        }
        // Clamped at the clip's length, so OFF goes 0, 0.05, 0.1 and then holds at 0.1.
        this.animationTimeSeconds = Math.min(expectedPhase.durationSeconds(), this.animationTimeSeconds + ANIMATION_TICK_SECONDS);
    }

    private void setAnimationClock(DjControllerAnimationPhase phase, float timeSeconds) {
        this.animationPhase = phase;
        // Setting previous equal to current stops the next frame from interpolating out of the old
        // clip.
        this.previousAnimationPhase = phase;
        this.animationTimeSeconds = timeSeconds;
        this.previousAnimationTimeSeconds = timeSeconds;
    }

    private void setPlatterPoseClock(float timeSeconds) {
        this.platterPoseTimeSeconds = wrapLoopTime(timeSeconds);
        this.previousPlatterPoseTimeSeconds = this.platterPoseTimeSeconds;
    }

    private void resetClientAnimationState() {
        this.animationPhase = DjControllerAnimationPhase.OFF;
        this.previousAnimationPhase = DjControllerAnimationPhase.OFF;
        this.animationTimeSeconds = DjControllerAnimationPhase.OFF.durationSeconds();
        this.previousAnimationTimeSeconds = this.animationTimeSeconds;
        this.platterPoseTimeSeconds = 0.0F;
        this.previousPlatterPoseTimeSeconds = 0.0F;
        // Cleared so the next tick adopts the incoming state as a starting point instead of as a
        // transition.
        this.animationStateInitialized = false;
        this.observedNetworkConnected = false;
        this.observedNetworkPlaying = false;
        this.observedPlaybackState = StageBoxPlaybackState.STOPPED;
    }

    private static float wrapLoopTime(float timeSeconds) {
        float duration = DjControllerAnimationPhase.ON_LOOP.durationSeconds();
        float wrapped = timeSeconds % duration;
        // Java's % keeps the dividend's sign, so the negative branch is needed: -0.5 % 4 = -0.5,
        // shifted to 3.5, while 4.05 becomes 0.05.
        return wrapped < 0.0F ? wrapped + duration : wrapped;
    }

    private static float interpolateClock(
            float previous,
            float current,
            float partialTick,
            boolean looping,
            float duration) {
        if (!looping || current >= previous) {
            // Non-looping clocks, or loops that did not wrap, blend linearly.
            return previous + ((current - previous) * partialTick);
        }
        // The looping clock wrapped around since the last tick.
        float interpolated = previous + (((current + duration) - previous) * partialTick);
        return interpolated >= duration ? interpolated - duration : interpolated;
    }

    /**
     * Only ON_LOOP loops, which drives the wrapping above. OFF lasts 0.1 s, POWER_ON 0.3 s and
     * ON_LOOP 4 s, and clipName is not read in this class.
     */
    public enum DjControllerAnimationPhase {
        OFF("stagebox_off", 0.1F, false),
        POWER_ON("stagebox_power_on", 0.3F, false),
        ON_LOOP("stagebox_on_loop", 4.0F, true);

        private final String clipName;
        private final float durationSeconds;
        private final boolean looping;

        DjControllerAnimationPhase(String clipName, float durationSeconds, boolean looping) {
            this.clipName = clipName;
            this.durationSeconds = durationSeconds;
            this.looping = looping;
        }

        public String clipName() {
            return this.clipName;
        }

        public float durationSeconds() {
            return this.durationSeconds;
        }

        public boolean looping() {
            return this.looping;
        }
    }
}
