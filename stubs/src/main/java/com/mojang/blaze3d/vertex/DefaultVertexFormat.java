// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package com.mojang.blaze3d.vertex;

/** The vertex formats the mod's render types name. */
public class DefaultVertexFormat {
    /** Position, colour, uv, overlay, light, normal. */
    public static final VertexFormat f_85812_ =
            new VertexFormat("position", "color", "uv0", "uv1", "uv2", "normal");
    /** Position, colour, light. */
    public static final VertexFormat f_85816_ = new VertexFormat("position", "color", "uv2");
}
