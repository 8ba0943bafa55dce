/*
 * Draws connected pixel-light groups as colored panels on the exposed faces of their blocks, in
 * one batched pass after entities each frame. render gets a per-level ClientCache, which rebuilds
 * its groups and per-section member arrays only when PixelLightNetworkManager reports a new
 * topology revision. Each group's GroupFrameState is prepared once per frame from that group's
 * settings and the animation time. Each visible member then asks its group's frame for a color by
 * member index, and renderExposedFaces emits quads only for faces not shared with the same
 * component. The single static cache belongs to one Level; clear or clearAll drops it, and
 * getCache replaces it when the level changes.
 */
package com.example.stagebox.client.renderer;

import com.example.stagebox.block.entity.PixelLightBlockEntity;
import com.example.stagebox.pixel.PixelLightColor;
import com.example.stagebox.pixel.PixelLightMode;
import com.example.stagebox.pixel.PixelLightNetworkManager;
import com.example.stagebox.pixel.PixelLightNetworkManager.PixelLightComponent;
import com.example.stagebox.pixel.PixelLightSettings;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Holds only static members; the private constructor prevents instances, and all state between
 * frames lives in currentCache.
 */
public final class PixelLightBatchRenderer {
    /**
     * Only this sprite's UV bounds are used; the panel color comes entirely from the per-vertex
     * color passed to putVertex.
     */
    private static final ResourceLocation PANEL_TEXTURE = new ResourceLocation("minecraft",
            "block/white_concrete");
    /**
     * The same RenderType instance is used to obtain the consumer and to flush the batch at the
     * end of render, so both calls must keep referring to this one object.
     */
    private static final RenderType RENDER_TYPE =
            RenderType.m_110446_(InventoryMenu.f_39692_);

    /**
     * One bit per face, packed into a byte per member; all six flags fit in the low six bits, so
     * the byte cast in SectionBuilder.add keeps them intact.
     */
    private static final int FACE_NORTH = 1;
    private static final int FACE_SOUTH = 1 << 1;
    private static final int FACE_WEST = 1 << 2;
    private static final int FACE_EAST = 1 << 3;
    private static final int FACE_UP = 1 << 4;
    private static final int FACE_DOWN = 1 << 5;

    /**
     * Each panel covers 0.075 to 0.925 of the block along its two in-plane axes, leaving a border
     * of 0.075 around every face.
     */
    private static final float PANEL_MIN = 0.075F;
    private static final float PANEL_MAX = 0.925F;
    /**
     * The face plane is pushed 0.002 outside the unit cube, so the panel sits just in front of the
     * block's own face rather than sharing its plane.
     */
    private static final float PANEL_LOW = -0.002F;
    private static final float PANEL_HIGH = 1.002F;

    /**
     * Only one level's cache exists at a time; getCache compares Level by reference and builds a
     * fresh cache on any mismatch.
     */
    private static ClientCache currentCache;

    private PixelLightBatchRenderer() {}

    /**
     * Ignores every stage except AFTER_ENTITIES. It returns before requesting a buffer when there
     * is no level, no groups or sections, or no active group, so the buffer is only touched when
     * something can be drawn.
     */
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        Level level = minecraft.f_91073_;
        // Without a level the cache is discarded, so data from an earlier level is not kept.
        if (level == null) {
            clearAll();
            return;
        }

        ClientCache cache = getCache(level);
        // Must run before groups and sections are read, since a topology change swaps both lists.
        cache.rebuildIfNeeded();
        if (cache.groups.isEmpty() || cache.sections.isEmpty()) {
            return;
        }

        // Animation time is the value from level.m_46467_() plus the partial tick, e.g. 1000 and
        // 0.25 give 1000.25, so animations move between ticks rather than stepping once per tick.
        double animationTime = (double) level.m_46467_() + event.getPartialTick();
        int activeGroups = 0;
        // Settings are read from the level on every frame rather than cached, so setting changes
        // take effect without a rebuild. Each frame is prepared once here, so per-member
        // colorForIndex calls only read precomputed values.
        for (int i = 0; i < cache.groups.size(); i++) {
            GroupBatch group = cache.groups.get(i);
            PixelLightSettings settings = group.component.settings(level);
            group.frame.prepare(settings, animationTime, group.size);
            if (group.frame.active) {
                activeGroups++;
            }
        }
        // Returning here skips the atlas lookup and buffer request when every group is off or at
        // zero brightness.
        if (activeGroups == 0) {
            return;
        }

        TextureAtlasSprite sprite = minecraft.m_91258_(InventoryMenu.f_39692_)
                .apply(PANEL_TEXTURE);
        MultiBufferSource.BufferSource bufferSource =
                minecraft.m_91269_().m_110104_();
        VertexConsumer consumer = bufferSource.m_6299_(RENDER_TYPE);

        // Vertex positions are camera-relative, and these matrices from the event's pose stack
        // transform them and their normals.
        PoseStack.Pose pose = event.getPoseStack().m_85850_();
        Matrix4f poseMatrix = pose.m_252922_();
        Matrix3f normalMatrix = pose.m_252943_();
        Vec3 camera = event.getCamera().m_90583_();
        float u0 = sprite.m_118409_();
        float u1 = sprite.m_118410_();
        float v0 = sprite.m_118411_();
        float v1 = sprite.m_118412_();

        // Brackets the drawing loop with a push under this name and the matching m_7238_ call
        // below; any early return added between them would leave the pair unbalanced.
        minecraft.m_91307_().m_6180_("stagebox_pixel_batch");
        for (int sectionIndex = 0; sectionIndex < cache.sections.size(); sectionIndex++) {
            SectionBatch section = cache.sections.get(sectionIndex);
            // Culls a whole section against the frustum using its padded bounds, so hidden
            // sections cost only this one test.
            if (!event.getFrustum().m_113029_(section.bounds)) {
                continue;
            }

            for (int memberIndex = 0; memberIndex < section.count; memberIndex++) {
                // groupIds index into cache.groups, which is valid because rebuildIfNeeded
                // replaces groups and sections together from the same pass.
                GroupFrameState frame = cache.groups.get(section.groupIds[memberIndex]).frame;
                if (!frame.active) {
                    continue;
                }

                // The member index is the position's index within its component, not within this
                // section, so animation order follows the component.
                int color = frame.colorForIndex(section.memberIndexes[memberIndex]);
                // Subtracting the camera in double before casting keeps precision far from the
                // origin: x 30000005 with camera 30000000.5 gives exactly 4.5, whereas 30000005
                // cannot be held exactly as a float.
                float baseX = (float) (section.xs[memberIndex] - camera.f_82479_);
                float baseY = (float) (section.ys[memberIndex] - camera.f_82480_);
                float baseZ = (float) (section.zs[memberIndex] - camera.f_82481_);
                // The mask undoes sign extension of the stored byte; with only six flags the upper
                // bits are zero anyway.
                renderExposedFaces(consumer, poseMatrix, normalMatrix,
                        section.faceMasks[memberIndex] & 0xff,
                        baseX, baseY, baseZ, color, u0, u1, v0, v1);
            }
        }
        minecraft.m_91307_().m_7238_();
        // Flushes only this render type, so the quads queued above are drawn now rather than at
        // some later point.
        bufferSource.m_109912_(RENDER_TYPE);
    }

    /**
     * Drops the cache only when it belongs to this exact Level instance; a cache for another level
     * is left alone.
     */
    public static void clear(Level level) {
        if (currentCache != null && currentCache.level == level) {
            currentCache = null;
        }
    }

    public static void clearAll() {
        currentCache = null;
    }

    /**
     * A new cache starts with revision Long.MIN_VALUE, so its first rebuildIfNeeded rebuilds
     * unless the manager reports that same value.
     */
    private static ClientCache getCache(Level level) {
        if (currentCache == null || currentCache.level != level) {
            currentCache = new ClientCache(level);
        }
        return currentCache;
    }

    /**
     * A face counts as exposed when its neighbour is not in the same component; neighbours in
     * other components or non-light blocks count as exposed. For example, a member with component
     * neighbours only above and below gets NORTH|SOUTH|WEST|EAST, which is 15.
     */
    private static int createFaceMask(PixelLightComponent component, BlockPos pos) {
        int mask = 0;
        if (!component.contains(pos.m_121945_(Direction.NORTH))) mask |= FACE_NORTH;
        if (!component.contains(pos.m_121945_(Direction.SOUTH))) mask |= FACE_SOUTH;
        if (!component.contains(pos.m_121945_(Direction.WEST))) mask |= FACE_WEST;
        if (!component.contains(pos.m_121945_(Direction.EAST))) mask |= FACE_EAST;
        if (!component.contains(pos.m_121945_(Direction.UP))) mask |= FACE_UP;
        if (!component.contains(pos.m_121945_(Direction.DOWN))) mask |= FACE_DOWN;
        return mask;
    }

    /**
     * Unpacks 24-bit RGB once and emits one quad per set bit, up to six per member. The v bounds
     * are passed swapped, so the first two vertices of each quad get v1 and the last two get v0.
     */
    private static void renderExposedFaces(
            VertexConsumer consumer,
            Matrix4f poseMatrix,
            Matrix3f normalMatrix,
            int faceMask,
            float baseX,
            float baseY,
            float baseZ,
            int color,
            float u0,
            float u1,
            float v0,
            float v1
    ) {
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;

        // North face on the z = PANEL_LOW plane with normal -Z; the other five cases follow the
        // same pattern on their own axis and side.
        if ((faceMask & FACE_NORTH) != 0) {
            putQuad(consumer, poseMatrix, normalMatrix, red, green, blue,
                    baseX + PANEL_MAX, baseY + PANEL_MIN, baseZ + PANEL_LOW,
                    baseX + PANEL_MIN, baseY + PANEL_MIN, baseZ + PANEL_LOW,
                    baseX + PANEL_MIN, baseY + PANEL_MAX, baseZ + PANEL_LOW,
                    baseX + PANEL_MAX, baseY + PANEL_MAX, baseZ + PANEL_LOW,
                    u0, v1, u1, v0, 0.0F, 0.0F, -1.0F);
        }
        if ((faceMask & FACE_SOUTH) != 0) {
            putQuad(consumer, poseMatrix, normalMatrix, red, green, blue,
                    baseX + PANEL_MIN, baseY + PANEL_MIN, baseZ + PANEL_HIGH,
                    baseX + PANEL_MAX, baseY + PANEL_MIN, baseZ + PANEL_HIGH,
                    baseX + PANEL_MAX, baseY + PANEL_MAX, baseZ + PANEL_HIGH,
                    baseX + PANEL_MIN, baseY + PANEL_MAX, baseZ + PANEL_HIGH,
                    u0, v1, u1, v0, 0.0F, 0.0F, 1.0F);
        }
        if ((faceMask & FACE_WEST) != 0) {
            putQuad(consumer, poseMatrix, normalMatrix, red, green, blue,
                    baseX + PANEL_LOW, baseY + PANEL_MIN, baseZ + PANEL_MIN,
                    baseX + PANEL_LOW, baseY + PANEL_MIN, baseZ + PANEL_MAX,
                    baseX + PANEL_LOW, baseY + PANEL_MAX, baseZ + PANEL_MAX,
                    baseX + PANEL_LOW, baseY + PANEL_MAX, baseZ + PANEL_MIN,
                    u0, v1, u1, v0, -1.0F, 0.0F, 0.0F);
        }
        if ((faceMask & FACE_EAST) != 0) {
            putQuad(consumer, poseMatrix, normalMatrix, red, green, blue,
                    baseX + PANEL_HIGH, baseY + PANEL_MIN, baseZ + PANEL_MAX,
                    baseX + PANEL_HIGH, baseY + PANEL_MIN, baseZ + PANEL_MIN,
                    baseX + PANEL_HIGH, baseY + PANEL_MAX, baseZ + PANEL_MIN,
                    baseX + PANEL_HIGH, baseY + PANEL_MAX, baseZ + PANEL_MAX,
                    u0, v1, u1, v0, 1.0F, 0.0F, 0.0F);
        }
        if ((faceMask & FACE_UP) != 0) {
            putQuad(consumer, poseMatrix, normalMatrix, red, green, blue,
                    baseX + PANEL_MIN, baseY + PANEL_HIGH, baseZ + PANEL_MAX,
                    baseX + PANEL_MAX, baseY + PANEL_HIGH, baseZ + PANEL_MAX,
                    baseX + PANEL_MAX, baseY + PANEL_HIGH, baseZ + PANEL_MIN,
                    baseX + PANEL_MIN, baseY + PANEL_HIGH, baseZ + PANEL_MIN,
                    u0, v1, u1, v0, 0.0F, 1.0F, 0.0F);
        }
        if ((faceMask & FACE_DOWN) != 0) {
            putQuad(consumer, poseMatrix, normalMatrix, red, green, blue,
                    baseX + PANEL_MIN, baseY + PANEL_LOW, baseZ + PANEL_MIN,
                    baseX + PANEL_MAX, baseY + PANEL_LOW, baseZ + PANEL_MIN,
                    baseX + PANEL_MAX, baseY + PANEL_LOW, baseZ + PANEL_MAX,
                    baseX + PANEL_MIN, baseY + PANEL_LOW, baseZ + PANEL_MAX,
                    u0, v1, u1, v0, 0.0F, -1.0F, 0.0F);
        }
    }

    /**
     * Writes the four corners in the given order with UV corners (u0,v0), (u1,v0), (u1,v1),
     * (u0,v1). Color and normal are shared by all four.
     */
    private static void putQuad(
            VertexConsumer consumer,
            Matrix4f poseMatrix,
            Matrix3f normalMatrix,
            int red,
            int green,
            int blue,
            float x1,
            float y1,
            float z1,
            float x2,
            float y2,
            float z2,
            float x3,
            float y3,
            float z3,
            float x4,
            float y4,
            float z4,
            float u0,
            float v0,
            float u1,
            float v1,
            float normalX,
            float normalY,
            float normalZ
    ) {
        putVertex(consumer, poseMatrix, normalMatrix, x1, y1, z1, u0, v0,
                red, green, blue, normalX, normalY, normalZ);
        putVertex(consumer, poseMatrix, normalMatrix, x2, y2, z2, u1, v0,
                red, green, blue, normalX, normalY, normalZ);
        putVertex(consumer, poseMatrix, normalMatrix, x3, y3, z3, u1, v1,
                red, green, blue, normalX, normalY, normalZ);
        putVertex(consumer, poseMatrix, normalMatrix, x4, y4, z4, u0, v1,
                red, green, blue, normalX, normalY, normalZ);
    }

    private static void putVertex(
            VertexConsumer consumer,
            Matrix4f poseMatrix,
            Matrix3f normalMatrix,
            float x,
            float y,
            float z,
            float u,
            float v,
            int red,
            int green,
            int blue,
            float normalX,
            float normalY,
            float normalZ
    ) {
        // The position goes through poseMatrix and the normal through normalMatrix. Alpha is
        // always 255, and the overlay and the packed light value are the same constants for every
        // vertex, so vertices differ only in position, UV, color and normal.
        consumer.m_252986_(poseMatrix, x, y, z)
                .m_6122_(red, green, blue, 255)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(normalMatrix, normalX, normalY, normalZ)
                .m_5752_();
    }

    /**
     * Holds the group and section batches for one level, together with the topology revision they
     * were built from.
     */
    private static final class ClientCache {
        private final Level level;
        /**
         * Long.MIN_VALUE marks a cache that has never been built.
         */
        private long topologyRevision = Long.MIN_VALUE;
        private List<GroupBatch> groups = List.of();
        private List<SectionBatch> sections = List.of();

        private ClientCache(Level level) {
            this.level = level;
        }

        /**
         * Rebuilds only when the manager's revision differs from the stored one. Otherwise the
         * previous lists stay in use unchanged, even if per-group settings changed, since settings
         * are read separately each frame.
         */
        private void rebuildIfNeeded() {
            long currentRevision = PixelLightNetworkManager.getTopologyRevision(level);
            if (topologyRevision == currentRevision) {
                return;
            }

            List<PixelLightBlockEntity> loadedPixels = PixelLightBlockEntity.getLoadedPixels(level);
            // Deduplicates by reference rather than equals, because many loaded pixels map to the
            // same component object and each component must become exactly one group.
            Set<PixelLightComponent> uniqueComponents =
                    Collections.newSetFromMap(new IdentityHashMap<>());
            List<GroupBatch> rebuiltGroups = new ArrayList<>();
            Map<Long, SectionBuilder> sectionBuilders = new HashMap<>();

            for (int pixelIndex = 0; pixelIndex < loadedPixels.size(); pixelIndex++) {
                // Looks up the component at each loaded pixel's position; a null result means the
                // pixel belongs to no component and is skipped.
                PixelLightComponent component =
                        PixelLightNetworkManager.findComponent(level, loadedPixels.get(pixelIndex).m_58899_());
                if (component == null || !uniqueComponents.add(component)) {
                    continue;
                }

                // The group id is the group's index in rebuiltGroups and, after the copy, in
                // groups; sections store this index to find the frame.
                int groupId = rebuiltGroups.size();
                rebuiltGroups.add(new GroupBatch(component));
                List<BlockPos> positions = component.positions();
                // memberIndex is the position's index in component.positions(), which
                // colorForIndex uses as the animation index, so the order of that list decides the
                // order in which effects travel.
                for (int memberIndex = 0; memberIndex < positions.size(); memberIndex++) {
                    BlockPos pos = positions.get(memberIndex);
                    int faceMask = createFaceMask(component, pos);
                    // A member with all six neighbours in its component would draw nothing, so it
                    // is left out of every section.
                    if (faceMask == 0) {
                        continue;
                    }

                    // Members are bucketed by the section key of their block, so culling and
                    // drawing happen per section.
                    long sectionKey = SectionPos.m_175568_(pos);
                    sectionBuilders.computeIfAbsent(sectionKey, SectionBuilder::new)
                            .add(pos, memberIndex, faceMask, groupId);
                }
            }

            List<SectionBatch> rebuiltSections = new ArrayList<>(sectionBuilders.size());
            for (SectionBuilder builder : sectionBuilders.values()) {
                rebuiltSections.add(builder.build());
            }
            // Sorting by section key fixes the draw order regardless of HashMap iteration order.
            rebuiltSections.sort(Comparator.comparingLong(section -> section.sectionKey));

            // The revision is stored last, so if anything above throws, the old revision remains
            // and the next frame retries the rebuild.
            this.groups = List.copyOf(rebuiltGroups);
            this.sections = List.copyOf(rebuiltSections);
            this.topologyRevision = currentRevision;
        }
    }

    /**
     * Pairs a component with its per-frame animation state. size is at least 1, so inverseSize and
     * the modulo periods derived from it never divide by zero.
     */
    private static final class GroupBatch {
        private final PixelLightComponent component;
        private final int size;
        private final GroupFrameState frame;

        private GroupBatch(PixelLightComponent component) {
            this.component = component;
            this.size = Math.max(1, component.size());
            this.frame = new GroupFrameState(size);
        }
    }

    /**
     * Parallel arrays with one slot per member, grown together; xs.length serves as the capacity
     * of all six.
     */
    private static final class SectionBuilder {
        private final long sectionKey;
        private int[] xs = new int[64];
        private int[] ys = new int[64];
        private int[] zs = new int[64];
        private int[] memberIndexes = new int[64];
        private int[] groupIds = new int[64];
        private byte[] faceMasks = new byte[64];
        private int size;

        private SectionBuilder(long sectionKey) {
            this.sectionKey = sectionKey;
        }

        /**
         * Stores position, member index, face mask and group id at the same slot in every array,
         * then advances size.
         */
        private void add(BlockPos pos, int memberIndex, int faceMask, int groupId) {
            ensureCapacity(size + 1);
            xs[size] = pos.m_123341_();
            ys[size] = pos.m_123342_();
            zs[size] = pos.m_123343_();
            memberIndexes[size] = memberIndex;
            groupIds[size] = groupId;
            faceMasks[size] = (byte) faceMask;
            size++;
        }

        /**
         * Grows to at least double the capacity, e.g. adding a 65th member grows all six arrays
         * from 64 to 128.
         */
        private void ensureCapacity(int required) {
            if (required <= xs.length) {
                return;
            }
            int nextCapacity = Math.max(required, xs.length * 2);
            xs = Arrays.copyOf(xs, nextCapacity);
            ys = Arrays.copyOf(ys, nextCapacity);
            zs = Arrays.copyOf(zs, nextCapacity);
            memberIndexes = Arrays.copyOf(memberIndexes, nextCapacity);
            groupIds = Arrays.copyOf(groupIds, nextCapacity);
            faceMasks = Arrays.copyOf(faceMasks, nextCapacity);
        }

        /**
         * Trims every array to size, so the batch's count, taken from xs.length, equals the number
         * of added members.
         */
        private SectionBatch build() {
            return new SectionBatch(
                    sectionKey,
                    Arrays.copyOf(xs, size),
                    Arrays.copyOf(ys, size),
                    Arrays.copyOf(zs, size),
                    Arrays.copyOf(memberIndexes, size),
                    Arrays.copyOf(groupIds, size),
                    Arrays.copyOf(faceMasks, size)
            );
        }
    }

    /**
     * Immutable snapshot of one section's members; all six arrays have the same length, count.
     */
    private static final class SectionBatch {
        private final long sectionKey;
        private final int[] xs;
        private final int[] ys;
        private final int[] zs;
        private final int[] memberIndexes;
        private final int[] groupIds;
        private final byte[] faceMasks;
        private final int count;
        private final AABB bounds;

        private SectionBatch(
                long sectionKey,
                int[] xs,
                int[] ys,
                int[] zs,
                int[] memberIndexes,
                int[] groupIds,
                byte[] faceMasks
        ) {
            this.sectionKey = sectionKey;
            this.xs = xs;
            this.ys = ys;
            this.zs = zs;
            this.memberIndexes = memberIndexes;
            this.groupIds = groupIds;
            this.faceMasks = faceMasks;
            this.count = xs.length;

            // The minimum corner comes from the section key; the box spans 16 blocks with a 0.01
            // margin on each side, e.g. a minimum of 32 gives 31.99 to 48.01.
            int minX = SectionPos.m_123223_(SectionPos.m_123213_(sectionKey));
            int minY = SectionPos.m_123223_(SectionPos.m_123225_(sectionKey));
            int minZ = SectionPos.m_123223_(SectionPos.m_123230_(sectionKey));
            this.bounds = new AABB(minX - 0.01D, minY - 0.01D, minZ - 0.01D,
                    minX + 16.01D, minY + 16.01D, minZ + 16.01D);
        }
    }

    /**
     * Compiles one PixelLightMode into target colors for the current frame.
     */
    private static final class GroupFrameState {
        /**
         * Per-member strengths written by prepareRandomChase and read by the RANDOM_CHASE case,
         * sized once from the group size.
         */
        private final double[] randomChaseStrengths;

        /**
         * prepare writes only the fields the current mode needs, so fields belonging to other
         * modes may hold values from earlier frames and must not be read outside their mode.
         */
        private boolean active;
        private boolean reverse;
        private boolean mainRainbow;
        private boolean secondaryRainbow;
        private int size;
        private int tailLength;
        private int mainColor;
        private int secondaryColor;
        private int colorCycleColor;
        private PixelLightMode mode = PixelLightMode.SOLID;
        private double inverseSize;
        private double brightness;
        private double travel;
        private double paletteTravel;
        private double chaseHead;
        private double cometPhase;
        private double bounceMax;
        private double bouncePeriod;
        private double bounceHead;
        private double scannerHead;
        private double pulseIntensity;
        private double wipeEdge;
        private double fillAmount;
        private double waveTravel;
        private double twinkleTransition;
        private double strobeIntensity;
        private long alternatePhase;
        private long twinkleStep;
        private boolean wipeFilling;

        private GroupFrameState(int size) {
            this.randomChaseStrengths = new double[Math.max(1, size)];
        }

        /**
         * Marks the frame inactive when settings are off or brightness is 0, and returns before
         * updating anything else; render checks active before calling colorForIndex.
         */
        private void prepare(PixelLightSettings settings, double time, int groupSize) {
            this.active = settings.active() && settings.brightnessPercent() > 0;
            if (!active) {
                return;
            }

            this.size = Math.max(1, groupSize);
            this.inverseSize = 1.0D / size;
            this.reverse = settings.reverse();
            this.mode = PixelLightMode.byId(settings.mode());
            // Clamps the tail to 1 through size, e.g. size 10 with a setting of 25 gives 10, and a
            // setting of 0 gives 1.
            this.tailLength = Math.max(1, Math.min(size, settings.tailLength()));
            this.mainColor = settings.mainColorRgb() & 0xFFFFFF;
            this.secondaryColor = settings.secondaryColorRgb() & 0xFFFFFF;
            // Rainbow detection is done on the 24-bit value, so any bits above 0xFFFFFF do not
            // affect it.
            this.mainRainbow = PixelLightColor.isRainbow(mainColor);
            this.secondaryRainbow = PixelLightColor.isRainbow(secondaryColor);
            this.brightness = settings.brightnessPercent() / 100.0D;

            // Travel per tick grows linearly with speed: 0.0125 at 0 percent and 0.0125 + 0.155 =
            // 0.1675 at 100 percent.
            double speed = 0.0125D + settings.speedPercent() * 0.00155D;
            this.travel = time * speed;
            // Rainbow palettes drift over at least 12 travel units, e.g. size 4 divides by 12,
            // while size 30 divides by 60.
            this.paletteTravel = travel / Math.max(12.0D, size * 2.0D);

            switch (mode) {
                // The chase head wraps in [0, size), so it restarts at member 0 after passing the
                // last member.
                case CHASE -> this.chaseHead = positiveModulo(travel, size);
                case COMET -> {
                    // The comet bounces over a period of twice the last index, e.g. size 5 gives
                    // bounceMax 4 and period 8.
                    this.bounceMax = Math.max(1.0D, size - 1.0D);
                    this.bouncePeriod = bounceMax * 2.0D;
                    this.cometPhase = positiveModulo(travel, bouncePeriod);
                }
                // Maps the sine into 0.12 to 1.0, so pulsing members never go fully dark.
                case PULSE -> this.pulseIntensity =
                        0.12D + 0.88D * ((Math.sin(travel * 0.85D) + 1.0D) * 0.5D);
                case ALTERNATE -> this.alternatePhase = (long) Math.floor(travel * 0.55D);
                case WIPE -> {
                    // Over a cycle of 2*size, the first half fills with a rising edge and the
                    // second half clears; e.g. size 8 and cycle 11 give wipeFilling false and
                    // wipeEdge 3.
                    double cycle = positiveModulo(travel, size * 2.0D);
                    this.wipeFilling = cycle < size;
                    this.wipeEdge = wipeFilling ? cycle : cycle - size;
                }
                case BOUNCE -> {
                    this.bounceMax = Math.max(1.0D, size - 1.0D);
                    this.bounceHead = bouncePosition(travel, bounceMax);
                }
                case COLOR_CYCLE -> this.colorCycleColor = rainbow(travel * 0.035D);
                case SCANNER -> {
                    this.bounceMax = Math.max(1.0D, size - 1.0D);
                    this.scannerHead = bouncePosition(travel, bounceMax);
                }
                case TWINKLE -> {
                    // The integer step picks the sparkle pattern, and the fractional part,
                    // smoothed, blends toward the next step's pattern.
                    double sparkleTime = travel * 0.65D;
                    this.twinkleStep = (long) Math.floor(sparkleTime);
                    double blend = sparkleTime - Math.floor(sparkleTime);
                    this.twinkleTransition = smoothStep(blend);
                }
                case FILL -> {
                    // The cycle of 2*size+2 rises for size units, holds for one, then falls; e.g.
                    // size 6 with cycle 4 gives 4, cycle 6.5 gives 6, and cycle 10 gives 14 - 10 =
                    // 4.
                    double cycle = positiveModulo(travel, size * 2.0D + 2.0D);
                    if (cycle <= size) {
                        this.fillAmount = cycle;
                    } else if (cycle <= size + 1.0D) {
                        this.fillAmount = size;
                    } else {
                        this.fillAmount = Math.max(0.0D, size * 2.0D + 2.0D - cycle);
                    }
                }
                case WAVE -> this.waveTravel = travel * 1.2D;
                case RANDOM_CHASE -> prepareRandomChase();
                // Full intensity for the first 20 percent of each cycle of the scaled travel, and
                // 0.015 for the rest.
                case STROBE -> this.strobeIntensity =
                        positiveModulo(travel * 0.9D, 1.0D) < 0.20D ? 1.0D : 0.015D;
                // Modes with nothing to precompute, such as SOLID, RAINBOW and RAINBOW_CHASE, fall
                // through here.
                default -> {
                }
            }
        }

        /**
         * Lights the pseudo-random targets of the current step and of the previous tailLength-1
         * steps with decaying strength, and fades in the next step's target by progress. Where
         * targets collide, the larger strength wins.
         */
        private void prepareRandomChase() {
            Arrays.fill(randomChaseStrengths, 0.0D);
            double chaseTime = travel * 0.75D;
            long step = (long) Math.floor(chaseTime);
            double progress = chaseTime - Math.floor(chaseTime);

            for (int offset = 0; offset < tailLength; offset++) {
                int target = pseudoRandomIndex(step - offset, size);
                // Strength falls with age, e.g. a tail of 3 gives 1.0, 0.714 and 0.429; the head
                // then dims by up to 20 percent as progress nears 1.
                double strength = 1.0D - (offset / (tailLength + 0.5D));
                if (offset == 0) {
                    strength *= 1.0D - progress * 0.20D;
                }
                randomChaseStrengths[target] = Math.max(randomChaseStrengths[target], strength);
            }

            int nextTarget = pseudoRandomIndex(step + 1L, size);
            randomChaseStrengths[nextTarget] = Math.max(randomChaseStrengths[nextTarget], progress);
        }

        private int colorForIndex(int rawIndex) {
            // Reversal mirrors the index, e.g. size 10 maps raw index 2 to 7; normalizedIndex then
            // lies in [0, 1).
            int index = reverse ? size - 1 - rawIndex : rawIndex;
            double normalizedIndex = index * inverseSize;
            int main = mainColor(normalizedIndex);

            return switch (mode) {
                case SOLID -> finish(main, 1.0D);
                case COMET -> {
                    // Distance behind the bouncing comet head; within tailLength+0.35 it fades
                    // from main toward secondary, and beyond that the member shows the secondary
                    // color at 0.025 intensity.
                    double behind = bounceTrailDistance(cometPhase, index, bouncePeriod);
                    int secondary = secondaryColor(normalizedIndex);
                    if (behind <= tailLength + 0.35D) {
                        double strength = clamp01(1.0D - behind / (tailLength + 0.65D));
                        double intensity = 0.08D + 0.92D * Math.pow(strength, 1.35D);
                        int comet = mixColor(secondary, main, Math.pow(strength, 0.65D));
                        yield finish(comet, intensity);
                    }
                    yield finish(secondary, 0.025D);
                }
                case CHASE -> {
                    // Wrapped distance behind the head, e.g. size 10, head 2.5 and index 8 give
                    // 4.5, so with tail 5 the intensity is 0.35 + 0.65*(1 - 4.5/5.5), about 0.468.
                    double behind = positiveModulo(chaseHead - index, size);
                    double intensity = behind <= tailLength
                            ? 0.35D + 0.65D * (1.0D - behind / (tailLength + 0.5D))
                            : 0.035D;
                    yield finish(main, intensity);
                }
                case RAINBOW -> finish(rainbow(normalizedIndex), 1.0D);
                case RAINBOW_CHASE -> finish(
                        rainbow(normalizedIndex - travel / Math.max(1.0D, size)),
                        1.0D
                );
                case PULSE -> finish(main, pulseIntensity);
                case ALTERNATE -> {
                    // Uses the parity of index plus phase, so each increment of alternatePhase
                    // swaps main and secondary on every member.
                    boolean mainSquare = ((index + alternatePhase) & 1L) == 0L;
                    yield finish(mainSquare ? main : secondaryColor(normalizedIndex), 1.0D);
                }
                case WIPE -> {
                    // While filling, members up to the edge are lit; while clearing, only members
                    // past the edge stay lit.
                    boolean lit = wipeFilling ? index <= wipeEdge : index > wipeEdge;
                    yield finish(
                            lit ? main : secondaryColor(normalizedIndex),
                            lit ? 1.0D : 0.08D
                    );
                }
                case BOUNCE -> {
                    // Fades linearly over tailLength+0.40 on both sides of the head; members
                    // outside the tail drop to 0.03 with the secondary color.
                    double distance = Math.abs(index - bounceHead);
                    double strength = distance <= tailLength
                            ? clamp01(1.0D - distance / (tailLength + 0.40D))
                            : 0.0D;
                    double intensity = strength > 0.0D ? 0.08D + strength * 0.92D : 0.03D;
                    int bounce = mixColor(secondaryColor(normalizedIndex), main, strength);
                    yield finish(bounce, intensity);
                }
                case COLOR_CYCLE -> finish(colorCycleColor, 1.0D);
                case SCANNER -> {
                    double distance = Math.abs(index - scannerHead);
                    double strength = distance <= tailLength
                            ? clamp01(1.0D - distance / (tailLength + 0.35D))
                            : 0.0D;
                    double intensity = strength > 0.0D ? 0.12D + 0.88D * strength * strength : 0.025D;
                    int scanner = mixColor(secondaryColor(normalizedIndex), main, strength);
                    yield finish(scanner, intensity);
                }
                case TWINKLE -> {
                    // pow9 keeps most hash values near zero, so only a few members sparkle
                    // brightly; a separate hash of index+37 picks main or secondary per member per
                    // step.
                    double currentSparkle = pow9(hash01(index, twinkleStep));
                    double nextSparkle = pow9(hash01(index, twinkleStep + 1L));
                    double sparkle = currentSparkle
                            + (nextSparkle - currentSparkle) * twinkleTransition;
                    boolean mainSquare = hash01(index + 37, twinkleStep) < 0.50D;
                    yield finish(mainSquare ? main : secondaryColor(normalizedIndex),
                            0.04D + 0.96D * sparkle);
                }
                case FILL -> {
                    // Partial coverage at the fill edge, e.g. fillAmount 3.4 gives index 2 full,
                    // index 3 at 0.4 and index 4 at 0.
                    double coverage = clamp01(fillAmount - index);
                    int fill = mixColor(secondaryColor(normalizedIndex), main, coverage);
                    yield finish(fill, 0.045D + 0.955D * coverage);
                }
                case WAVE -> {
                    // Sine across members, 0.85 radians apart and moving with waveTravel, rescaled
                    // to 0 to 1 for both mix and intensity.
                    double wave = (Math.sin(index * 0.85D - waveTravel) + 1.0D) * 0.5D;
                    int blended = mixColor(secondaryColor(normalizedIndex), main, wave);
                    yield finish(blended, 0.10D + 0.90D * wave);
                }
                case STROBE -> finish(main, strobeIntensity);
                case RANDOM_CHASE -> {
                    double strength = clamp01(randomChaseStrengths[index]);
                    int blended = mixColor(secondaryColor(normalizedIndex), main, strength);
                    yield finish(blended, 0.035D + 0.965D * strength);
                }
            };
        }

        /**
         * A rainbow main color varies along the group and drifts with paletteTravel; otherwise the
         * fixed color is returned.
         */
        private int mainColor(double normalizedIndex) {
            if (!mainRainbow) {
                return mainColor;
            }
            return rainbow(normalizedIndex - paletteTravel);
        }

        private int secondaryColor(double normalizedIndex) {
            if (!secondaryRainbow) {
                return secondaryColor;
            }
            // The secondary rainbow is offset by 0.5, half a rainbow cycle away from the main one.
            return rainbow(normalizedIndex - paletteTravel + 0.5D);
        }

        /**
         * Multiplies each channel by brightness times intensity, clamped to 0 to 1; scales above
         * 0.9999 return the color unchanged. For example, 0xFF8000 at 0.5 gives 128, 64 and 0,
         * which is 0x804000.
         */
        private int finish(int color, double intensity) {
            double scale = clamp01(brightness * intensity);
            if (scale >= 0.9999D) {
                return color & 0xFFFFFF;
            }
            int red = Mth.m_14045_((int) Math.round(((color >> 16) & 0xFF) * scale), 0, 255);
            int green = Mth.m_14045_((int) Math.round(((color >> 8) & 0xFF) * scale), 0, 255);
            int blue = Mth.m_14045_((int) Math.round((color & 0xFF) * scale), 0, 255);
            return (red << 16) | (green << 8) | blue;
        }
    }

    /**
     * Result in [0, modulus), e.g. -1.5 modulo 4 gives 2.5; a non-positive modulus yields 0 rather
     * than NaN.
     */
    private static double positiveModulo(double value, double modulus) {
        if (modulus <= 0.0D) {
            return 0.0D;
        }
        double result = value % modulus;
        return result < 0.0D ? result + modulus : result;
    }

    /**
     * Triangle wave from 0 up to max and back, e.g. max 4 and travel 6 give phase 6, so the result
     * is 8 - 6 = 2.
     */
    private static double bouncePosition(double travel, double max) {
        double phase = positiveModulo(travel, max * 2.0D);
        return phase <= max ? phase : max * 2.0D - phase;
    }

    /**
     * Takes the smaller of two wrapped distances, one for the outward pass at index and one for
     * the return pass at period - index; e.g. period 8, phase 5 and index 2 give min(3, 7) = 3.
     */
    private static double bounceTrailDistance(double phase, int index, double period) {
        double forwardPass = positiveModulo(phase - index, period);
        double reversePass = positiveModulo(phase - (period - index), period);
        return Math.min(forwardPass, reversePass);
    }

    /**
     * Reduces the phase to its fractional part, e.g. -0.25 becomes 0.75, then passes it with the
     * fixed 0.88 and 1.0 to Mth.m_14169_ and keeps 24 bits.
     */
    private static int rainbow(double phase) {
        double normalized = phase - Math.floor(phase);
        return Mth.m_14169_((float) normalized, 0.88F, 1.0F) & 0xFFFFFF;
    }

    /**
     * Per-channel linear blend with amount clamped, so 0 returns first and 1 returns second; e.g.
     * black to 0xFF0000 at 0.5 gives red 128.
     */
    private static int mixColor(int first, int second, double amount) {
        double clamped = clamp01(amount);
        int firstRed = (first >> 16) & 0xFF;
        int firstGreen = (first >> 8) & 0xFF;
        int firstBlue = first & 0xFF;
        int red = (int) Math.round(firstRed + (((second >> 16) & 0xFF) - firstRed) * clamped);
        int green = (int) Math.round(firstGreen + (((second >> 8) & 0xFF) - firstGreen) * clamped);
        int blue = (int) Math.round(firstBlue + ((second & 0xFF) - firstBlue) * clamped);
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * Deterministic for a given step, so a step keeps the same target on every frame; floorMod
     * keeps negative mixed values inside [0, size).
     */
    private static int pseudoRandomIndex(long step, int size) {
        if (size <= 1) {
            return 0;
        }
        long mixed = mix64(step + 7146057691288625177L);
        return (int) Math.floorMod(mixed, (long) size);
    }

    /**
     * Takes the top 53 bits and scales them by 2 to the power -53, giving a value in [0, 1).
     */
    private static double hash01(int index, long step) {
        long mixed = mix64(step * -7046029254386353131L + index * 7146057691288625177L);
        return (mixed >>> 11) * 0x1.0p-53D;
    }

    /**
     * Deterministic xor-shift and multiply rounds; equal inputs always give equal outputs, which
     * keeps twinkle and random-chase patterns stable across frames within a step.
     */
    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }

    /**
     * Computes value to the ninth power with four multiplies, e.g. 0.5 gives about 0.00195.
     */
    private static double pow9(double value) {
        double square = value * value;
        double fourth = square * square;
        return fourth * fourth * value;
    }

    /**
     * Evaluates 3x² - 2x³ on the clamped input, e.g. 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    private static double smoothStep(double value) {
        double clamped = clamp01(value);
        return clamped * clamped * (3.0D - 2.0D * clamped);
    }

    private static double clamp01(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }
}
