/*
 * Answers collision queries on a Level by passing the query box and the usual block-collision
 * shapes to LineArrayCollisionIndex.append, whose result is returned as the full set of shapes.
 */
package com.example.stagebox.mixin;

import com.example.stagebox.linearray.LineArrayCollisionIndex;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockCollisions;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(Level.class)
public abstract class LineArrayLevelCollisionMixin implements CollisionGetter {
    @Override
    public Iterable<VoxelShape> m_186434_(@Nullable Entity entity, AABB aabb) {
        Level level = (Level) (Object) this;
        // The lambda builds a new BlockCollisions each time iterator() is called, so no block walk
        // happens until something iterates, and each iteration starts again from the beginning.
        Iterable<VoxelShape> vanilla = () -> new BlockCollisions<>(
                level, entity, aabb, false, (mutable, shape) -> shape);
        return LineArrayCollisionIndex.append(level, aabb, vanilla);
    }
}
