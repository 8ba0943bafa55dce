// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.client.renderer.block;

public class BlockRenderDispatcher {
    private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();

    /** getModelRenderer */
    public ModelBlockRenderer m_110937_() {
        return modelRenderer;
    }
}
