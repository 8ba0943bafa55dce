/*
 * Wraps a baked speaker-wire model so that wire arms connected to a StageFloodlightBlock get their
 * geometry reshaped. getModelData checks each direction the block state marks as connected, and
 * for each floodlight neighbour it records a SpeakerWireEndpoint in an array indexed by Direction
 * ordinal; the array is attached as model data only when at least one endpoint exists. getQuads
 * then assigns each wrapped quad to an arm with armOf and passes quads of arms that have an
 * endpoint through transform, which moves their vertices and recomputes one flat normal. All other
 * quads are returned unchanged.
 */
package com.example.stagebox.client.model;

import com.example.stagebox.block.SpeakerWireBlock;
import com.example.stagebox.block.StageFloodlightBlock;
import com.example.stagebox.speaker.SpeakerWireEndpoint;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.model.BakedModelWrapper;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.client.model.data.ModelProperty;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

public final class SpeakerWireBakedModel extends BakedModelWrapper<BakedModel> {
    private static final Direction[] DIRECTIONS = Direction.values();
    /**
     * Holds one slot per direction; a null slot means that side has no floodlight endpoint.
     */
    private static final ModelProperty<SpeakerWireEndpoint[]> ENDPOINTS = new ModelProperty<>();

    public SpeakerWireBakedModel(BakedModel original) {
        super(original);
    }

    @Override
    public ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData data) {
        ModelData original = super.getModelData(level, pos, state, data);
        // Allocated lazily, so a wire with no floodlight neighbours returns the wrapped model data
        // untouched and getQuads takes its early return.
        SpeakerWireEndpoint[] endpoints = null;
        for (Direction direction : DIRECTIONS) {
            if (!state.m_61143_(SpeakerWireBlock.getProperty(direction))) {
                continue;
            }
            BlockState neighbor = level.m_8055_(pos.m_121945_(direction));
            if (!(neighbor.m_60734_() instanceof StageFloodlightBlock block)) {
                continue;
            }
            if (endpoints == null) {
                endpoints = new SpeakerWireEndpoint[DIRECTIONS.length];
            }
            // The endpoint is built from the floodlight's tier, the neighbour's
            // StageFloodlightBlock.f_54117_ value and the side the wire reaches it from.
            endpoints[direction.ordinal()] = SpeakerWireEndpoint.floodlight(
                    block.tier(), neighbor.m_61143_(StageFloodlightBlock.f_54117_), direction);
        }
        return endpoints == null ? original : original.derive().with(ENDPOINTS, endpoints).build();
    }

    @Override
    public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random,
                                    ModelData data, @Nullable RenderType renderType) {
        List<BakedQuad> original = super.getQuads(state, side, random, data, renderType);
        SpeakerWireEndpoint[] endpoints = data.get(ENDPOINTS);
        if (endpoints == null) {
            return original;
        }

        // The quad count is preserved, because each quad is either kept or replaced one for one.
        List<BakedQuad> result = new ArrayList<>(original.size());
        for (BakedQuad quad : original) {
            Direction arm = armOf(quad.m_111303_());
            // A quad that touches no block face gets a null arm and is kept as is, as is a quad
            // whose arm has no endpoint.
            SpeakerWireEndpoint endpoint = arm == null ? null : endpoints[arm.ordinal()];
            result.add(endpoint == null ? quad : transform(quad, arm, endpoint));
        }
        return result;
    }

    // Finds the first direction whose block face is touched by any of the quad's four vertices.
    @Nullable
    public static Direction armOf(int[] vertices) {
        for (Direction direction : DIRECTIONS) {
            // Maps the direction's axis to the position index within a vertex's 8-int stride: X is
            // 0, Y is 1 and Z is 2.
            int axis = direction.m_122434_() == Direction.Axis.X ? 0
                    : direction.m_122434_() == Direction.Axis.Y ? 1 : 2;
            // Positive faces lie at coordinate 1 and negative faces at 0, in block units.
            // Directions are tested in Direction.values() order, so a quad with one vertex at y=0
            // and another at x=1 counts as DOWN, not EAST.
            float edge = direction.m_122421_() == Direction.AxisDirection.POSITIVE ? 1f : 0f;
            for (int vertex = 0; vertex < 4; vertex++) {
                if (Math.abs(Float.intBitsToFloat(vertices[vertex * 8 + axis]) - edge) < 1.0E-6F) {
                    return direction;
                }
            }
        }
        return null;
    }

    // Each vertex takes 8 ints: position in 0..2, packed normal in 7.
    public static BakedQuad transform(BakedQuad quad, Direction arm, SpeakerWireEndpoint endpoint) {
        // Cloned so the wrapped model's own quad data is left unmodified.
        int[] vertices = quad.m_111303_().clone();
        for (int vertex = 0; vertex < 4; vertex++) {
            int offset = vertex * 8;
            Vec3 point = endpoint.transform(arm,
                    Float.intBitsToFloat(vertices[offset]),
                    Float.intBitsToFloat(vertices[offset + 1]),
                    Float.intBitsToFloat(vertices[offset + 2]));
            // Only the three position ints of each vertex are rewritten; the other ints of the
            // vertex keep their original values.
            vertices[offset] = Float.floatToRawIntBits((float) point.f_82479_);
            vertices[offset + 1] = Float.floatToRawIntBits((float) point.f_82480_);
            vertices[offset + 2] = Float.floatToRawIntBits((float) point.f_82481_);
        }

        Vector3f first = point(vertices, 0).sub(point(vertices, 8));
        // The normal is (v2 − v1) × (v0 − v1) over the first three transformed vertices; for
        // v0=(0,0,0), v1=(1,0,0), v2=(1,1,0) it is (0,1,0)×(−1,0,0) = (0,0,1).
        Vector3f normal = point(vertices, 16).sub(point(vertices, 8)).cross(first).normalize();
        // Each component is scaled to −127..127, cast to a signed byte and masked to 0..255 into
        // bytes 0, 1 and 2, with the top byte left zero; for example z=1 gives 0x7F in bits 16–23,
        // and x=−1 gives −127, stored as 0x81.
        int packed = (byte) (int) (normal.x * 127f) & 255
                | ((byte) (int) (normal.y * 127f) & 255) << 8
                | ((byte) (int) (normal.z * 127f) & 255) << 16;
        for (int vertex = 0; vertex < 4; vertex++) {
            vertices[vertex * 8 + 7] = packed;
        }
        // The remaining attributes are copied from the original quad, so only the positions and
        // normals change.
        return new BakedQuad(vertices, quad.m_111305_(), quad.m_111306_(), quad.m_173410_(),
                quad.m_111307_(), quad.hasAmbientOcclusion());
    }

    /**
     * Offsets 0, 8 and 16 select the positions of vertices 0, 1 and 2.
     */
    private static Vector3f point(int[] vertices, int offset) {
        return new Vector3f(Float.intBitsToFloat(vertices[offset]),
                Float.intBitsToFloat(vertices[offset + 1]),
                Float.intBitsToFloat(vertices[offset + 2]));
    }
}
