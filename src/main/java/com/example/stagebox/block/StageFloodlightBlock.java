/*
 * Defines a floodlight block with a horizontal facing, an ACTIVE flag and a block entity, made in
 * four tiers. The tier picks a fixed outline and carries range and spread figures. Placing,
 * turning or removing the block notifies StageBoxSpeakerWireNetwork and StageFloodlightLighting,
 * and removal also notifies StageBoxDeviceData. Each of these calls happens only when f_46443_ is
 * false.
 */
package com.example.stagebox.block;

import com.example.stagebox.block.entity.StageFloodlightBlockEntity;
import com.example.stagebox.device.StageBoxDeviceData;
import com.example.stagebox.device.StageBoxDeviceId;
import com.example.stagebox.floodlight.StageFloodlightLighting;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class StageFloodlightBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public static final BooleanProperty ACTIVE = BooleanProperty.m_61465_("active");
    /**
     * Outlines use a 0–16 scale, unlike the 0–1 boxes in the wire block; each larger tier joins
     * five boxes through Shapes.m_83124_.
     */
    private static final VoxelShape STANDARD_SHAPE = Block.m_49796_(1.0, 0.0, 1.0, 15.0, 15.0, 15.0);
    private static final VoxelShape LARGE_SHAPE = Shapes.m_83124_(
            Block.m_49796_(1.0, 0.0, 2.0, 15.0, 3.0, 14.0),
            new VoxelShape[]{
                    Block.m_49796_(1.0, 4.0, 6.0, 15.0, 6.0, 10.0),
                    Block.m_49796_(1.0, 6.0, 6.0, 3.0, 13.0, 10.0),
                    Block.m_49796_(13.0, 6.0, 6.0, 15.0, 13.0, 10.0),
                    Block.m_49796_(2.5, 5.0, 2.5, 13.5, 15.0, 14.6)
            });
    private static final VoxelShape XL_SHAPE = Shapes.m_83124_(
            Block.m_49796_(0.5, 0.0, 1.5, 15.5, 3.0, 14.5),
            new VoxelShape[]{
                    Block.m_49796_(0.5, 4.0, 5.5, 15.5, 6.0, 10.5),
                    Block.m_49796_(0.5, 6.0, 5.5, 2.7, 14.0, 10.5),
                    Block.m_49796_(13.3, 6.0, 5.5, 15.5, 14.0, 10.5),
                    Block.m_49796_(1.7, 5.0, 1.7, 14.3, 15.6, 15.3)
            });
    private static final VoxelShape MEGA_SHAPE = Shapes.m_83124_(
            Block.m_49796_(0.0, 0.0, 1.0, 16.0, 3.3, 15.0),
            new VoxelShape[]{
                    Block.m_49796_(0.0, 4.0, 5.0, 16.0, 6.3, 11.0),
                    Block.m_49796_(0.0, 6.0, 5.0, 2.0, 14.0, 11.0),
                    Block.m_49796_(14.0, 6.0, 5.0, 16.0, 14.0, 11.0),
                    Block.m_49796_(1.0, 4.8, 0.8, 15.0, 16.0, 15.8)
            });
    /**
     * Fixed per instance; the one-argument constructor picks STANDARD.
     */
    private final Tier tier;

    public StageFloodlightBlock(BlockBehaviour.Properties properties) {
        this(properties, Tier.STANDARD);
    }

    public StageFloodlightBlock(BlockBehaviour.Properties properties, Tier tier) {
        super(properties);
        this.tier = tier;
        // Default state faces NORTH and is not ACTIVE; placement starts from it, so a new
        // floodlight is never ACTIVE.
        m_49959_(this.f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH).m_61124_(ACTIVE, false));
    }

    public Tier tier() {
        return tier;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new StageFloodlightBlockEntity(pos, state);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Faces the reverse of m_8125_() via m_122424_(), like the non-step decor blocks.
        return m_49966_().m_61124_(f_54117_, context.m_8125_().m_122424_());
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_, ACTIVE);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // The block's own model is not drawn for any state.
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Depends on tier only, so the box is the same for every facing: LARGE always spans x 1–15
        // and z 2–14, even when turned.
        return switch (tier) {
            case STANDARD -> STANDARD_SHAPE;
            case LARGE -> LARGE_SHAPE;
            case XL -> XL_SHAPE;
            case MEGA -> MEGA_SHAPE;
        };
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Only the facing changes; ACTIVE is carried over.
        return state.m_61124_(f_54117_, rotation.m_55954_(state.m_61143_(f_54117_)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Turns the mirror into a rotation based on the current facing and applies that to the
        // whole state, instead of setting the facing directly.
        return state.m_60717_(mirror.m_54846_(state.m_61143_(f_54117_)));
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState previous, boolean moving) {
        super.m_6807_(state, level, pos, previous, moving);
        // Marks the network only when a different block was here before.
        if (!level.f_46443_ && !state.m_60713_(previous.m_60734_())) {
            StageBoxSpeakerWireNetwork.markNetworkChanged(level, pos);
        }
        // Relight when placed or turned.
        if (!level.f_46443_ && (!state.m_60713_(previous.m_60734_()) || state.m_61143_(f_54117_) != previous.m_61143_(f_54117_))) {
            // A change to ACTIVE alone, with the same block and facing, queues nothing.
            StageFloodlightLighting.queue(level, pos);
        }
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        // Runs only when replaced by a different block, before super: the light, the device record
        // of kind FLOODLIGHT at pos and the network are cleared in that order.
        if (!level.f_46443_ && !state.m_60713_(next.m_60734_())) {
            StageFloodlightLighting.remove(level, pos);
            StageBoxDeviceData.onBlockRemoved(level, StageBoxDeviceId.Kind.FLOODLIGHT, pos);
            StageBoxSpeakerWireNetwork.markNetworkChanged(level, pos);
        }
        super.m_6810_(state, level, pos, next, moving);
    }

    public enum Tier {
        /**
         * Range and spread grow with each tier, from 24 to 56 and from 10 to 19; STANDARD has an
         * empty suffix.
         */
        STANDARD("", 24.0, 10.0),
        LARGE("_large", 32.0, 13.0),
        XL("_xl", 42.0, 16.0),
        MEGA("_mega", 56.0, 19.0);

        public final String suffix;
        public final double range;
        public final double spreadDegrees;

        Tier(String suffix, double range, double spreadDegrees) {
            this.suffix = suffix;
            this.range = range;
            this.spreadDegrees = spreadDegrees;
        }
    }
}
