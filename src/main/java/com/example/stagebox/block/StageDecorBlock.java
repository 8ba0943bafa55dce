/*
 * Defines a decorative stage block that turns horizontally and takes its outline from
 * StageDecorGeometry, according to its Kind and current facing; its pathfinding check returns
 * false for every type.
 */
package com.example.stagebox.block;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class StageDecorBlock extends HorizontalDirectionalBlock {
    /**
     * Fixed per instance and not part of the state, so each kind is its own block; it decides both
     * the placement rule and the shape.
     */
    private final Kind kind;

    public StageDecorBlock(BlockBehaviour.Properties properties, Kind kind) {
        super(properties);
        this.kind = kind;
        // Default state faces NORTH; placement overwrites it.
        m_49959_(this.f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH));
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Steps face away from the player, everything else faces toward them.
        Direction facing = kind == Kind.STAGE_STEPS
                ? context.m_8125_()
                : context.m_8125_().m_122424_();
        return m_49966_().m_61124_(f_54117_, facing);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return StageDecorGeometry.facing(kind, state.m_61143_(f_54117_));
    }

    @Override
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        // Returns false for every pathfinding type and state.
        return false;
    }

    public enum Kind implements StringRepresentable {
        ARRAY_RIG_BAR,
        RIGGING_CHAIN,
        RIGGING_SHACKLE,
        TRUSS_BASE_PLATE,
        STAGE_DECK,
        STAGE_STEPS,
        STAGE_CABLE_GUARD,
        STAGE_FLIGHT_CASE;

        @Override
        public String m_7912_() {
            // Lower-cases the constant name with Locale.ROOT so the result does not vary with the
            // default locale, e.g. STAGE_FLIGHT_CASE gives stage_flight_case.
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
