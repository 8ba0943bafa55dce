// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/**
 * One named piece of render state. The constants are the shards the mod's render types name,
 * grouped by the builder slot they go into; each is named after its slot.
 */
public abstract class RenderStateShard {
    // Shader slot.
    protected static final RenderStateShard f_173066_ = shard("shader", "f_173066_");
    protected static final RenderStateShard f_173075_ = shard("shader", "f_173075_");
    protected static final RenderStateShard f_173112_ = shard("shader", "f_173112_");
    // Transparency slot.
    protected static final RenderStateShard f_110134_ = shard("transparency", "f_110134_");
    protected static final RenderStateShard f_110136_ = shard("transparency", "f_110136_");
    protected static final RenderStateShard f_110139_ = shard("transparency", "f_110139_");
    // Depth test slot.
    protected static final RenderStateShard f_110113_ = shard("depth_test", "f_110113_");
    // Cull slot: f_110110_ draws both faces, f_110158_ culls back faces.
    protected static final RenderStateShard f_110110_ = shard("cull", "no_cull");
    protected static final RenderStateShard f_110158_ = shard("cull", "cull");
    // Lightmap and overlay slots.
    protected static final RenderStateShard f_110152_ = shard("lightmap", "lightmap");
    protected static final RenderStateShard f_110154_ = shard("overlay", "overlay");
    // Write mask slot.
    protected static final RenderStateShard f_110114_ = shard("write_mask", "f_110114_");
    protected static final RenderStateShard f_110115_ = shard("write_mask", "f_110115_");
    // Output target slot: f_110123_ the main target, f_110125_ the other one.
    protected static final RenderStateShard f_110123_ = shard("output", "main_target");
    protected static final RenderStateShard f_110125_ = shard("output", "f_110125_");

    protected final String name;
    private final Runnable setupState;
    private final Runnable clearState;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    private static RenderStateShard shard(String slot, String name) {
        return new RenderStateShard(slot + ":" + name, () -> { }, () -> { }) { };
    }

    public void setupRenderState() {
        setupState.run();
    }

    public void clearRenderState() {
        clearState.run();
    }

    @Override
    public String toString() {
        return name;
    }

    /** Binds one texture, with the blur and mipmap flags. */
    public static class TextureStateShard extends RenderStateShard {
        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            super("texture:" + texture + (blur ? ":blur" : "") + (mipmap ? ":mipmap" : ""), () -> { }, () -> { });
        }
    }
}
