/*
 * Reads the animated DJ controller model from a JSON descriptor and a float buffer into immutable
 * nodes, parts, clips and palettes, and serves them to the renderer. The static decode reads
 * sections in a fixed order: transform, nodes, parts, animations, then palettes. That order
 * matters because parts and channels refer to nodes by index, and each palette is checked against
 * the highest material index the parts use. The small readers at the bottom check every JSON value
 * and build a dotted path, such as parts[2].primitives[0].normals, so any failure throws an
 * IOException naming the exact place. After decoding, the renderer reads the transform getters and
 * iterates the parts, then samples clips per node through AnimationClip and Channel.
 */
package com.example.stagebox.client.model;

import com.example.stagebox.block.DjControllerVariant;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

/**
 * The animated DJ controller model: a JSON descriptor ({@code dj_controller.mesh.json}) plus a
 * binary buffer ({@code dj_controller.mesh.bin}) of little-endian 32-bit floats.
 *
 * <p>Every array of floats in the JSON is an accessor {@code {"offset": o, "count": n}}: the
 * {@code n} floats starting at float index {@code o} of the buffer (so byte {@code 4 * o}). A
 * transform {@code TRS} is {@code {"translation": [x, y, z], "rotation": [x, y, z, w],
 * "scale": [x, y, z]}}. All fields are required. The descriptor holds:
 * <ul>
 *     <li>{@code transform}: {@code {"translation": [x, y, z], "scale": s, "rotationY": degrees}},
 *     applied to the whole model.</li>
 *     <li>{@code nodes}: array of rest {@code TRS}; a node is named by its index.</li>
 *     <li>{@code parts}: array of {@code {"node": index, "platter": bool, "offPose": TRS,
 *     "primitives": [...]}}, where {@code offPose} is the node's pose at the end of
 *     {@code stagebox_off} and each primitive is {@code {"material": index,
 *     "positions": accessor, "normals": accessor}}: a triangle list, nine floats per triangle,
 *     normals matching positions.</li>
 *     <li>{@code animations}: object from clip name to an array of channels {@code {"node": index,
 *     "path": "translation"|"rotation"|"scale", "times": accessor, "values": accessor}}, times in
 *     seconds and strictly increasing, three values per key (four, xyzw, for rotation). A clip's
 *     length is its latest key time.</li>
 *     <li>{@code palettes}: object from {@link DjControllerVariant} name to an array of materials
 *     {@code {"rgba": [r, g, b, a], "emissive": bool}}, components 0-255, indexed by primitive
 *     material.</li>
 * </ul>
 */
public final class DjControllerAnimatedModel {
    /**
     * One shared instance with an identity transform (translation 0, scale 1, rotation 0) and
     * empty collections, so isEmpty is true for it.
     */
    private static final DjControllerAnimatedModel EMPTY = new DjControllerAnimatedModel(
            0F, 0F, 0F, 1F, 0F, List.of(), Map.of(), new EnumMap<>(DjControllerVariant.class));

    /**
     * Whole-model transform from the descriptor's transform object, stored exactly as read with no
     * range check: a translation, one uniform scale and a Y rotation in degrees.
     */
    private final float translateX;
    private final float translateY;
    private final float translateZ;
    private final float modelScale;
    private final float rotationYDegrees;
    /**
     * Immutable list in the order of the descriptor's parts array.
     */
    private final List<AnimatedPart> parts;
    /**
     * Keyed by clip name exactly as written in the JSON; immutable after decode.
     */
    private final Map<String, AnimationClip> animations;
    /**
     * Holds only the variants the descriptor lists, so palette returns null for any other variant.
     */
    private final Map<DjControllerVariant, Palette> palettes;

    private DjControllerAnimatedModel(float translateX, float translateY, float translateZ, float modelScale,
                                      float rotationYDegrees, List<AnimatedPart> parts,
                                      Map<String, AnimationClip> animations,
                                      Map<DjControllerVariant, Palette> palettes) {
        this.translateX = translateX;
        this.translateY = translateY;
        this.translateZ = translateZ;
        this.modelScale = modelScale;
        this.rotationYDegrees = rotationYDegrees;
        this.parts = parts;
        this.animations = animations;
        this.palettes = palettes;
    }

    /** A model with no parts, clips or palettes, used until a load succeeds or when it fails. */
    public static DjControllerAnimatedModel empty() {
        return EMPTY;
    }

    /**
     * Only the parts count matters: a decoded model with clips and palettes but no parts also
     * reports empty.
     */
    public boolean isEmpty() {
        return this.parts.isEmpty();
    }

    /**
     * Lookup is by exact, case-sensitive clip name; returns null for a name the descriptor did not
     * define.
     */
    @Nullable
    public AnimationClip animation(String name) {
        return this.animations.get(name);
    }

    @Nullable
    public Palette palette(DjControllerVariant variant) {
        return this.palettes.get(variant);
    }

    public float translateX() {
        return this.translateX;
    }

    public float translateY() {
        return this.translateY;
    }

    public float translateZ() {
        return this.translateZ;
    }

    public float modelScale() {
        return this.modelScale;
    }

    public float rotationYDegrees() {
        return this.rotationYDegrees;
    }

    /**
     * Exposed as Iterable over the immutable list, so callers can walk the parts but not index or
     * change them.
     */
    public Iterable<AnimatedPart> animatedParts() {
        return this.parts;
    }

    /**
     * Reads the format described on the class. Anything missing, of the wrong type or pointing
     * outside the buffer throws an IOException naming where it was found.
     */
    public static DjControllerAnimatedModel decode(JsonObject json, byte[] binary) throws IOException {
        // Absolute float reads share this one view; a trailing 1 to 3 bytes that do not make a
        // whole float are not part of it, so a 10-byte binary gives a capacity of 2 floats.
        FloatBuffer buffer = ByteBuffer.wrap(binary).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();

        // The root path is "model", so a missing section reads "model: missing ..." and a wrong
        // type reads "model.transform: expected an object".
        JsonObject transform = object(json, "transform", "model");
        float[] translate = fixedFloats(transform, "translation", 3, "transform");
        // Unlike node and pose scales, which have three components, the model scale is a single
        // number.
        float scale = number(member(transform, "scale", "transform"), "transform.scale");
        float rotationY = number(member(transform, "rotationY", "transform"), "transform.rotationY");

        JsonArray nodeArray = array(json, "nodes", "model");
        // Nodes are built before parts and clips because both refer to them by array position,
        // which also becomes Node.index.
        Node[] nodes = new Node[nodeArray.size()];
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = new Node(i, trs(asObject(nodeArray.get(i), "nodes[" + i + "]"), "nodes[" + i + "]"));
        }

        JsonArray partArray = array(json, "parts", "model");
        List<AnimatedPart> parts = new ArrayList<>(partArray.size());
        // Starting at -1 means a model with no primitives accepts any palette, even one with zero
        // materials.
        int maxMaterial = -1;
        for (int i = 0; i < partArray.size(); i++) {
            String where = "parts[" + i + "]";
            JsonObject part = asObject(partArray.get(i), where);
            // The node index must be below nodes.length, so with an empty nodes array every part
            // is rejected.
            Node root = nodes[index(member(part, "node", where), where + ".node", nodes.length)];
            boolean platter = bool(part, "platter", where);
            float[] off = trs(object(part, "offPose", where), where + ".offPose");
            JsonArray primitiveArray = array(part, "primitives", where);
            List<CompiledPrimitive> primitives = new ArrayList<>(primitiveArray.size());
            for (int j = 0; j < primitiveArray.size(); j++) {
                String primitiveWhere = where + ".primitives[" + j + "]";
                JsonObject primitive = asObject(primitiveArray.get(j), primitiveWhere);
                // Here the material is only checked to be a non-negative integer; its upper bound
                // is checked against each palette further down.
                int material = index(member(primitive, "material", primitiveWhere), primitiveWhere + ".material",
                        Integer.MAX_VALUE);
                float[] positions = accessor(primitive, "positions", primitiveWhere, buffer);
                float[] normals = accessor(primitive, "normals", primitiveWhere, buffer);
                // For example, 18 floats make two triangles and pass; 20 floats are rejected.
                if (positions.length % 9 != 0) {
                    throw new IOException(primitiveWhere + ".positions: " + positions.length
                            + " floats is not a whole number of triangles (9 floats each)");
                }
                // Each vertex needs its own normal, so the two arrays must be the same length.
                if (normals.length != positions.length) {
                    throw new IOException(primitiveWhere + ".normals: " + normals.length
                            + " floats, but positions has " + positions.length);
                }
                maxMaterial = Math.max(maxMaterial, material);
                primitives.add(new CompiledPrimitive(material, positions, normals));
            }
            // The part keeps an unmodifiable copy of its primitives.
            parts.add(new AnimatedPart(platter, root, off, List.copyOf(primitives)));
        }

        JsonObject animationObject = object(json, "animations", "model");
        Map<String, AnimationClip> animations = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : animationObject.entrySet()) {
            String where = "animations." + entry.getKey();
            // Every clip is validated against the same node count as the parts.
            animations.put(entry.getKey(), clip(asArray(entry.getValue(), where), where, nodes.length, buffer));
        }

        JsonObject paletteObject = object(json, "palettes", "model");
        Map<DjControllerVariant, Palette> palettes = new EnumMap<>(DjControllerVariant.class);
        for (Map.Entry<String, JsonElement> entry : paletteObject.entrySet()) {
            String where = "palettes." + entry.getKey();
            DjControllerVariant variant;
            try {
                // The key must match an enum constant name exactly, including case.
                variant = DjControllerVariant.valueOf(entry.getKey());
            } catch (IllegalArgumentException exception) {
                throw new IOException(where + ": unknown DJ controller variant");
            }
            Palette palette = palette(asArray(entry.getValue(), where), where);
            // Every primitive's material must exist in every palette, so rendering never indexes
            // past the end.
            if (palette.red.length <= maxMaterial) {
                // For example, if primitives use materials 0 to 4, maxMaterial is 4, so a palette
                // of four entries is rejected and one of five passes.
                throw new IOException(where + ": has " + palette.red.length
                        + " materials, but a primitive uses material " + maxMaterial);
            }
            palettes.put(variant, palette);
        }

        // A model is only built once every section has passed its checks, so a failing descriptor
        // never yields a partly filled model.
        return new DjControllerAnimatedModel(translate[0], translate[1], translate[2], scale, rotationY,
                List.copyOf(parts), Map.copyOf(animations), palettes);
    }

    /**
     * Builds one slot per node for each of translation, rotation and scale. The clip length is the
     * latest final key time across all channels.
     */
    private static AnimationClip clip(JsonArray channels, String where, int nodeCount, FloatBuffer buffer)
            throws IOException {
        Channel[] translations = new Channel[nodeCount];
        Channel[] rotations = new Channel[nodeCount];
        Channel[] scales = new Channel[nodeCount];
        // A clip with no channels keeps length 0, and clipTime then passes time through unchanged.
        float length = 0F;
        for (int i = 0; i < channels.size(); i++) {
            String channelWhere = where + "[" + i + "]";
            JsonObject channel = asObject(channels.get(i), channelWhere);
            int node = index(member(channel, "node", channelWhere), channelWhere + ".node", nodeCount);
            String path = string(channel, "path", channelWhere);
            Channel[] target;
            int width;
            // The width is the number of floats per key: three for a vector and four for an xyzw
            // quaternion.
            switch (path) {
                case "translation" -> {
                    target = translations;
                    width = 3;
                }
                case "rotation" -> {
                    target = rotations;
                    width = 4;
                }
                case "scale" -> {
                    target = scales;
                    width = 3;
                }
                default -> throw new IOException(channelWhere + ".path: unknown path \"" + path
                        + "\", expected translation, rotation or scale");
            }
            // Each node may have at most one channel per path, so a second one would be ambiguous
            // and is rejected.
            if (target[node] != null) {
                throw new IOException(channelWhere + ": node " + node + " already has a " + path + " channel");
            }
            float[] times = accessor(channel, "times", channelWhere, buffer);
            float[] values = accessor(channel, "values", channelWhere, buffer);
            // The samplers always read the first key, so a channel needs at least one.
            if (times.length == 0) {
                throw new IOException(channelWhere + ".times: no keyframes");
            }
            for (int k = 1; k < times.length; k++) {
                // Written as a negated greater-than so that NaN times are rejected too. For
                // example, times [0, 0.5, 0.5] fail at key 2.
                if (!(times[k] > times[k - 1])) {
                    throw new IOException(channelWhere + ".times: not strictly increasing at key " + k);
                }
            }
            // For example, three rotation keys need exactly 12 floats.
            if (values.length != times.length * width) {
                throw new IOException(channelWhere + ".values: " + values.length + " floats, expected "
                        + times.length + " keys of " + width);
            }
            target[node] = new Channel(times, values);
            // Channels that end earlier than the clip hold their last value from then on, and
            // looping wraps by this clip-wide length.
            length = Math.max(length, times[times.length - 1]);
        }
        return new AnimationClip(length, translations, rotations, scales);
    }

    private static Palette palette(JsonArray materials, String where) throws IOException {
        // An empty materials array is allowed and gives a palette of size 0.
        int count = materials.size();
        int[] red = new int[count];
        int[] green = new int[count];
        int[] blue = new int[count];
        int[] alpha = new int[count];
        boolean[] emissive = new boolean[count];
        for (int i = 0; i < count; i++) {
            String materialWhere = where + "[" + i + "]";
            JsonObject material = asObject(materials.get(i), materialWhere);
            JsonArray rgba = array(material, "rgba", materialWhere);
            // Exactly four components are required; RGB without alpha is rejected.
            if (rgba.size() != 4) {
                throw new IOException(materialWhere + ".rgba: expected 4 components, found " + rgba.size());
            }
            // A bound of 256 makes each component an integer from 0 to 255, so 255.5 and 256 are
            // rejected.
            red[i] = index(rgba.get(0), materialWhere + ".rgba[0]", 256);
            green[i] = index(rgba.get(1), materialWhere + ".rgba[1]", 256);
            blue[i] = index(rgba.get(2), materialWhere + ".rgba[2]", 256);
            alpha[i] = index(rgba.get(3), materialWhere + ".rgba[3]", 256);
            emissive[i] = bool(material, "emissive", materialWhere);
        }
        return new Palette(red, green, blue, alpha, emissive);
    }

    /** Reads a TRS object as tx, ty, tz, qx, qy, qz, qw, sx, sy, sz. */
    private static float[] trs(JsonObject object, String where) throws IOException {
        float[] translation = fixedFloats(object, "translation", 3, where);
        float[] rotation = fixedFloats(object, "rotation", 4, where);
        float[] scale = fixedFloats(object, "scale", 3, where);
        // This order is the one the Node and AnimatedPart constructors rely on when they read
        // indices 0 to 9.
        return new float[] {
                translation[0], translation[1], translation[2],
                rotation[0], rotation[1], rotation[2], rotation[3],
                scale[0], scale[1], scale[2]
        };
    }

    /**
     * Offset and count are measured in floats, not bytes, and both are checked to be non-negative
     * integers.
     */
    private static float[] accessor(JsonObject parent, String key, String where, FloatBuffer buffer)
            throws IOException {
        String accessorWhere = where + "." + key;
        JsonObject accessor = object(parent, key, where);
        int offset = index(member(accessor, "offset", accessorWhere), accessorWhere + ".offset", Integer.MAX_VALUE);
        int count = index(member(accessor, "count", accessorWhere), accessorWhere + ".count", Integer.MAX_VALUE);
        // The sum is done in long so that two large ints cannot wrap to a negative value and pass.
        // For example, with a 100-float buffer, offset 98 with count 3 reaches 101 and is
        // rejected.
        if ((long) offset + count > buffer.capacity()) {
            throw new IOException(accessorWhere + ": floats " + offset + " to " + ((long) offset + count)
                    + " lie outside the buffer of " + buffer.capacity() + " floats");
        }
        float[] floats = new float[count];
        // An absolute bulk get leaves the buffer position unchanged, so accessors read the same
        // floats whatever order they are decoded in.
        buffer.get(offset, floats);
        return floats;
    }

    /**
     * Reads an inline JSON number array of exactly size entries, not a buffer accessor.
     */
    private static float[] fixedFloats(JsonObject parent, String key, int size, String where) throws IOException {
        JsonArray array = array(parent, key, where);
        if (array.size() != size) {
            throw new IOException(where + "." + key + ": expected " + size + " numbers, found " + array.size());
        }
        float[] floats = new float[size];
        for (int i = 0; i < size; i++) {
            floats[i] = number(array.get(i), where + "." + key + "[" + i + "]");
        }
        return floats;
    }

    /**
     * An absent key and an explicit JSON null are both reported as missing.
     */
    private static JsonElement member(JsonObject parent, String key, String where) throws IOException {
        JsonElement element = parent.get(key);
        if (element == null || element.isJsonNull()) {
            throw new IOException(where + ": missing \"" + key + "\"");
        }
        return element;
    }

    /**
     * Extends the path with the key, so nested errors read like "parts[0].offPose: expected an
     * object".
     */
    private static JsonObject object(JsonObject parent, String key, String where) throws IOException {
        return asObject(member(parent, key, where), where + "." + key);
    }

    private static JsonArray array(JsonObject parent, String key, String where) throws IOException {
        return asArray(member(parent, key, where), where + "." + key);
    }

    private static JsonObject asObject(JsonElement element, String where) throws IOException {
        if (!element.isJsonObject()) {
            throw new IOException(where + ": expected an object");
        }
        return element.getAsJsonObject();
    }

    private static JsonArray asArray(JsonElement element, String where) throws IOException {
        if (!element.isJsonArray()) {
            throw new IOException(where + ": expected an array");
        }
        return element.getAsJsonArray();
    }

    /**
     * Accepts only JSON numbers; a string such as "1" is rejected even though Gson could convert
     * it.
     */
    private static float number(JsonElement element, String where) throws IOException {
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            throw new IOException(where + ": expected a number");
        }
        return element.getAsFloat();
    }

    /** An integer in [0, bound). */
    private static int index(JsonElement element, String where, int bound) throws IOException {
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            throw new IOException(where + ": expected an integer");
        }
        // Reading the value as a double lets fractions and negatives be caught before the cast:
        // 3.0 becomes 3, while 2.5 and -1 throw.
        double value = element.getAsDouble();
        if (value != Math.rint(value) || value < 0 || value >= bound) {
            // The message gives the inclusive top of the range, bound minus one.
            throw new IOException(where + ": " + element + " is not an integer from 0 to " + (bound - 1));
        }
        return (int) value;
    }

    /**
     * Only JSON true or false is accepted; the string "true" is rejected.
     */
    private static boolean bool(JsonObject parent, String key, String where) throws IOException {
        JsonElement element = member(parent, key, where);
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isBoolean()) {
            throw new IOException(where + "." + key + ": expected true or false");
        }
        return element.getAsBoolean();
    }

    /**
     * Only a JSON string is accepted; a number such as 1 is rejected rather than converted.
     */
    private static String string(JsonObject parent, String key, String where) throws IOException {
        JsonElement element = member(parent, key, where);
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw new IOException(where + "." + key + ": expected a string");
        }
        return element.getAsString();
    }

    /** One drawn piece: the node it hangs from, its triangles, and its pose once OFF has finished. */
    public static final class AnimatedPart {
        /** Platter parts always play {@code stagebox_on_loop} on the platter clock. */
        public final boolean platter;
        /**
         * Several parts may refer to the same Node instance, since parts hold only a node index
         * resolved into the shared nodes array.
         */
        public final Node root;
        /**
         * These ten fields hold the offPose in TRS order: translation, then rotation quaternion
         * xyzw, then scale.
         */
        public final float offTx;
        public final float offTy;
        public final float offTz;
        public final float offQx;
        public final float offQy;
        public final float offQz;
        public final float offQw;
        public final float offSx;
        public final float offSy;
        public final float offSz;
        /**
         * Each primitive's material index was checked at decode to be below the size of every
         * palette.
         */
        public final Iterable<CompiledPrimitive> primitives;

        private AnimatedPart(boolean platter, Node root, float[] off, List<CompiledPrimitive> primitives) {
            this.platter = platter;
            this.root = root;
            this.offTx = off[0];
            this.offTy = off[1];
            this.offTz = off[2];
            this.offQx = off[3];
            this.offQy = off[4];
            this.offQz = off[5];
            this.offQw = off[6];
            this.offSx = off[7];
            this.offSy = off[8];
            this.offSz = off[9];
            this.primitives = primitives;
        }
    }

    /** A node's rest pose; {@code index} is what animation channels refer to. */
    public static final class Node {
        /**
         * Equals the node's position in the descriptor's nodes array, which is the value channels
         * and parts use.
         */
        public final int index;
        public final float tx;
        public final float ty;
        public final float tz;
        public final float qx;
        public final float qy;
        public final float qz;
        public final float qw;
        public final float sx;
        public final float sy;
        public final float sz;

        private Node(int index, float[] trs) {
            this.index = index;
            this.tx = trs[0];
            this.ty = trs[1];
            this.tz = trs[2];
            this.qx = trs[3];
            this.qy = trs[4];
            this.qz = trs[5];
            this.qw = trs[6];
            this.sx = trs[7];
            this.sy = trs[8];
            this.sz = trs[9];
        }
    }

    /** A triangle list of one material: nine floats per triangle, normals laid out like positions. */
    public static final class CompiledPrimitive {
        /**
         * Used as the index into every Palette accessor.
         */
        public final int materialIndex;
        public final float[] positions;
        public final float[] normals;

        private CompiledPrimitive(int materialIndex, float[] positions, float[] normals) {
            this.materialIndex = materialIndex;
            this.positions = positions;
            this.normals = normals;
        }
    }

    /** Per-material colour of one variant, indexed by {@link CompiledPrimitive#materialIndex}. */
    public static final class Palette {
        /**
         * Parallel arrays of equal length, one entry per material; colour components are in the
         * range 0 to 255.
         */
        private final int[] red;
        private final int[] green;
        private final int[] blue;
        private final int[] alpha;
        private final boolean[] emissive;

        private Palette(int[] red, int[] green, int[] blue, int[] alpha, boolean[] emissive) {
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.alpha = alpha;
            this.emissive = emissive;
        }

        /**
         * An index at or beyond the palette size throws ArrayIndexOutOfBoundsException; decode's
         * material check keeps every primitive in range.
         */
        public int red(int material) {
            return this.red[material];
        }

        public int green(int material) {
            return this.green[material];
        }

        public int blue(int material) {
            return this.blue[material];
        }

        public int alpha(int material) {
            return this.alpha[material];
        }

        public boolean isEmissive(int material) {
            return this.emissive[material];
        }
    }

    /**
     * Per-node channels of one clip. The sample methods overwrite their argument only for a node
     * that has a channel of that kind, so callers load the rest value first.
     */
    public static final class AnimationClip {
        /**
         * The latest final key time over all channels, in seconds; it is 0 when there are no
         * channels or every channel ends at time 0.
         */
        private final float length;
        // Indexed by node; null where the node has no channel of that kind.
        private final Channel[] translations;
        private final Channel[] rotations;
        private final Channel[] scales;

        private AnimationClip(float length, Channel[] translations, Channel[] rotations, Channel[] scales) {
            this.length = length;
            this.translations = translations;
            this.rotations = rotations;
            this.scales = scales;
        }

        /**
         * Writes three floats into inout[0..2]; a node without a translation channel keeps
         * whatever inout already held.
         */
        public void sampleTranslation(int node, float timeSeconds, boolean loop, float[] inout) {
            Channel channel = channel(this.translations, node);
            if (channel != null) {
                channel.sampleLinear(this.clipTime(timeSeconds, loop), inout);
            }
        }

        /**
         * Sets the quaternion only when the node has a rotation channel; otherwise inout is left
         * as given.
         */
        public void sampleRotation(int node, float timeSeconds, boolean loop, Quaternionf inout) {
            Channel channel = channel(this.rotations, node);
            if (channel != null) {
                channel.sampleRotation(this.clipTime(timeSeconds, loop), inout);
            }
        }

        public void sampleScale(int node, float timeSeconds, boolean loop, float[] inout) {
            Channel channel = channel(this.scales, node);
            if (channel != null) {
                channel.sampleLinear(this.clipTime(timeSeconds, loop), inout);
            }
        }

        /** Looping wraps into [0, length); otherwise the channel clamps to its first and last keys. */
        private float clipTime(float timeSeconds, boolean loop) {
            // When the clip is not looping, or its length is zero, the raw time goes to the
            // channel, which holds its first or last key outside its range.
            if (!loop || this.length <= 0F) {
                return timeSeconds;
            }
            // Float remainder keeps the sign of the time. With length 2, a time of 5.5 gives 1.5,
            // and -0.5 gives -0.5 then 1.5.
            float wrapped = timeSeconds % this.length;
            return wrapped < 0F ? wrapped + this.length : wrapped;
        }

        @Nullable
        private static Channel channel(Channel[] channels, int node) {
            // A node index outside the array is treated as having no channel, so sampling leaves
            // the argument unchanged instead of throwing.
            return node >= 0 && node < channels.length ? channels[node] : null;
        }
    }

    /** Keyframes of one node property: strictly increasing times, three or four values per key. */
    private static final class Channel {
        /**
         * times has one entry per key; values holds width floats per key back to back, where width
         * is 3 or 4.
         */
        private final float[] times;
        private final float[] values;

        private Channel(float[] times, float[] values) {
            this.times = times;
            this.values = values;
        }

        private void sampleLinear(float time, float[] out) {
            int last = this.times.length - 1;
            // The single-key test is needed because keyBefore reads times[key + 1], which does not
            // exist when there is only one key.
            if (time <= this.times[0] || last == 0) {
                System.arraycopy(this.values, 0, out, 0, 3);
                return;
            }
            // At or past the final key the last value is held, which is what makes a non-looping
            // clip rest at its end pose.
            if (time >= this.times[last]) {
                System.arraycopy(this.values, last * 3, out, 0, 3);
                return;
            }
            // From here, times[0] < time < times[last], so a bracketing pair of keys always
            // exists.
            int key = this.keyBefore(time);
            float alpha = this.alpha(key, time);
            int a = key * 3;
            int b = a + 3;
            for (int i = 0; i < 3; i++) {
                out[i] = this.values[a + i] + (this.values[b + i] - this.values[a + i]) * alpha;
            }
        }

        /** Normalized lerp along the shorter arc. */
        private void sampleRotation(float time, Quaternionf out) {
            int last = this.times.length - 1;
            if (time <= this.times[0] || last == 0) {
                out.set(this.values[0], this.values[1], this.values[2], this.values[3]);
                return;
            }
            if (time >= this.times[last]) {
                int a = last * 4;
                out.set(this.values[a], this.values[a + 1], this.values[a + 2], this.values[a + 3]);
                return;
            }
            int key = this.keyBefore(time);
            float alpha = this.alpha(key, time);
            int a = key * 4;
            int b = a + 4;
            // The 4D dot product of the two keyed quaternions; a negative value means they lie on
            // opposite halves of the sphere.
            float dot = this.values[a] * this.values[b] + this.values[a + 1] * this.values[b + 1]
                    + this.values[a + 2] * this.values[b + 2] + this.values[a + 3] * this.values[b + 3];
            // q and -q are the same rotation, so negating B's weight when the dot is negative
            // makes the blend take the shorter arc instead of spinning the long way round.
            float towardB = dot < 0F ? -alpha : alpha;
            float fromA = 1F - alpha;
            out.set(this.values[a] * fromA + this.values[b] * towardB,
                    this.values[a + 1] * fromA + this.values[b + 1] * towardB,
                    this.values[a + 2] * fromA + this.values[b + 2] * towardB,
                    this.values[a + 3] * fromA + this.values[b + 3] * towardB).normalize();
        }

        /** The key k with times[k] <= time < times[k + 1]; time lies strictly inside the key range. */
        private int keyBefore(float time) {
            int key = 0;
            // A linear scan from the first key on every call. It stops before the last index
            // because the callers ensure time is below times[last].
            while (time >= this.times[key + 1]) {
                key++;
            }
            return key;
        }

        private float alpha(int key, float time) {
            // Gives the fraction of the way from key k to key k + 1, in [0, 1). The divisor is
            // positive because decode enforces strictly increasing times. For example, keys at 1
            // and 2 with time 1.5 give 0.5.
            return (time - this.times[key]) / (this.times[key + 1] - this.times[key]);
        }
    }
}
