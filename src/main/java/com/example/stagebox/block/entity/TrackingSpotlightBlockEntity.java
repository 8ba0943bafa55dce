/*
 * Points a spotlight block at a home pan/tilt or at a player, and ties its on/off state to a
 * linked speaker controller. On the server, serverTick runs refreshServerTarget once every
 * TARGET_REFRESH_INTERVAL_TICKS, staggered by block position. It picks a selected or the nearest
 * player and publishes that player's UUID and name to clients only through the update tag. On the
 * client, clientTick steps pan and tilt toward a floor point under that player, keeping the
 * previous values so the render getters can interpolate with partialTick. The speaker methods and
 * handleNetworkChanged keep settings.active matching the controller, and every loaded instance is
 * tracked per level in a weak static set.
 */
package com.example.stagebox.block.entity;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.TrackingSpotlightBlock;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;
import com.example.stagebox.spotlight.TrackingSpotlightMode;
import com.example.stagebox.spotlight.TrackingSpotlightSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class TrackingSpotlightBlockEntity extends BlockEntity {
    /**
     * Server refresh period in ticks, and also the modulus that spreads spotlights across
     * different ticks.
     */
    public static final int TARGET_REFRESH_INTERVAL_TICKS = 10;
    /**
     * The current target is kept unless a rival is more than this many blocks closer. Example:
     * current at 10.0, rival at 8.5 gives 8.5 + 2 = 10.5 >= 10, so the current target stays; a
     * rival at 7.9 gives 9.9, so the target switches.
     */
    private static final double TARGET_SWITCH_HYSTERESIS_BLOCKS = 2.0D;
    /**
     * Deepest floor anchor accepted below the target's feet, and the depth of the downward scan.
     */
    private static final double MAX_CLIENT_FLOOR_ANCHOR_DROP = 4.0D;
    /**
     * Lifts the aim point just above the floor surface that was found.
     */
    private static final double FLOOR_AIM_OFFSET = 0.025D;
    /**
     * Weak keys let removed or unloaded instances be collected; iterating the synchronized wrapper
     * needs a lock on the set, which collectLoadedSpotlights takes.
     */
    private static final Set<TrackingSpotlightBlockEntity> LOADED_SPOTLIGHTS = Collections.synchronizedSet(
        Collections.newSetFromMap(new WeakHashMap<>()));

    /**
     * Always replaced as a whole object here, so equality checks in applySettings compare full
     * snapshots.
     */
    private TrackingSpotlightSettings settings = TrackingSpotlightSettings.defaults();
    /**
     * Position of the speaker controller this light follows, stored in normalized form so that map
     * lookups in handleNetworkChanged match.
     */
    @Nullable
    private BlockPos syncControllerPos;
    /**
     * Server-chosen target, not written by the save method; it travels only in the update tag and
     * is recomputed by serverTick.
     */
    @Nullable
    private UUID resolvedTargetUuid;
    private String resolvedTargetName = "";

    /**
     * False until the first client tick, which snaps pan and tilt to home instead of sweeping from
     * the field defaults.
     */
    private boolean clientRotationInitialized;
    /**
     * Previous/current pairs are written once per client tick and read by the render getters for
     * interpolation.
     */
    private float previousClientPan;
    private float clientPan;
    private float previousClientTilt = 45.0F;
    private float clientTilt = 45.0F;
    /**
     * Player instance reused across ticks while isValidClientTarget still accepts it, which avoids
     * a player scan each tick.
     */
    @Nullable
    private Player clientTargetPlayer;
    /**
     * Reused by the floor scan so that each sampled block needs no new position object.
     */
    private final BlockPos.MutableBlockPos clientFloorSamplePos = new BlockPos.MutableBlockPos();
    /**
     * Aim validity for the previous and current tick; interpolation only happens when both
     * describe the same target.
     */
    private boolean previousClientAimValid;
    private boolean clientAimValid;
    private double previousClientAimX;
    private double previousClientAimY;
    private double previousClientAimZ;
    private double clientAimX;
    private double clientAimY;
    private double clientAimZ;
    /**
     * UUID of the player the current aim point came from; when it changes, interpolation from the
     * old point is cut off.
     */
    @Nullable
    private UUID clientAimTargetUuid;

    public TrackingSpotlightBlockEntity(BlockPos pos, BlockState state) {
        super(StageBox.TRACKING_SPOTLIGHT_BLOCK_ENTITY.get(), pos, state);
        // Initial active flag comes from the block state's ACTIVE property when the state has one,
        // otherwise false.
        boolean active = state.m_61138_(TrackingSpotlightBlock.ACTIVE) && state.m_61143_(TrackingSpotlightBlock.ACTIVE);
        this.settings = TrackingSpotlightSettings.defaults().withActive(active);
    }

    @Override
    public AABB getRenderBoundingBox() {
        // Inflated by 384 blocks so the beam is still drawn when the block itself is off screen.
        return new AABB(this.f_58858_).m_82400_(384.0D);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Registers this instance for getLoadedSpotlights; on the server the wire network at this
        // position is also told it has loaded.
        LOADED_SPOTLIGHTS.add(this);
        if (this.f_58857_ != null && !this.f_58857_.f_46443_) {
            StageBoxSpeakerWireNetwork.markNetworkLoaded(this.f_58857_, this.f_58858_);
        }
    }

    @Override
    public void m_7651_() {
        // Unregisters and drops client caches so a removed light keeps no reference to a player or
        // a stale aim.
        LOADED_SPOTLIGHTS.remove(this);
        this.clientTargetPlayer = null;
        this.clientAimValid = false;
        this.previousClientAimValid = false;
        this.clientAimTargetUuid = null;
        super.m_7651_();
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        // Persists only the settings and controller link; the resolved target is rebuilt by the
        // server tick after loading.
        super.m_183515_(tag);
        tag.m_128379_("Active", this.settings.active());
        tag.m_128379_("SyncWithSpeaker", this.settings.syncWithSpeaker());
        tag.m_128405_("TrackingMode", this.settings.mode());
        // Optional keys are omitted when null or blank, and the loader falls back to null and the
        // empty string.
        if (this.settings.selectedTargetUuid() != null) {
            tag.m_128362_("SelectedTargetUuid", this.settings.selectedTargetUuid());
        }
        if (!this.settings.selectedTargetName().isBlank()) {
            tag.m_128359_("SelectedTargetName", this.settings.selectedTargetName());
        }
        tag.m_128405_("TrackingRangeBlocks", this.settings.trackingRangeBlocks());
        tag.m_128405_("RotationSpeedPercent", this.settings.rotationSpeedPercent());
        tag.m_128405_("ColorRgb", this.settings.colorRgb());
        tag.m_128405_("BrightnessPercent", this.settings.brightnessPercent());
        tag.m_128405_("BeamSizePercent", this.settings.beamSizePercent());
        tag.m_128405_("BeamRangeBlocks", this.settings.beamRangeBlocks());
        tag.m_128405_("HomePanDegrees", this.settings.homePanDegrees());
        tag.m_128405_("HomeTiltDegrees", this.settings.homeTiltDegrees());
        if (this.syncControllerPos != null) {
            tag.m_128356_("SyncControllerPos", this.syncControllerPos.m_121878_());
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        TrackingSpotlightSettings defaults = TrackingSpotlightSettings.defaults();
        // Each missing key falls back to defaults(), except Active and SyncWithSpeaker, which read
        // as false when absent.
        this.settings = new TrackingSpotlightSettings(
            tag.m_128441_("Active") && tag.m_128471_("Active"),
            tag.m_128441_("SyncWithSpeaker") && tag.m_128471_("SyncWithSpeaker"),
            tag.m_128441_("TrackingMode") ? tag.m_128451_("TrackingMode") : defaults.mode(),
            tag.m_128403_("SelectedTargetUuid") ? tag.m_128342_("SelectedTargetUuid") : null,
            tag.m_128441_("SelectedTargetName") ? tag.m_128461_("SelectedTargetName") : "",
            tag.m_128441_("TrackingRangeBlocks") ? tag.m_128451_("TrackingRangeBlocks") : defaults.trackingRangeBlocks(),
            tag.m_128441_("RotationSpeedPercent") ? tag.m_128451_("RotationSpeedPercent") : defaults.rotationSpeedPercent(),
            tag.m_128441_("ColorRgb") ? tag.m_128451_("ColorRgb") : defaults.colorRgb(),
            tag.m_128441_("BrightnessPercent") ? tag.m_128451_("BrightnessPercent") : defaults.brightnessPercent(),
            tag.m_128441_("BeamSizePercent") ? tag.m_128451_("BeamSizePercent") : defaults.beamSizePercent(),
            tag.m_128441_("BeamRangeBlocks") ? tag.m_128451_("BeamRangeBlocks") : defaults.beamRangeBlocks(),
            tag.m_128441_("HomePanDegrees") ? tag.m_128451_("HomePanDegrees") : defaults.homePanDegrees(),
            tag.m_128441_("HomeTiltDegrees") ? tag.m_128451_("HomeTiltDegrees") : defaults.homeTiltDegrees());
        // The controller position is stored as a packed long and unpacked here.
        this.syncControllerPos = tag.m_128441_("SyncControllerPos") ? BlockPos.m_122022_(tag.m_128454_("SyncControllerPos")) : null;
    }

    @Override
    public CompoundTag m_5995_() {
        // Builds the update tag from the full saved data plus the transient resolved target, so a
        // client gets settings and target in one tag.
        CompoundTag tag = this.m_187482_();
        if (this.resolvedTargetUuid != null) {
            tag.m_128362_("ResolvedTargetUuid", this.resolvedTargetUuid);
            tag.m_128359_("ResolvedTargetName", this.resolvedTargetName);
        }
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        this.m_142466_(tag);
        // Settings are loaded first, then the target fields that the save method never writes.
        this.loadResolvedTarget(tag);
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet) {
        CompoundTag tag = packet.m_131708_();
        if (tag != null) {
            // Block entity data packets go through the same path as the initial update tag.
            this.handleUpdateTag(tag);
        }
    }

    private void loadResolvedTarget(CompoundTag tag) {
        UUID previousTarget = this.resolvedTargetUuid;
        // An absent UUID clears the target; the name is sanitized just as on the server.
        this.resolvedTargetUuid = tag.m_128403_("ResolvedTargetUuid") ? tag.m_128342_("ResolvedTargetUuid") : null;
        this.resolvedTargetName = tag.m_128441_("ResolvedTargetName")
            ? TrackingSpotlightSettings.sanitizeTargetName(tag.m_128461_("ResolvedTargetName"))
            : "";
        if (!Objects.equals(previousTarget, this.resolvedTargetUuid)) {
            // A different target invalidates the cached player and aim.
            this.clientTargetPlayer = null;
            this.clientAimValid = false;
            this.previousClientAimValid = false;
            this.clientAimTargetUuid = null;
        }
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, TrackingSpotlightBlockEntity spotlight) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        // Example: a packed position whose floorMod by 10 is 3 refreshes at game times 3, 13, 23
        // and so on; floorMod keeps negative packed values in 0..9.
        long staggerOffset = Math.floorMod(pos.m_121878_(), TARGET_REFRESH_INTERVAL_TICKS);
        if (Math.floorMod(level.m_46467_(), TARGET_REFRESH_INTERVAL_TICKS) == staggerOffset) {
            spotlight.refreshServerTarget(serverLevel);
        }
    }

    public static void clientTick(Level level, BlockPos pos, BlockState state, TrackingSpotlightBlockEntity spotlight) {
        if (!level.f_46443_) {
            return;
        }
        spotlight.updateClientRotation(level, state);
    }

    /**
     * An inactive light or a FIXED mode leaves the target null, and setResolvedTarget then pushes
     * that cleared target to clients.
     */
    private void refreshServerTarget(ServerLevel level) {
        UUID nextTargetUuid = null;
        String nextTargetName = "";
        TrackingSpotlightMode mode = TrackingSpotlightMode.byId(this.settings.mode());
        if (this.settings.active() && mode == TrackingSpotlightMode.SELECTED_PLAYER) {
            ServerPlayer selected = this.getValidSelectedPlayer(level);
            if (selected != null) {
                nextTargetUuid = selected.m_20148_();
                nextTargetName = selected.m_36316_().getName();
            }
        } else if (this.settings.active() && mode == TrackingSpotlightMode.NEAREST_PLAYER) {
            ServerPlayer nearest = this.chooseNearestPlayer(level);
            if (nearest != null) {
                nextTargetUuid = nearest.m_20148_();
                nextTargetName = nearest.m_36316_().getName();
            }
        }
        this.setResolvedTarget(nextTargetUuid, nextTargetName);
    }

    @Nullable
    private ServerPlayer getValidSelectedPlayer(ServerLevel level) {
        UUID selectedUuid = this.settings.selectedTargetUuid();
        if (selectedUuid == null) {
            return null;
        }
        // The player is looked up server-wide by UUID and then filtered by isValidServerTarget.
        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(selectedUuid);
        return isValidServerTarget(level, player) ? player : null;
    }

    @Nullable
    private ServerPlayer chooseNearestPlayer(ServerLevel level) {
        // Cast before multiplying so a large range cannot overflow int. Example: 64 blocks gives
        // 4096.
        double rangeSqr = (double) this.settings.trackingRangeBlocks() * this.settings.trackingRangeBlocks();
        ServerPlayer nearest = null;
        double nearestDistanceSqr = Double.MAX_VALUE;
        ServerPlayer current = null;
        double currentDistanceSqr = Double.MAX_VALUE;
        for (ServerPlayer player : level.m_6907_()) {
            if (!isValidServerTarget(level, player)) {
                continue;
            }
            double distanceSqr = player.m_20275_(
                this.f_58858_.m_123341_() + 0.5D,
                this.f_58858_.m_123342_() + 0.5D,
                this.f_58858_.m_123343_() + 0.5D);
            if (distanceSqr > rangeSqr) {
                continue;
            }
            // Remembers where the currently resolved target stands, so hysteresis can compare it
            // with the nearest player.
            if (player.m_20148_().equals(this.resolvedTargetUuid)) {
                current = player;
                currentDistanceSqr = distanceSqr;
            }
            if (distanceSqr < nearestDistanceSqr) {
                nearest = player;
                nearestDistanceSqr = distanceSqr;
            }
        }
        // Applies only when the current target is still valid and in range but is not the nearest.
        if (current != null && nearest != null && nearest != current
            && Math.sqrt(nearestDistanceSqr) + TARGET_SWITCH_HYSTERESIS_BLOCKS >= Math.sqrt(currentDistanceSqr)) {
            // Hysteresis prevents two players at nearly equal distance from making the light flicker between them every refresh.
            return current;
        }
        return nearest;
    }

    private boolean isValidServerTarget(ServerLevel level, @Nullable ServerPlayer player) {
        // Rejects null, a player in another level, and players failing the two state checks; the
        // range test is the same one chooseNearestPlayer applies.
        if (player == null || player.m_284548_() != level || !player.m_6084_() || player.m_5833_()) {
            return false;
        }
        double range = this.settings.trackingRangeBlocks();
        return player.m_20275_(this.f_58858_.m_123341_() + 0.5D, this.f_58858_.m_123342_() + 0.5D, this.f_58858_.m_123343_() + 0.5D) <= range * range;
    }

    private void setResolvedTarget(@Nullable UUID uuid, String name) {
        // Unchanged UUID and sanitized name send nothing, so a steady target costs no packets on
        // each refresh.
        String normalizedName = TrackingSpotlightSettings.sanitizeTargetName(name);
        if (Objects.equals(this.resolvedTargetUuid, uuid) && this.resolvedTargetName.equals(normalizedName)) {
            return;
        }
        this.resolvedTargetUuid = uuid;
        this.resolvedTargetName = normalizedName;
        this.syncTransientTarget();
    }

    private void updateClientRotation(Level level, BlockState state) {
        // The previous values are taken before anything changes so that the render getters blend
        // the last tick into this one.
        this.previousClientPan = this.clientPan;
        this.previousClientTilt = this.clientTilt;
        this.previousClientAimValid = this.clientAimValid;
        this.previousClientAimX = this.clientAimX;
        this.previousClientAimY = this.clientAimY;
        this.previousClientAimZ = this.clientAimZ;
        this.clientAimValid = false;

        float targetPan = this.settings.homePanDegrees();
        float targetTilt = this.settings.homeTiltDegrees();
        TrackingSpotlightMode mode = TrackingSpotlightMode.byId(this.settings.mode());
        this.clientTargetPlayer = this.resolveClientTarget(level);
        // FIXED mode, an inactive light or no usable target leaves the home angles as the goal.
        if (this.settings.active() && mode != TrackingSpotlightMode.FIXED && this.clientTargetPlayer != null) {
            double sourceX = this.f_58858_.m_123341_() + 0.5D;
            double sourceY = this.f_58858_.m_123342_() + 0.49D;
            double sourceZ = this.f_58858_.m_123343_() + 0.5D;
            this.updateClientAim(level, this.clientTargetPlayer);

            double deltaX = this.clientAimX - sourceX;
            double deltaY = this.clientAimY - sourceY;
            double deltaZ = this.clientAimZ - sourceZ;
            double horizontal = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
            // Yaw in degrees from atan2(-dx, dz). Example: a target straight toward +Z gives 0,
            // one toward -X (dx = -1, dz = 0) gives 90.
            float worldYaw = (float) Math.toDegrees(Math.atan2(-deltaX, deltaZ));
            // The block's FACING rotation is the zero point for pan; 180 is used when the state
            // has no FACING.
            float homeYaw = state.m_61138_(TrackingSpotlightBlock.FACING)
                ? state.m_61143_(TrackingSpotlightBlock.FACING).m_122435_()
                : 180.0F;
            // Pan is the world yaw relative to facing, wrapped so that it can take the short way
            // around.
            targetPan = Mth.m_14177_(worldYaw - homeYaw);
            // Positive tilt means aiming down. Example: a target 3 below and 4 across gives
            // atan2(3, 4) ≈ 36.9 degrees; the result is clamped to -15..90.
            targetTilt = Mth.m_14036_((float) Math.toDegrees(Math.atan2(-deltaY, horizontal)), -15.0F, 90.0F);
        } else {
            // Without a target the cached aim target is forgotten.
            this.clientAimTargetUuid = null;
        }

        // This runs after the goal is computed, so the first tick starts at home and already takes
        // one step toward the target.
        if (!this.clientRotationInitialized) {
            this.previousClientPan = this.clientPan = this.settings.homePanDegrees();
            this.previousClientTilt = this.clientTilt = this.settings.homeTiltDegrees();
            this.clientRotationInitialized = true;
        }

        // Maximum rotation per tick grows with the configured speed.
        float maxStep = 0.25F + this.settings.rotationSpeedPercent() * 0.055F;
        this.clientPan = moveAngleTowards(this.clientPan, targetPan, maxStep);
        this.clientTilt = moveTowards(this.clientTilt, targetTilt, maxStep);
    }

    private void updateClientAim(Level level, Player target) {
        UUID targetUuid = target.m_20148_();
        // A new target player disables interpolation for one tick, so the beam jumps instead of
        // sliding between two players.
        if (!Objects.equals(this.clientAimTargetUuid, targetUuid)) {
            this.previousClientAimValid = false;
        }
        this.clientAimTargetUuid = targetUuid;
        this.clientAimX = target.m_20185_();
        this.clientAimZ = target.m_20189_();

        double feetY = target.m_20186_();
        // When m_20159_ is true for the target, the floor search is skipped and the aim falls back
        // to the feet.
        double floorSurfaceY = target.m_20159_() ? Double.NaN : findNearbyFloorSurface(level, this.clientAimX, feetY, this.clientAimZ);
        // With no floor found (NaN), the aim sits 0.08 above the feet.
        this.clientAimY = Double.isFinite(floorSurfaceY) ? floorSurfaceY + FLOOR_AIM_OFFSET : feetY + 0.08D;
        this.clientAimValid = true;
    }

    /**
     * Scans one block column downward. Example: feet at 64.0 scans from floor(64.25) = 64 down to
     * floor(60.0) = 60; a full block at 63 has its top at 64, drop 0, and is accepted.
     */
    private double findNearbyFloorSurface(Level level, double targetX, double feetY, double targetZ) {
        int blockX = Mth.m_14107_(targetX);
        int blockZ = Mth.m_14107_(targetZ);
        // Start slightly above the feet, then scan downward only for a short fall/slope range.
        int startY = Mth.m_14107_(feetY + 0.25D);
        int minimumY = Mth.m_14107_(feetY - MAX_CLIENT_FLOOR_ANCHOR_DROP);
        for (int blockY = startY; blockY >= minimumY; blockY--) {
            this.clientFloorSamplePos.m_122178_(blockX, blockY, blockZ);
            if (!level.m_46805_(this.clientFloorSamplePos)) {
                // Do not invent an anchor across an unloaded vertical section.
                return Double.NaN;
            }
            VoxelShape collisionShape = level.m_8055_(this.clientFloorSamplePos)
                .m_60812_(level, this.clientFloorSamplePos);
            // Blocks with no collision, such as air, are passed over.
            if (collisionShape.m_83281_()) {
                continue;
            }
            double surfaceY = blockY + collisionShape.m_83297_(Direction.Axis.Y);
            double drop = feetY - surfaceY;
            // Accepts surfaces from 0.35 above the feet down to MAX_CLIENT_FLOOR_ANCHOR_DROP below
            // them.
            if (drop >= -0.35D && drop <= MAX_CLIENT_FLOOR_ANCHOR_DROP) {
                return surfaceY;
            }
            // A collision outside the allowed drop range is not a floor anchor; keep searching lower.
        }
        return Double.NaN;
    }

    @Nullable
    private Player resolveClientTarget(Level level) {
        // The client follows only what the server resolved; with no UUID the light returns home.
        if (this.resolvedTargetUuid == null) {
            return null;
        }
        if (this.isValidClientTarget(level, this.clientTargetPlayer)) {
            return this.clientTargetPlayer;
        }
        // Falls back to scanning this level's players for the resolved UUID when the cached
        // instance is no longer valid.
        for (Player player : level.m_6907_()) {
            if (this.resolvedTargetUuid.equals(player.m_20148_()) && this.isValidClientTarget(level, player)) {
                return player;
            }
        }
        // No valid player instance: keep the light at home instead of chasing the last entity instance.
        return null;
    }

    private boolean isValidClientTarget(Level level, @Nullable Player player) {
        // The UUID check also rejects a cached player left over from a previous target after
        // loadResolvedTarget changes the UUID.
        if (player == null || player.m_9236_() != level || !player.m_6084_() || player.m_5833_()
            || !player.m_20148_().equals(this.resolvedTargetUuid)) {
            return false;
        }
        double range = this.settings.trackingRangeBlocks();
        return player.m_20275_(this.f_58858_.m_123341_() + 0.5D, this.f_58858_.m_123342_() + 0.5D, this.f_58858_.m_123343_() + 0.5D) <= range * range;
    }

    private static float moveAngleTowards(float current, float target, float maxStep) {
        // Wraps the difference before clamping so pan turns the short way. Example: 170 toward
        // -170 wraps to +20, then moves at most maxStep.
        return current + Mth.m_14036_(Mth.m_14177_(target - current), -maxStep, maxStep);
    }

    private static float moveTowards(float current, float target, float maxStep) {
        // Tilt is not wrapped because its target is clamped to -15..90.
        return current + Mth.m_14036_(target - current, -maxStep, maxStep);
    }

    public TrackingSpotlightSettings getSettings() {
        return this.settings;
    }

    @Nullable
    public UUID getResolvedTargetUuid() {
        return this.resolvedTargetUuid;
    }

    public String getResolvedTargetName() {
        return this.resolvedTargetName;
    }

    @Nullable
    public BlockPos getSyncControllerPos() {
        return this.syncControllerPos;
    }

    @Nullable
    public Player getClientTargetPlayer() {
        return this.clientTargetPlayer;
    }

    public float getRenderPan(float partialTick) {
        // Wrapped interpolation. Example: previous 179 and current -179 give a difference of +2,
        // so the beam sweeps through 180 rather than all the way back around.
        return this.previousClientPan + Mth.m_14177_(this.clientPan - this.previousClientPan) * partialTick;
    }

    public float getRenderTilt(float partialTick) {
        return Mth.m_14179_(partialTick, this.previousClientTilt, this.clientTilt);
    }

    public boolean hasClientTrackingAim() {
        return this.clientAimValid;
    }

    public double getRenderAimX(float partialTick) {
        // Without a valid previous aim, the current point is returned as is, so a new or changed
        // target is drawn without blending from an old position.
        return this.previousClientAimValid ? Mth.m_14139_(partialTick, this.previousClientAimX, this.clientAimX) : this.clientAimX;
    }

    public double getRenderAimY(float partialTick) {
        return this.previousClientAimValid ? Mth.m_14139_(partialTick, this.previousClientAimY, this.clientAimY) : this.clientAimY;
    }

    public double getRenderAimZ(float partialTick) {
        return this.previousClientAimValid ? Mth.m_14139_(partialTick, this.previousClientAimZ, this.clientAimZ) : this.clientAimZ;
    }

    /**
     * Applies requested settings and notifies clients only when settings or the controller changed.
     */
    public void applySettings(TrackingSpotlightSettings requested, BlockPos controllerPos, boolean speakerActive) {
        // In speaker-sync mode the requested active flag is replaced by the speaker's state.
        TrackingSpotlightSettings applied = requested.syncWithSpeaker() ? requested.withActive(speakerActive) : requested;
        BlockPos normalizedController = controllerPos.m_7949_();
        // Computed before the fields are overwritten, so it compares the old settings and
        // controller with the new ones.
        boolean changed = !this.settings.equals(applied) || !normalizedController.equals(this.syncControllerPos);
        this.settings = applied;
        this.syncControllerPos = normalizedController;
        this.updateActiveBlockState(applied.active());
        // FIXED mode drops the resolved target at once instead of waiting for the next server
        // refresh.
        if (TrackingSpotlightMode.byId(applied.mode()) == TrackingSpotlightMode.FIXED) {
            this.resolvedTargetUuid = null;
            this.resolvedTargetName = "";
        }
        if (changed) {
            this.syncState();
        }
    }

    /**
     * Rebinds to a controller, and in sync mode adopts its active state; a sync is sent only if
     * either the controller or the state changed.
     */
    public void refreshSpeakerConnection(BlockPos controllerPos, boolean speakerActive) {
        BlockPos normalizedController = controllerPos.m_7949_();
        boolean changed = !normalizedController.equals(this.syncControllerPos);
        this.syncControllerPos = normalizedController;
        if (this.settings.syncWithSpeaker() && this.settings.active() != speakerActive) {
            this.settings = this.settings.withActive(speakerActive);
            this.updateActiveBlockState(speakerActive);
            changed = true;
        }
        if (changed) {
            this.syncState();
        }
    }

    public void applySpeakerSync(BlockPos controllerPos, boolean speakerActive) {
        // Ignored unless sync is enabled and the caller is exactly the linked controller, so other
        // speakers on the network cannot switch this light.
        if (!this.settings.syncWithSpeaker() || this.syncControllerPos == null
            || !this.syncControllerPos.equals(controllerPos)) {
            return;
        }
        if (this.settings.active() != speakerActive) {
            this.settings = this.settings.withActive(speakerActive);
            this.updateActiveBlockState(speakerActive);
            this.syncState();
        }
    }

    public void turnOffAfterLinkLost() {
        // Only a synced light that is currently on is switched off; the link position itself is
        // kept.
        if (!this.settings.syncWithSpeaker() || !this.settings.active()) {
            return;
        }
        this.settings = this.settings.withActive(false);
        this.updateActiveBlockState(false);
        this.syncState();
    }

    private void updateActiveBlockState(boolean active) {
        // Server only; the ACTIVE property is written only if the state has it and its value
        // differs, which avoids pointless block updates.
        if (this.f_58857_ == null || this.f_58857_.f_46443_) {
            return;
        }
        BlockState state = this.m_58900_();
        if (state.m_61138_(TrackingSpotlightBlock.ACTIVE)
            && state.m_61143_(TrackingSpotlightBlock.ACTIVE) != active) {
            this.f_58857_.m_7731_(this.f_58858_, state.m_61124_(TrackingSpotlightBlock.ACTIVE, active), 3);
        }
    }

    private void syncState() {
        // Marks the entity for saving, then sends a block update with flag 3 so that clients
        // receive the new update tag.
        this.m_6596_();
        if (this.f_58857_ != null) {
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
        }
    }

    private void syncTransientTarget() {
        if (this.f_58857_ != null) {
            // Target changes are not saved, so the entity is not marked dirty; flag 2 only sends
            // the update to clients.
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 2);
        }
    }

    public static List<TrackingSpotlightBlockEntity> getLoadedSpotlights(@Nullable Level level) {
        List<TrackingSpotlightBlockEntity> spotlights = new ArrayList<>();
        collectLoadedSpotlights(level, spotlights);
        return spotlights;
    }

    public static void collectLoadedSpotlights(@Nullable Level level, List<TrackingSpotlightBlockEntity> destination) {
        // Locks the synchronized set for the whole iteration, as the synchronized wrapper
        // requires.
        synchronized (LOADED_SPOTLIGHTS) {
            for (TrackingSpotlightBlockEntity spotlight : LOADED_SPOTLIGHTS) {
                // Keeps only instances that are not removed and whose level is the same object as
                // the one given; a null level matches instances without a level.
                if (spotlight != null && !spotlight.m_58901_() && spotlight.m_58904_() == level) {
                    destination.add(spotlight);
                }
            }
        }
    }

    public static void handleNetworkChanged(Level level) {
        if (level == null || level.f_46443_) {
            return;
        }
        // Collects synced lights keyed by normalized position; those still in this map after the
        // walk have lost their controller.
        Map<BlockPos, TrackingSpotlightBlockEntity> pending = new HashMap<>();
        for (TrackingSpotlightBlockEntity spotlight : getLoadedSpotlights(level)) {
            if (spotlight.settings.syncWithSpeaker() && spotlight.syncControllerPos != null) {
                pending.put(spotlight.m_58899_().m_7949_(), spotlight);
            }
        }
        if (pending.isEmpty()) {
            return;
        }

        Set<BlockPos> processedSpeakers = new HashSet<>();
        for (StageBoxSpeakerBlockEntity speaker : StageBoxSpeakerBlockEntity.getLoadedSpeakers(level)) {
            // Each wire network is walked once; every speaker on it is marked as processed below,
            // so later speakers of the same network are skipped.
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
            for (TrackingSpotlightBlockEntity connected : network.trackingSpotlights()) {
                TrackingSpotlightBlockEntity pendingSpotlight = pending.get(connected.m_58899_());
                if (pendingSpotlight == null) {
                    continue;
                }
                // The lookup uses the stored controller position, so only that exact speaker
                // counts, not just any speaker on the same network.
                StageBoxSpeakerBlockEntity controller = networkSpeakers.get(pendingSpotlight.syncControllerPos);
                if (controller != null) {
                    // Sync is restored only when the exact previously linked controller is reachable again.
                    pendingSpotlight.applySpeakerSync(
                        controller.m_58899_(),
                        controller.isActive());
                    // A light that was re-synced is removed so the final loop does not turn it
                    // off.
                    pending.remove(connected.m_58899_());
                }
            }
        }

        // Synced lights that no walked network links to their controller are switched off.
        for (TrackingSpotlightBlockEntity disconnected : pending.values()) {
            disconnected.turnOffAfterLinkLost();
        }
    }
}
