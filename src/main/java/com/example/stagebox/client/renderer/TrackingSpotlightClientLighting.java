/*
 * Computes each loaded tracking spotlight's beam on the client once per frame, caches it, and uses
 * the cached beams to brighten and tint entities standing in them. prepareFrame runs at the
 * AFTER_SKY stage, advances a generation counter, rebuilds ACTIVE_BEAMS and drops map entries that
 * were not stamped this frame. getRenderData shares that cache and refreshes a beam on demand if
 * the frame has not reached it yet. adjustPackedLight and getEntityHighlightColor only read
 * ACTIVE_BEAMS, so they see beams only after one of those two has run for the cached level. All
 * state is static and belongs to a single Level, and switching level or calling clear wipes it.
 */
package com.example.stagebox.client.renderer;

import com.example.stagebox.block.TrackingSpotlightBlock;
import com.example.stagebox.block.entity.TrackingSpotlightBlockEntity;
import com.example.stagebox.spotlight.TrackingSpotlightSettings;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;

public final class TrackingSpotlightClientLighting {
    /**
     * Offsets from the block's corner to the head's pivot. LENS_OFFSET is how far along the aim
     * direction the beam starts from that pivot, and START_RADIUS is the beam radius there.
     */
    static final double PIVOT_X = 0.5D;
    static final double PIVOT_Y = 0.5D;
    static final double PIVOT_Z = 0.5D;
    static final double LENS_OFFSET = 0.385D;
    static final double START_RADIUS = 0.075D;

    /**
     * The trace tests one block cell every half block of beam, so a 32-block beam takes at most 64
     * samples.
     */
    private static final double RAY_STEP = 0.5D;
    /**
     * Caps only the growth term; the 0.16 base is added on top, so an end radius never exceeds
     * 10.16.
     */
    private static final double MAX_BEAM_END_RADIUS = 10.0D;
    /**
     * Keyed by the spotlight's packed position long. Entries outlive a frame so BeamData objects
     * are reused rather than reallocated.
     */
    private static final Long2ObjectOpenHashMap<BeamData> BEAMS_BY_POSITION = new Long2ObjectOpenHashMap<>();
    /**
     * Only beams whose update succeeded this frame; these are the ones that light entities.
     */
    private static final List<BeamData> ACTIVE_BEAMS = new ArrayList<>();
    private static final List<TrackingSpotlightBlockEntity> SPOTLIGHT_SCRATCH = new ArrayList<>();
    private static @Nullable Level cachedLevel;
    /**
     * A BeamData whose generation differs from this value was not refreshed in the current frame.
     */
    private static long frameGeneration;

    private TrackingSpotlightClientLighting() {
    }

    public static void prepareFrame(RenderLevelStageEvent event) {
        // Every other stage returns at once, so the per-frame work happens once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) {
            return;
        }
        Level level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            clearInternal();
            return;
        }
        // Position keys from another level would point at unrelated blocks, so the cache is
        // dropped when the level changes.
        if (cachedLevel != level) {
            clearInternal();
            cachedLevel = level;
        }
        frameGeneration++;
        // ACTIVE_BEAMS is rebuilt, but BEAMS_BY_POSITION is kept so existing BeamData objects are
        // updated in place.
        ACTIVE_BEAMS.clear();
        SPOTLIGHT_SCRATCH.clear();
        TrackingSpotlightBlockEntity.collectLoadedSpotlights(level, SPOTLIGHT_SCRATCH);
        for (TrackingSpotlightBlockEntity spotlight : SPOTLIGHT_SCRATCH) {
            updateBeam(level, spotlight, event.getPartialTick());
        }
        SPOTLIGHT_SCRATCH.clear();

        // Any entry left with an old generation belongs to a spotlight that was not collected this
        // frame, so it is removed. Inactive spotlights that were collected keep their entry,
        // because updateBeam stamps the generation before it checks the settings.
        ObjectIterator<BeamData> iterator = BEAMS_BY_POSITION.values().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().generation != frameGeneration) {
                iterator.remove();
            }
        }
    }

    /**
     * Returns this frame's beam for the block renderer, computing it lazily if prepareFrame has
     * not covered it. It returns null when the spotlight has no level, the beam is off, or the
     * beam is too short. A beam that already failed this frame is not retried, because update
     * zeroed its length and the stamp now matches.
     */
    static @Nullable BeamData getRenderData(TrackingSpotlightBlockEntity spotlight, float partialTick) {
        Level level = spotlight.m_58904_();
        if (level == null) {
            return null;
        }
        if (cachedLevel != level) {
            clearInternal();
            cachedLevel = level;
            // Starts a new generation after the reset, so the beams built from here on are stamped
            // with a value other than the reset 0.
            frameGeneration++;
        }
        BeamData data = BEAMS_BY_POSITION.get(spotlight.m_58899_().m_121878_());
        if (data == null || data.generation != frameGeneration) {
            data = updateBeam(level, spotlight, partialTick);
        }
        // Uses the same 0.02 cut-off as update, so a beam that is too short is never drawn.
        return data != null && data.length > 0.02D ? data : null;
    }

    /**
     * Raises the light level taken from originalPackedLight to the brightest beam on the entity.
     * For example, strength 0.6 gives round(9.0) = 9, so an original level of 4 becomes 9 and the
     * other packed component is reused unchanged. Strength can exceed 1, up to 2× brightness, so
     * the result is clamped to 15. The loop stops early at 15, and the original int is returned
     * untouched when no beam raised the level.
     */
    public static int adjustPackedLight(Entity entity, float partialTick, int originalPackedLight) {
        if (entity.m_9236_() != cachedLevel || ACTIVE_BEAMS.isEmpty()) {
            return originalPackedLight;
        }
        // x, yBottom and z are the entity's previous and current coordinates blended by
        // partialTick, with the Y value taken at the feet.
        double x = Mth.m_14139_(partialTick, entity.f_19854_, entity.m_20185_());
        double yBottom = Mth.m_14139_(partialTick, entity.f_19855_, entity.m_20186_());
        double z = Mth.m_14139_(partialTick, entity.f_19856_, entity.m_20189_());
        // Half the entity's width, with a 0.2 floor so very thin entities can still overlap a
        // beam.
        double radius = Math.max(0.2D, entity.m_20205_() * 0.5D);
        int enhancedBlockLight = LightTexture.m_109883_(originalPackedLight);
        for (BeamData beam : ACTIVE_BEAMS) {
            float strength = beam.getEntityStrength(entity.m_9236_(), x, yBottom, z, entity.m_20206_(), radius);
            enhancedBlockLight = Math.max(enhancedBlockLight, Mth.m_14045_(Math.round(15.0F * strength), 0, 15));
            if (enhancedBlockLight >= 15) {
                break;
            }
        }
        if (enhancedBlockLight == LightTexture.m_109883_(originalPackedLight)) {
            return originalPackedLight;
        }
        return LightTexture.m_109885_(enhancedBlockLight, LightTexture.m_109894_(originalPackedLight));
    }

    /**
     * Returns an ARGB tint using the colour of the single strongest beam. Alpha is 255 × min(0.55,
     * 0.35 × strength): strength 1 gives 89, and strength 2 gives 0.7, capped to 0.55, which is
     * 140. Each RGB channel is scaled by 0.45, so 0xFF8000 becomes red 115, green 58, blue 0. When
     * no beam touches the entity, strongest stays 0, so the result is 0.
     */
    public static int getEntityHighlightColor(Entity entity, float partialTick) {
        if (entity.m_9236_() != cachedLevel || ACTIVE_BEAMS.isEmpty()) {
            return 0;
        }
        double x = Mth.m_14139_(partialTick, entity.f_19854_, entity.m_20185_());
        double yBottom = Mth.m_14139_(partialTick, entity.f_19855_, entity.m_20186_());
        double z = Mth.m_14139_(partialTick, entity.f_19856_, entity.m_20189_());
        double radius = Math.max(0.2D, entity.m_20205_() * 0.5D);
        float strongest = 0.0F;
        int color = 0;
        for (BeamData beam : ACTIVE_BEAMS) {
            float strength = beam.getEntityStrength(entity.m_9236_(), x, yBottom, z, entity.m_20206_(), radius);
            if (strength > strongest) {
                strongest = strength;
                color = beam.colorRgb;
            }
        }
        int alpha = Math.round(255.0F * Math.min(0.55F, 0.35F * strongest));
        float tintStrength = 0.45F;
        int red = Math.round(((color >> 16) & 0xFF) * tintStrength);
        int green = Math.round(((color >> 8) & 0xFF) * tintStrength);
        int blue = Math.round((color & 0xFF) * tintStrength);
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    /**
     * Ignores calls for any level other than the cached one, so clearing a different level does
     * not wipe the current caches.
     */
    public static void clear(Level level) {
        if (cachedLevel == level) {
            clearInternal();
        }
    }

    /**
     * Creates the map entry if it is missing and stamps the generation before updating. That way a
     * disabled beam still counts as seen and survives the sweep, but only a successful update
     * joins ACTIVE_BEAMS.
     */
    private static @Nullable BeamData updateBeam(Level level, TrackingSpotlightBlockEntity spotlight, float partialTick) {
        TrackingSpotlightSettings settings = spotlight.getSettings();
        long positionKey = spotlight.m_58899_().m_121878_();
        BeamData data = BEAMS_BY_POSITION.get(positionKey);
        if (data == null) {
            data = new BeamData(positionKey);
            BEAMS_BY_POSITION.put(positionKey, data);
        }
        data.generation = frameGeneration;
        if (!data.update(level, spotlight, partialTick, settings)) {
            return null;
        }
        ACTIVE_BEAMS.add(data);
        return data;
    }

    private static void clearInternal() {
        cachedLevel = null;
        frameGeneration = 0L;
        BEAMS_BY_POSITION.clear();
        ACTIVE_BEAMS.clear();
        SPOTLIGHT_SCRATCH.clear();
    }

    /**
     * Mutable per-spotlight beam state that update rewrites in place. samplePos is reused by every
     * trace so that marching does not allocate a new position per sample.
     */
    static final class BeamData {
        final long sourcePosition;
        final BlockPos.MutableBlockPos samplePos = new BlockPos.MutableBlockPos();
        long generation;
        double startX;
        double startY;
        double startZ;
        /**
         * The direction is built from the cosine and sine of tilt and yaw, so it has unit length.
         * The axial distances elsewhere rely on that.
         */
        double directionX;
        double directionY;
        double directionZ;
        /**
         * Distance from the start point along the direction to where the beam ends.
         */
        double length;
        double outerEndRadius;
        boolean hasSurfaceHit;
        /**
         * The surface fields are only meaningful while hasSurfaceHit is true.
         */
        double surfaceX;
        double surfaceY;
        double surfaceZ;
        int surfaceNormalX;
        int surfaceNormalY;
        int surfaceNormalZ;
        int brightnessPercent;
        int colorRgb;
        /**
         * The aim fields are written only when hasTrackingAim is true; otherwise they keep older
         * values.
         */
        boolean hasTrackingAim;
        double aimX;
        double aimY;
        double aimZ;
        @Nullable UUID targetUuid;

        private BeamData(long sourcePosition) {
            this.sourcePosition = sourcePosition;
        }

        /**
         * Returns false, leaving the beam out of ACTIVE_BEAMS, when the spotlight is off, has zero
         * brightness, or traces to 0.02 blocks or less. The first case zeroes length so that
         * getRenderData also rejects the beam.
         */
        private boolean update(Level level, TrackingSpotlightBlockEntity spotlight, float partialTick, TrackingSpotlightSettings settings) {
            if (!settings.active() || settings.brightnessPercent() <= 0) {
                length = 0.0D;
                hasSurfaceHit = false;
                return false;
            }
            BlockState state = spotlight.m_58900_();
            // States without FACING fall back to NORTH.
            Direction facing = state.m_61138_(TrackingSpotlightBlock.FACING)
                ? state.m_61143_(TrackingSpotlightBlock.FACING)
                : Direction.NORTH;
            // Yaw is the facing's angle plus the render pan, in degrees. Yaw 0 with tilt 0 gives
            // direction (0, 0, 1), while tilt 90 gives (≈0, -1, 0), so positive tilt aims down.
            double worldYaw = Math.toRadians(facing.m_122435_() + spotlight.getRenderPan(partialTick));
            double tilt = Math.toRadians(spotlight.getRenderTilt(partialTick));
            double horizontal = Math.cos(tilt);
            directionX = -Math.sin(worldYaw) * horizontal;
            directionY = -Math.sin(tilt);
            directionZ = Math.cos(worldYaw) * horizontal;
            // The lens sits 0.385 from the block's centre along the aim. Facing +Z with no tilt,
            // startZ is pos.z + 0.885.
            startX = spotlight.m_58899_().m_123341_() + PIVOT_X + directionX * LENS_OFFSET;
            startY = spotlight.m_58899_().m_123342_() + PIVOT_Y + directionY * LENS_OFFSET;
            startZ = spotlight.m_58899_().m_123343_() + PIVOT_Z + directionZ * LENS_OFFSET;
            brightnessPercent = settings.brightnessPercent();
            colorRgb = settings.colorRgb();
            hasTrackingAim = spotlight.hasClientTrackingAim();
            targetUuid = hasTrackingAim ? spotlight.getResolvedTargetUuid() : null;
            if (hasTrackingAim) {
                aimX = spotlight.getRenderAimX(partialTick);
                aimY = spotlight.getRenderAimY(partialTick);
                aimZ = spotlight.getRenderAimZ(partialTick);
            }
            // The size percent is clamped to the settings' range and then made a fraction, so 100%
            // becomes 1.0.
            double sizeScale = Mth.m_14045_(settings.beamSizePercent(), TrackingSpotlightSettings.MIN_BEAM_SIZE, TrackingSpotlightSettings.MAX_BEAM_SIZE) / 100.0D;
            double requestedLength = settings.beamRangeBlocks();
            // With range 32 and size 1.0, the radius is 0.16 + 32 × 0.023 = 0.896. With range 500,
            // the growth term of 11.5 is capped to 10.
            outerEndRadius = 0.16D + Math.min(MAX_BEAM_END_RADIUS, requestedLength * (0.008D + sizeScale * 0.015D));
            traceBeam(level, spotlight.m_58899_(), requestedLength);
            if (length <= 0.02D) {
                return false;
            }
            if (length < requestedLength) {
                // Keep the end size proportional to the shortened beam so the
                // truncation looks like the light simply reached that surface.
                outerEndRadius = 0.16D + Math.min(MAX_BEAM_END_RADIUS, length * (0.008D + sizeScale * 0.015D));
            }
            return true;
        }

        /**
         * Marches sample points from the lens and stops at the first cell that fails the level
         * check or has a collision shape, ignoring the spotlight's own block. If nothing stops it,
         * length stays at the requested range and hasSurfaceHit stays false.
         */
        private void traceBeam(Level level, BlockPos sourcePos, double requestedLength) {
            hasSurfaceHit = false;
            length = requestedLength;
            double previousDistance = 0.0D;
            for (double distance = RAY_STEP; distance <= requestedLength; distance += RAY_STEP) {
                double sampleX = startX + directionX * distance;
                double sampleY = startY + directionY * distance;
                double sampleZ = startZ + directionZ * distance;
                samplePos.m_122178_(Mth.m_14107_(sampleX), Mth.m_14107_(sampleY), Mth.m_14107_(sampleZ));
                // The beam ends at the last sample that passed, not at this one.
                if (!level.m_46805_(samplePos)) {
                    length = previousDistance;
                    return;
                }
                // The spotlight's own block would otherwise stop the beam at the first sample.
                if (samplePos.equals(sourcePos)) {
                    previousDistance = distance;
                    continue;
                }
                VoxelShape collisionShape = level.m_8055_(samplePos).m_60812_(level, samplePos);
                if (!collisionShape.m_83281_()) {
                    // The shape is clipped with the full-length ray, so the hit point is exact
                    // within this cell rather than rounded to the sample.
                    Vec3 rayStart = new Vec3(startX, startY, startZ);
                    Vec3 rayEnd = new Vec3(
                        startX + directionX * requestedLength,
                        startY + directionY * requestedLength,
                        startZ + directionZ * requestedLength
                    );
                    BlockHitResult hit = collisionShape.m_83220_(rayStart, rayEnd, samplePos);
                    if (hit != null) {
                        Vec3 hitLocation = hit.m_82450_();
                        surfaceX = hitLocation.f_82479_;
                        surfaceY = hitLocation.f_82480_;
                        surfaceZ = hitLocation.f_82481_;
                        Direction normal = hit.m_82434_();
                        surfaceNormalX = normal.m_122429_();
                        surfaceNormalY = normal.m_122430_();
                        surfaceNormalZ = normal.m_122431_();
                        // Pulls the end back by 0.012 so it stops just in front of the surface.
                        length = Math.max(0.0D, hitLocation.m_82554_(rayStart) - 0.012D);
                    } else {
                        // The sample fell in this cell but the ray missed the actual shape. The
                        // surface is estimated 0.55 step back, never before the previous sample:
                        // at distance 6.0 with a previous sample of 5.5, the estimate is max(5.5,
                        // 5.725) = 5.725.
                        setFallbackSurface(Math.max(previousDistance, distance - RAY_STEP * 0.55D));
                    }
                    hasSurfaceHit = true;
                    return;
                }
                previousDistance = distance;
            }
        }

        private void setFallbackSurface(double hitDistance) {
            length = Math.max(0.0D, hitDistance - 0.012D);
            surfaceX = startX + directionX * hitDistance;
            surfaceY = startY + directionY * hitDistance;
            surfaceZ = startZ + directionZ * hitDistance;
            // The normal is taken from the reversed beam direction, so the surface faces back
            // toward the lens. A beam pointing straight down gets an upward normal.
            Direction normal = Direction.m_122372_((float) -directionX, (float) -directionY, (float) -directionZ);
            surfaceNormalX = normal.m_122429_();
            surfaceNormalY = normal.m_122430_();
            surfaceNormalZ = normal.m_122431_();
        }

        /**
         * Widens linearly from START_RADIUS at the lens to outerEndRadius at the end. With length
         * 10 and end radius 0.9, axial 5 gives 0.075 + 0.5 × 0.825 = 0.4875. Zero length returns
         * START_RADIUS instead of dividing by it.
         */
        double radiusAt(double axialDistance) {
            if (length <= 0.00001D) {
                return START_RADIUS;
            }
            double progress = Mth.m_14008_(axialDistance / length, 0.0D, 1.0D);
            return Mth.m_14139_(progress, START_RADIUS, outerEndRadius);
        }

        /**
         * Returns a 0 to 1 factor for the camera's position. lensFade rises from 0 within 0.18 of
         * the lens to 1 at 1.35. Inside the cone, the factor runs from 0.055 at the axis to 0.18
         * at the edge, then ramps to 1 within 0.35 outside it. The smaller of the two factors
         * wins.
         */
        float getCameraFade(double cameraX, double cameraY, double cameraZ) {
            double relativeX = cameraX - startX;
            double relativeY = cameraY - startY;
            double relativeZ = cameraZ - startZ;
            double distanceSqr = relativeX * relativeX + relativeY * relativeY + relativeZ * relativeZ;
            float lensFade = smoothStep(0.18D, 1.35D, Math.sqrt(distanceSqr));
            double axial = relativeX * directionX + relativeY * directionY + relativeZ * directionZ;
            // Beyond 0.35 before the lens or past the end, only the lens distance matters.
            if (axial < -0.35D || axial > length + 0.35D) {
                return lensFade;
            }
            double clampedAxial = Mth.m_14008_(axial, 0.0D, length);
            // Since the direction has unit length, the squared distance minus the squared axial
            // part leaves the squared distance from the axis.
            double radialSqr = Math.max(0.0D, distanceSqr - axial * axial);
            double radial = Math.sqrt(radialSqr);
            double radius = radiusAt(clampedAxial);
            float coneFade = 1.0F;
            if (radial <= radius) {
                float centerToEdge = radius <= 0.00001D ? 0.0F : (float) (radial / radius);
                coneFade = Mth.m_14179_(smoothStep(0.15D, 1.0D, centerToEdge), 0.055F, 0.18F);
            } else if (radial < radius + 0.35D) {
                coneFade = Mth.m_14179_(smoothStep(0.0D, 0.35D, radial - radius), 0.18F, 1.0F);
            }
            return Math.min(lensFade, coneFade);
        }

        /**
         * Projects the feet onto the beam axis. The head projection adds height × directionY,
         * because the head is straight above the feet. If the whole body lies before the lens or
         * past the end, the result is 0. Otherwise it tests three axial points and keeps the best
         * overlap. It requires a clear line from the lens to mid-height, then scales by
         * brightness, clamped to 0 to 2. For example, overlap 1 at 150% gives 1.5.
         */
        private float getEntityStrength(
            Level level,
            double entityX,
            double entityFeetY,
            double entityZ,
            double entityHeight,
            double entityRadius
        ) {
            double entityHeadY = entityFeetY + entityHeight;
            double feetAxial = (entityX - startX) * directionX
                + (entityFeetY - startY) * directionY
                + (entityZ - startZ) * directionZ;
            double headAxial = feetAxial + entityHeight * directionY;
            if (Math.max(feetAxial, headAxial) <= 0.0D || Math.min(feetAxial, headAxial) >= length) {
                return 0.0F;
            }
            double horizontalDirectionSqr = directionX * directionX + directionZ * directionZ;
            // Axial position nearest the entity in the horizontal plane. For a beam with almost no
            // horizontal component, it falls back to the midpoint of the feet and head
            // projections.
            double closestHorizontalAxial = horizontalDirectionSqr > 0.000001D
                ? ((entityX - startX) * directionX + (entityZ - startZ) * directionZ) / horizontalDirectionSqr
                : (feetAxial + headAxial) * 0.5D;
            float overlap = Math.max(
                entityOverlapAt(closestHorizontalAxial, entityX, entityFeetY, entityHeadY, entityZ, entityRadius),
                Math.max(
                    entityOverlapAt(feetAxial, entityX, entityFeetY, entityHeadY, entityZ, entityRadius),
                    entityOverlapAt(headAxial, entityX, entityFeetY, entityHeadY, entityZ, entityRadius)
                )
            );
            if (overlap <= 0.0F || !hasEntitySightLine(level, entityX, entityFeetY + entityHeight * 0.5D, entityZ)) {
                return 0.0F;
            }
            return overlap * Mth.m_14036_(brightnessPercent / 100.0F, 0.0F, 2.0F);
        }

        /**
         * The callback runs for each block position on the segment: null continues, FALSE stops.
         * It stops on a failed level check or on a shape the segment clips. The spotlight's own
         * block is skipped, and the final lambda yields TRUE when nothing stopped the walk.
         */
        private boolean hasEntitySightLine(Level level, double x, double y, double z) {
            Vec3 from = new Vec3(startX, startY, startZ);
            Vec3 to = new Vec3(x, y, z);
            return BlockGetter.<Boolean, Level>m_151361_(from, to, level, (rayLevel, pos) -> {
                if (!rayLevel.m_46805_(pos)) {
                    return Boolean.FALSE;
                }
                if (pos.m_121878_() == sourcePosition) {
                    return null;
                }
                VoxelShape shape = rayLevel.m_8055_(pos).m_60812_(rayLevel, pos);
                return !shape.m_83281_() && shape.m_83220_(from, to, pos) != null ? Boolean.FALSE : null;
            }, rayLevel -> Boolean.TRUE);
        }

        /**
         * The vertical gap is measured to the beam point's Y clamped into the feet-to-head span,
         * so any height along the body counts as level with the beam. Overlap is 1 within radius −
         * entityRadius and 0 beyond radius + entityRadius. With radius 0.5 and entity radius 0.3,
         * a distance of 0.5 gives 0.5.
         */
        private float entityOverlapAt(
            double axial,
            double entityX,
            double entityFeetY,
            double entityHeadY,
            double entityZ,
            double entityRadius
        ) {
            if (axial <= 0.0D || axial >= length) {
                return 0.0F;
            }
            double beamX = startX + directionX * axial;
            double beamY = startY + directionY * axial;
            double beamZ = startZ + directionZ * axial;
            double deltaX = beamX - entityX;
            double deltaY = beamY - Mth.m_14008_(beamY, entityFeetY, entityHeadY);
            double deltaZ = beamZ - entityZ;
            double distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);
            double radius = radiusAt(axial);
            return 1.0F - smoothStep(Math.max(0.0D, radius - entityRadius), radius + entityRadius, distance);
        }

        /**
         * Hermite smoothstep 3t² − 2t³ on t clamped to 0 to 1, so it returns 0 at or below edge0
         * and 1 at or above edge1.
         */
        private static float smoothStep(double edge0, double edge1, double value) {
            double normalized = Mth.m_14008_((value - edge0) / (edge1 - edge0), 0.0D, 1.0D);
            return (float) (normalized * normalized * (3.0D - 2.0D * normalized));
        }
    }
}
