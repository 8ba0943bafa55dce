// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.client.sounds;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

/** Decoded PCM audio, read in chunks. */
public interface AudioStream extends Closeable {
    /** getFormat */
    AudioFormat m_6206_();

    /** read: up to size bytes of PCM; an empty buffer (or null) when nothing is available now. */
    ByteBuffer m_7118_(int size) throws IOException;
}
