/*
 * Loads an animated DJ controller model on each resource reload from a JSON descriptor plus a
 * companion binary file in the stagebox namespace, and publishes it through a static volatile
 * field that current() returns. The first override looks up, reads and decodes both resources,
 * logging and falling back to DjControllerAnimatedModel.empty() on any IOException or
 * RuntimeException, so this model never aborts a reload. The second override then stores the
 * result, and callers of current() keep seeing the previous model until that happens.
 */
package com.example.stagebox.client.model;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

public final class DjControllerAnimatedModelReloadListener extends SimplePreparableReloadListener<DjControllerAnimatedModel> {
    public static final DjControllerAnimatedModelReloadListener INSTANCE =
            new DjControllerAnimatedModelReloadListener();

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final ResourceLocation MODEL_JSON =
            new ResourceLocation("stagebox", "models/dj/dj_controller.mesh.json");
    private static final ResourceLocation MODEL_BINARY =
            new ResourceLocation("stagebox", "models/dj/dj_controller.mesh.bin");
    /**
     * Volatile so a model stored during reload becomes visible to threads calling current()
     * without locking; it starts as the empty model so current() has a value before the first
     * reload completes.
     */
    private static volatile DjControllerAnimatedModel current = DjControllerAnimatedModel.empty();

    private DjControllerAnimatedModelReloadListener() {
    }

    public static DjControllerAnimatedModel current() {
        return current;
    }

    @Override
    protected DjControllerAnimatedModel m_5944_(ResourceManager resourceManager, ProfilerFiller profiler) {
        profiler.m_6180_("stagebox_dj_animated_model");
        try {
            // A missing resource is turned into an IOException so it takes the same logged
            // fallback path as a read failure.
            Resource json = resourceManager.m_213713_(MODEL_JSON)
                    .orElseThrow(() -> new IOException("Missing " + MODEL_JSON));
            Resource binary = resourceManager.m_213713_(MODEL_BINARY)
                    .orElseThrow(() -> new IOException("Missing " + MODEL_BINARY));
            JsonObject jsonObject;
            try (var stream = json.m_215507_();
                 var reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                // getAsJsonObject throws if the top-level JSON value is not an object; that
                // RuntimeException is caught below like any decode error.
                jsonObject = JsonParser.parseReader(reader).getAsJsonObject();
            }
            byte[] binaryBytes;
            try (var stream = binary.m_215507_()) {
                binaryBytes = stream.readAllBytes();
            }
            return DjControllerAnimatedModel.decode(jsonObject, binaryBytes);
        } catch (IOException | RuntimeException exception) {
            LOGGER.error("Failed to load StageBox animated DJ model", exception);
            return DjControllerAnimatedModel.empty();
        } finally {
            // Runs on success and on the fallback path alike, keeping the profiler section push
            // and pop balanced.
            profiler.m_7238_();
        }
    }

    @Override
    protected void m_5787_(DjControllerAnimatedModel prepared, ResourceManager resourceManager, ProfilerFiller profiler) {
        // Assigned even when empty, so a failed reload replaces a previously loaded model with the
        // empty one.
        current = prepared;
        if (!prepared.isEmpty()) {
            LOGGER.info("Loaded StageBox animated DJ platter/EQ model cache");
        }
    }
}
