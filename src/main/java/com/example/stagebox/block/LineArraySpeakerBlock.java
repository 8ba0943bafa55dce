/*
 * Defines a horizontally facing speaker cabinet whose look, outline and collision come from
 * separate places. Its state holds a facing and a tilt from 0 to 4, and no block model is drawn.
 * The outline is a fixed slab, and collision is whatever the LineArraySpeakerBlockEntity at the
 * position supplies.
 */
package com.example.stagebox.block;

import com.example.stagebox.block.entity.LineArraySpeakerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class LineArraySpeakerBlock extends HorizontalDirectionalBlock implements EntityBlock {
    /**
     * Five steps, 0 to 4. Placement starts from the default of 0, and neither shape nor rotation
     * in this class reads it.
     */
    public static final IntegerProperty TILT = IntegerProperty.m_61631_("tilt", 0, 4);

    public LineArraySpeakerBlock(BlockBehaviour.Properties properties) {
        super(properties.m_60988_());
        m_49959_(f_49792_.m_61090_()
                .m_61124_(f_54117_, Direction.NORTH)
                .m_61124_(TILT, 0));
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // The cabinet faces opposite the context's horizontal direction.
        return m_49966_().m_61124_(f_54117_, context.m_8125_().m_122424_());
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_, TILT);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new LineArraySpeakerBlockEntity(pos, state);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // The block model path draws nothing for this block.
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape m_5940_(
            BlockState state,
            BlockGetter level,
            BlockPos pos,
            CollisionContext context
    ) {
        // A full-height slab 14/16 thick across the facing axis; north or south facing gives z 1
        // to 15, east or west gives x 1 to 15.
        return state.m_61143_(f_54117_).m_122434_() == Direction.Axis.Z
                ? Block.m_49796_(0, 0, 1, 16, 16, 15)
                : Block.m_49796_(1, 0, 0, 15, 16, 16);
    }

    @Override
    public VoxelShape m_5939_(
            BlockState state,
            BlockGetter level,
            BlockPos pos,
            CollisionContext context
    ) {
        // With no LineArraySpeakerBlockEntity at the position, the block has no collision at all.
        return (level.m_7702_(pos) instanceof LineArraySpeakerBlockEntity cabinet)
                ? cabinet.getLocalCollision()
                : Shapes.m_83040_();
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Only the facing turns; TILT is kept.
        return state.m_61124_(f_54117_, rotation.m_55954_(state.m_61143_(f_54117_)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // The mirror is converted into a Rotation for the current facing and applied to the whole
        // state.
        return state.m_60717_(mirror.m_54846_(state.m_61143_(f_54117_)));
    }
}
