// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.world.level;

import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public interface BlockGetter {
    BlockState m_8055_(BlockPos pos);

    BlockEntity m_7702_(BlockPos pos);

    /**
     * Walks the blocks a segment passes through, in order from start to end, asking the tester of
     * each; the first non-null answer is returned, else onMiss's.
     */
    static <T, C> T m_151361_(Vec3 start, Vec3 end, C context, BiFunction<C, BlockPos, T> tester, Function<C, T> onMiss) {
        if (start.equals(end)) {
            return onMiss.apply(context);
        }
        // Minecraft first moves both ends by 1.0E-7 of the segment's length before walking. This
        // stub walks between the exact ends given.
        double dx = end.f_82479_ - start.f_82479_;
        double dy = end.f_82480_ - start.f_82480_;
        double dz = end.f_82481_ - start.f_82481_;
        int x = Mth.m_14107_(start.f_82479_);
        int y = Mth.m_14107_(start.f_82480_);
        int z = Mth.m_14107_(start.f_82481_);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos().m_122178_(x, y, z);
        T first = tester.apply(context, pos);
        if (first != null) {
            return first;
        }
        int stepX = (int) Math.signum(dx);
        int stepY = (int) Math.signum(dy);
        int stepZ = (int) Math.signum(dz);
        double deltaX = stepX == 0 ? Double.MAX_VALUE : stepX / dx;
        double deltaY = stepY == 0 ? Double.MAX_VALUE : stepY / dy;
        double deltaZ = stepZ == 0 ? Double.MAX_VALUE : stepZ / dz;
        double nextX = deltaX * (stepX > 0 ? 1.0 - frac(start.f_82479_) : frac(start.f_82479_));
        double nextY = deltaY * (stepY > 0 ? 1.0 - frac(start.f_82480_) : frac(start.f_82480_));
        double nextZ = deltaZ * (stepZ > 0 ? 1.0 - frac(start.f_82481_) : frac(start.f_82481_));
        while (nextX <= 1.0 || nextY <= 1.0 || nextZ <= 1.0) {
            if (nextX < nextY && nextX < nextZ) {
                x += stepX;
                nextX += deltaX;
            } else if (nextY < nextZ) {
                y += stepY;
                nextY += deltaY;
            } else {
                z += stepZ;
                nextZ += deltaZ;
            }
            T found = tester.apply(context, pos.m_122178_(x, y, z));
            if (found != null) {
                return found;
            }
        }
        return onMiss.apply(context);
    }

    private static double frac(double value) {
        return value - Math.floor(value);
    }
}
