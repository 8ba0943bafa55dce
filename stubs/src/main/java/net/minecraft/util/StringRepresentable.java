// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.util;

/** Something with a stable lowercase name. */
public interface StringRepresentable {
    /** getSerializedName */
    String m_7912_();
}
