// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.core;

/** Helpers for 16-block sections packed into a long (22 bits x, 22 bits z, 20 bits y). */
public class SectionPos {
    private SectionPos() {
    }

    /** asLong(sectionX, sectionY, sectionZ) */
    public static long m_123209_(int x, int y, int z) {
        return ((long) x << 42) | (((long) z & 0x3FFFFFL) << 20) | ((long) y & 0xFFFFFL);
    }

    /** asLong of the section holding a block. */
    public static long m_175568_(BlockPos pos) {
        return m_123209_(pos.m_123341_() >> 4, pos.m_123342_() >> 4, pos.m_123343_() >> 4);
    }

    /** section x of a packed key */
    public static int m_123213_(long key) {
        return (int) (key >> 42);
    }

    /** section y of a packed key */
    public static int m_123225_(long key) {
        return (int) (key << 44 >> 44);
    }

    /** section z of a packed key */
    public static int m_123230_(long key) {
        return (int) (key << 22 >> 42);
    }

    /** sectionToBlockCoord: lowest block coordinate of a section. */
    public static int m_123223_(int section) {
        return section << 4;
    }
}
