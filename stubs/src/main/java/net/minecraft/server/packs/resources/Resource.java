// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.server.packs.resources;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/** One resource file's contents. */
public class Resource {
    private final byte[] data;

    public Resource(byte[] data) {
        this.data = data;
    }

    /** open */
    public InputStream m_215507_() throws IOException {
        return new ByteArrayInputStream(data);
    }
}
