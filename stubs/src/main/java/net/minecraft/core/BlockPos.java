// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.core;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** An immutable block position. */
public class BlockPos extends Vec3i {
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);

    // Packing of asLong: 26 bits x, 26 bits z, 12 bits y (x highest).
    private static final int XZ_BITS = 26;
    private static final int Y_BITS = 12;

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    /** containing: the block holding the point. */
    public static BlockPos m_274446_(Vec3 v) {
        return new BlockPos(Mth.m_14107_(v.f_82479_), Mth.m_14107_(v.f_82480_), Mth.m_14107_(v.f_82481_));
    }

    /** asLong */
    public long m_121878_() {
        return ((long) x << (XZ_BITS + Y_BITS))
                | (((long) z & ((1L << XZ_BITS) - 1)) << Y_BITS)
                | ((long) y & ((1L << Y_BITS) - 1));
    }

    /** of(long): inverse of asLong. */
    public static BlockPos m_122022_(long packed) {
        int x = (int) (packed >> (XZ_BITS + Y_BITS));
        int z = (int) (packed << (64 - XZ_BITS - Y_BITS) >> (64 - XZ_BITS));
        int y = (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
        return new BlockPos(x, y, z);
    }

    /** above */
    public BlockPos m_7494_() {
        return m_5484_(Direction.UP, 1);
    }

    /** below */
    public BlockPos m_7495_() {
        return m_5484_(Direction.DOWN, 1);
    }

    /** relative(direction) */
    public BlockPos m_121945_(Direction direction) {
        return m_5484_(direction, 1);
    }

    /** relative(direction, distance) */
    public BlockPos m_5484_(Direction direction, int distance) {
        return new BlockPos(x + direction.m_122429_() * distance, y + direction.m_122430_() * distance,
                z + direction.m_122431_() * distance);
    }

    /** immutable: a BlockPos that will not change. */
    public BlockPos m_7949_() {
        return this;
    }

    /** A position that can be moved in place. */
    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            super(0, 0, 0);
        }

        /** set(x, y, z) */
        public MutableBlockPos m_122178_(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        @Override
        public BlockPos m_7949_() {
            return new BlockPos(x, y, z);
        }
    }
}
