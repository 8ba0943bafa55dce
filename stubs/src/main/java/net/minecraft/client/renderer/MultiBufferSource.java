// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Hands out one vertex consumer per render type. */
public interface MultiBufferSource {
    /** getBuffer */
    VertexConsumer m_6299_(RenderType type);

    /**
     * Keeps a pending buffer per render type. Ending a batch "draws" it: the vertices move to the
     * drawn list of that type, which a test can read and count.
     */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> pending = new LinkedHashMap<>();
        private final Map<RenderType, List<BufferBuilder.Vertex>> drawn = new LinkedHashMap<>();

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return pending.computeIfAbsent(type, key -> new BufferBuilder());
        }

        /** endBatch for one render type. */
        public void m_109912_(RenderType type) {
            BufferBuilder builder = pending.remove(type);
            if (builder == null || builder.vertices().isEmpty()) {
                return;
            }
            type.setupRenderState();
            drawn.computeIfAbsent(type, key -> new ArrayList<>()).addAll(builder.vertices());
            type.clearRenderState();
        }

        /** Ends the batches of every render type. */
        public void endBatch() {
            for (RenderType type : List.copyOf(pending.keySet())) {
                m_109912_(type);
            }
        }

        /** Vertices given for the type and not yet drawn. */
        public List<BufferBuilder.Vertex> pending(RenderType type) {
            BufferBuilder builder = pending.get(type);
            return builder == null ? List.of() : builder.vertices();
        }

        /** Vertices drawn so far for the type. */
        public List<BufferBuilder.Vertex> drawn(RenderType type) {
            return drawn.getOrDefault(type, List.of());
        }

        /** The render types drawn so far, in first-drawn order. */
        public List<RenderType> drawnTypes() {
            return List.copyOf(drawn.keySet());
        }

        /** Forgets everything drawn, e.g. at the start of a frame. */
        public void clearDrawn() {
            drawn.clear();
        }
    }
}
