// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.world.level;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Walks the blocks a box touches and gives each collision shape that overlaps the box. */
public class BlockCollisions<T> implements Iterator<T> {
    private final CollisionGetter level;
    private final AABB box;
    private final BiFunction<BlockPos.MutableBlockPos, VoxelShape, T> result;
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    private final int minX;
    private final int minY;
    private final int maxX;
    private final int maxY;
    private final int maxZ;
    private int x;
    private int y;
    private int z;
    private T next;

    /**
     * The entity and onlySuffocating arguments are ignored in this stub: Minecraft takes the
     * collision context from the entity and, with onlySuffocating set, keeps only suffocating
     * blocks. It also skips cells on the edges and corners of the widened range unless the block
     * has a large collision shape.
     */
    public BlockCollisions(CollisionGetter level, Entity entity, AABB box, boolean onlySuffocating,
                           BiFunction<BlockPos.MutableBlockPos, VoxelShape, T> result) {
        this.level = level;
        this.box = box;
        this.result = result;
        this.minX = Mth.m_14107_(box.f_82288_ - 1.0E-7) - 1;
        this.minY = Mth.m_14107_(box.f_82289_ - 1.0E-7) - 1;
        this.maxX = Mth.m_14107_(box.f_82291_ + 1.0E-7) + 1;
        this.maxY = Mth.m_14107_(box.f_82292_ + 1.0E-7) + 1;
        this.maxZ = Mth.m_14107_(box.f_82293_ + 1.0E-7) + 1;
        this.x = this.minX;
        this.y = this.minY;
        this.z = Mth.m_14107_(box.f_82290_ - 1.0E-7) - 1;
    }

    @Override
    public boolean hasNext() {
        while (this.next == null && this.z <= this.maxZ) {
            this.pos.m_122178_(this.x, this.y, this.z);
            advance();
            BlockState state = this.level.m_8055_(this.pos);
            VoxelShape shape = state.m_60742_(this.level, this.pos, CollisionContext.m_82749_());
            if (shape.m_83281_()) {
                continue;
            }
            VoxelShape moved = shape.m_83216_(this.pos.m_123341_(), this.pos.m_123342_(), this.pos.m_123343_());
            boolean[] overlaps = {false};
            moved.m_83286_((minX, minY, minZ, maxX, maxY, maxZ) ->
                    overlaps[0] |= new AABB(minX, minY, minZ, maxX, maxY, maxZ).m_82381_(this.box));
            if (overlaps[0]) {
                this.next = this.result.apply(this.pos, moved);
            }
        }
        return this.next != null;
    }

    private void advance() {
        if (++this.x > this.maxX) {
            this.x = this.minX;
            if (++this.y > this.maxY) {
                this.y = this.minY;
                this.z++;
            }
        }
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        T value = this.next;
        this.next = null;
        return value;
    }
}
