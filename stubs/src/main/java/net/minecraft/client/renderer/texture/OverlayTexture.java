// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.client.renderer.texture;

/** Packed overlay coordinates: u in the low 16 bits, v in the high 16 bits. */
public class OverlayTexture {
    /** No overlay: u 0 (no white flash), v 10 (no red hurt tint). */
    public static final int f_118083_ = 10 << 16;

    private OverlayTexture() {
    }
}
