// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/** A named way of drawing: vertex format, primitive mode, buffer size and render state. */
public abstract class RenderType extends RenderStateShard {
    private static final VertexFormat LINE_FORMAT = new VertexFormat("position", "color", "normal");
    /**
     * No shader shard is set on this type or on the textured ones in this stub, since the shader
     * setter is never called here; in the game, the lines and entity render types each carry a
     * shader.
     */
    private static final RenderType LINES = m_173215_("lines", LINE_FORMAT, VertexFormat.Mode.LINES, 256,
            false, false, CompositeState.m_110628_().m_110663_(f_110113_).m_110661_(f_110110_).m_110691_(false));
    private static final Map<String, RenderType> TEXTURED = new ConcurrentHashMap<>();

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
    }

    /** create: a render type made of the given composite state. */
    public static RenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                       boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    /** Lines (position, colour, normal), used for outlines. */
    public static RenderType m_110504_() {
        return LINES;
    }

    /** Solid entity geometry with the given texture. */
    public static RenderType m_110446_(ResourceLocation texture) {
        return textured("entity_solid", texture, false);
    }

    /** Cut-out entity geometry with the given texture, both faces drawn. */
    public static RenderType m_110458_(ResourceLocation texture) {
        return textured("entity_cutout_no_cull", texture, false);
    }

    /** Eyes: additive, full-bright glow with the given texture. */
    public static RenderType m_110488_(ResourceLocation texture) {
        return textured("eyes", texture, true);
    }

    private static RenderType textured(String kind, ResourceLocation texture, boolean glow) {
        // The cache key, kind plus texture, also becomes the render type's name here, so name()
        // gives the kind with the texture appended. In the game, these types are named by kind
        // alone, such as entity_solid.
        return TEXTURED.computeIfAbsent(kind + ":" + texture, name -> m_173215_(name, DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.QUADS, 256, true, glow, CompositeState.m_110628_()
                        .m_173290_(new TextureStateShard(texture, false, false))
                        .m_110685_(glow ? f_110136_ : f_110134_)
                        .m_110661_(glow ? f_110110_ : f_110158_)
                        .m_110671_(f_110152_)
                        .m_110677_(f_110154_)
                        .m_110691_(!glow)));
    }

    public String name() {
        return name;
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    private static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.shards.forEach(RenderStateShard::setupRenderState),
                    () -> state.shards.forEach(RenderStateShard::clearRenderState));
            this.state = state;
        }

        @Override
        public String toString() {
            return "RenderType[" + name + ":" + state + "]";
        }
    }

    /** The shards a render type is made of, one per slot, plus the outline flag. */
    public static final class CompositeState {
        private final List<RenderStateShard> shards;
        private final boolean outline;

        private CompositeState(List<RenderStateShard> shards, boolean outline) {
            this.shards = shards;
            this.outline = outline;
        }

        /** builder */
        public static Builder m_110628_() {
            return new Builder();
        }

        @Override
        public String toString() {
            return shards + (outline ? " outline" : "");
        }

        public static final class Builder {
            private RenderStateShard shader, texture, transparency, depthTest, cull, lightmap, overlay, output, writeMask;

            private Builder() {
            }

            /** setShaderState */
            public Builder m_173292_(RenderStateShard shader) {
                this.shader = shader;
                return this;
            }

            /** setTextureState */
            public Builder m_173290_(RenderStateShard texture) {
                this.texture = texture;
                return this;
            }

            /** setTransparencyState */
            public Builder m_110685_(RenderStateShard transparency) {
                this.transparency = transparency;
                return this;
            }

            /** setDepthTestState */
            public Builder m_110663_(RenderStateShard depthTest) {
                this.depthTest = depthTest;
                return this;
            }

            /** setCullState */
            public Builder m_110661_(RenderStateShard cull) {
                this.cull = cull;
                return this;
            }

            /** setLightmapState */
            public Builder m_110671_(RenderStateShard lightmap) {
                this.lightmap = lightmap;
                return this;
            }

            /** setOverlayState */
            public Builder m_110677_(RenderStateShard overlay) {
                this.overlay = overlay;
                return this;
            }

            /** setOutputState */
            public Builder m_110675_(RenderStateShard output) {
                this.output = output;
                return this;
            }

            /** setWriteMaskState */
            public Builder m_110687_(RenderStateShard writeMask) {
                this.writeMask = writeMask;
                return this;
            }

            /** createCompositeState: the shards that were set, in slot order. */
            public CompositeState m_110691_(boolean outline) {
                // Slots left unset are dropped in this stub. The game's builder fills every slot
                // with a default shard, so a type here gets no default depth test or culling.
                List<RenderStateShard> shards = new ArrayList<>();
                for (RenderStateShard shard : new RenderStateShard[] {
                        shader, texture, transparency, depthTest, cull, lightmap, overlay, output, writeMask}) {
                    if (shard != null) {
                        shards.add(shard);
                    }
                }
                return new CompositeState(List.copyOf(shards), outline);
            }
        }
    }
}
