// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.client.renderer;

/** Packed light: block light in bits 4..7, sky light in bits 20..23. */
public class LightTexture {
    private LightTexture() {
    }

    /** pack */
    public static int m_109885_(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }

    /** block */
    public static int m_109883_(int packedLight) {
        return packedLight >>> 4 & 0xF;
    }

    /** sky */
    public static int m_109894_(int packedLight) {
        return packedLight >>> 20 & 0xF;
    }
}
