// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package com.mojang.blaze3d.vertex;

import java.util.List;

/** The ordered element names a vertex of this format carries. */
public class VertexFormat {
    private final List<String> elements;

    public VertexFormat(String... elements) {
        this.elements = List.of(elements);
    }

    @Override
    public String toString() {
        return "VertexFormat" + elements;
    }

    /** How vertices are grouped into primitives. */
    public enum Mode {
        LINES,
        TRIANGLES,
        QUADS
    }
}
