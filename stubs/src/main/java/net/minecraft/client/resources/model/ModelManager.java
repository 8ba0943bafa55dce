// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.client.resources.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/** The baked models by id; an id with no model gives the empty missing model. */
public class ModelManager {
    /**
     * Per side, in Direction order (down, up, north, south, west, east): the axis (0 x, 1 y, 2 z) u
     * runs along, 1 if u grows from "from" to "to" along it or -1 if it falls, then the same for v.
     */
    private static final int[][] FACE_AXES = {{0, 1, 2, -1}, {0, 1, 2, 1}, {0, -1, 1, -1}, {0, 1, 1, -1},
            {2, 1, 1, -1}, {2, -1, 1, -1}};

    private final BakedModel missingModel = new SimpleBakedModel(List.of());
    private final Map<ResourceLocation, BakedModel> models = new HashMap<>();

    public void register(ResourceLocation id, BakedModel model) {
        models.put(id, model);
    }

    /** getModel */
    public BakedModel getModel(ResourceLocation id) {
        return models.getOrDefault(id, missingModel);
    }

    /**
     * The bake of a resource reload: a model for every state of every registered block, under its
     * model location, and one for each extra id. The stand-in reads no block state files, so each
     * block state's model is empty; an extra id (asked for by name) bakes from its model file, or
     * as the game's missing model, a full cube, when it has none.
     */
    public Map<ResourceLocation, BakedModel> bakeModels(Set<ResourceLocation> extra) {
        Map<ResourceLocation, BakedModel> baked = new HashMap<>();
        for (Block block : ForgeRegistries.BLOCKS.getValues()) {
            for (BlockState state : block.m_49965_().m_61056_()) {
                baked.put(BlockModelShaper.m_110895_(state), new SimpleBakedModel(List.of()));
            }
        }
        for (ResourceLocation id : extra) {
            baked.put(id, bake(id));
        }
        return baked;
    }

    /**
     * The block model file assets/<namespace>/models/<path>.json, read from the class path with its
     * parents: the elements are the nearest file's that has any, the textures those of all files
     * (the nearer wins; "#name" names another texture entry). Each face of each element gives one
     * quad. An id with no file, or a parent with none, gives the missing cube.
     */
    private static BakedModel bake(ResourceLocation id) {
        Map<String, String> textures = new HashMap<>();
        JsonArray elements = null;
        for (ResourceLocation at = id; at != null; ) {
            Optional<Resource> file = Minecraft.m_91087_().getResourceManager()
                    .m_213713_(new ResourceLocation(at.m_135827_(), "models/" + at.m_135815_() + ".json"));
            if (file.isEmpty()) {
                return missingCube();
            }
            JsonObject json;
            try (Reader reader = new InputStreamReader(file.get().m_215507_(), StandardCharsets.UTF_8)) {
                json = JsonParser.parseReader(reader).getAsJsonObject();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            if (json.has("textures")) {
                json.getAsJsonObject("textures").entrySet()
                        .forEach(entry -> textures.putIfAbsent(entry.getKey(), entry.getValue().getAsString()));
            }
            if (elements == null && json.has("elements")) {
                elements = json.getAsJsonArray("elements");
            }
            at = json.has("parent") ? ResourceLocation.m_135822_(json.get("parent").getAsString()) : null;
        }
        Function<ResourceLocation, TextureAtlasSprite> atlas = Minecraft.m_91087_().m_91258_(InventoryMenu.f_39692_);
        List<BakedQuad> quads = new ArrayList<>();
        for (JsonElement element : elements == null ? new JsonArray() : elements) {
            JsonObject box = element.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : box.getAsJsonObject("faces").entrySet()) {
                JsonObject face = entry.getValue().getAsJsonObject();
                String texture = face.get("texture").getAsString();
                while (texture.startsWith("#")) {
                    texture = textures.getOrDefault(texture.substring(1), "minecraft:missingno");
                }
                quads.add(quad(floats(box, "from"), floats(box, "to"),
                        Direction.valueOf(entry.getKey().toUpperCase(Locale.ROOT)), floats(face, "uv"),
                        atlas.apply(ResourceLocation.m_135822_(texture)),
                        face.has("tintindex") ? face.get("tintindex").getAsInt() : -1));
            }
        }
        return new SimpleBakedModel(quads);
    }

    private static float[] floats(JsonObject json, String name) {
        JsonArray array = json.getAsJsonArray(name);
        float[] values = new float[array.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.get(i).getAsFloat();
        }
        return values;
    }

    /** A unit cube: per side one untinted quad with the missing sprite, x, y, z from 0 to 1. */
    private static BakedModel missingCube() {
        TextureAtlasSprite sprite = Minecraft.m_91087_().m_91258_(InventoryMenu.f_39692_)
                .apply(new ResourceLocation("minecraft", "missingno"));
        List<BakedQuad> quads = new ArrayList<>();
        for (Direction side : Direction.values()) {
            quads.add(quad(new float[] {0, 0, 0}, new float[] {16, 16, 16}, side, new float[] {0, 0, 16, 16},
                    sprite, -1));
        }
        return new SimpleBakedModel(quads);
    }

    /**
     * The side of the box from..to (in 1/16 of a block) as a quad, counter-clockwise seen from
     * outside, with the uv square u0, v0, u1, v1 (in 1/16 of the sprite) laid on it: u runs to the
     * right and v down as the side is seen from outside, with north up on the top and south up on
     * the bottom, as in block model files.
     */
    private static BakedQuad quad(float[] from, float[] to, Direction side, float[] uv, TextureAtlasSprite sprite,
                                  int tintIndex) {
        int[] axes = FACE_AXES[side.ordinal()];
        int axis = side.m_122434_().ordinal();
        int[][] corners = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
        int[] data = new int[32];
        for (int vertex = 0; vertex < 4; vertex++) {
            int s = corners[vertex][0];
            int t = corners[vertex][1];
            float[] position = new float[3];
            position[axis] = (side.m_122421_() == Direction.AxisDirection.POSITIVE ? to : from)[axis] / 16.0F;
            position[axes[0]] = ((axes[1] > 0) == (s == 0) ? from : to)[axes[0]] / 16.0F;
            position[axes[2]] = ((axes[3] > 0) == (t == 0) ? from : to)[axes[2]] / 16.0F;
            float u = (s == 0 ? uv[0] : uv[2]) / 16.0F;
            float v = (t == 0 ? uv[1] : uv[3]) / 16.0F;
            int offset = vertex * 8;
            data[offset] = Float.floatToIntBits(position[0]);
            data[offset + 1] = Float.floatToIntBits(position[1]);
            data[offset + 2] = Float.floatToIntBits(position[2]);
            data[offset + 3] = -1;
            data[offset + 4] = Float.floatToIntBits(sprite.m_118409_() + (sprite.m_118410_() - sprite.m_118409_()) * u);
            data[offset + 5] = Float.floatToIntBits(sprite.m_118411_() + (sprite.m_118412_() - sprite.m_118411_()) * v);
            data[offset + 7] = (side.m_122429_() * 127 & 0xFF) | (side.m_122430_() * 127 & 0xFF) << 8
                    | (side.m_122431_() * 127 & 0xFF) << 16;
        }
        return new BakedQuad(data, tintIndex, side, sprite, true, true);
    }

    /** Keeps the models of a finished bake in place of the previous ones. */
    public void apply(Map<ResourceLocation, BakedModel> baked) {
        models.clear();
        models.putAll(baked);
    }
}
