/*
 * Defines a light block that faces a horizontal direction and has its own block entity. Its state
 * stores a facing, a six-way attachment face and an active flag. Placement points the light back
 * toward the player and records the face that was clicked, and rotate and mirror transform both
 * directions together. On the server, when a light block appears or is replaced by a different
 * block, the speaker wire network at that position is marked changed. Removal also reports a laser
 * or disco device to the device data, chosen by the light type.
 */
package com.example.stagebox.block;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.entity.StageLightBlockEntity;
import com.example.stagebox.device.StageBoxDeviceData;
import com.example.stagebox.device.StageBoxDeviceId;
import com.example.stagebox.light.StageLightType;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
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
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class StageLightBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
    /**
     * Unlike FACING, which is horizontal only, this property accepts all six directions, because
     * it holds whichever face was clicked at placement.
     */
    public static final DirectionProperty ATTACHMENT = DirectionProperty.m_61549_("attachment", Direction.values());
    public static final BooleanProperty ACTIVE = BooleanProperty.m_61465_("active");

    /**
     * Union of a wide, low base box and a narrower upright box above it, returned by both
     * position-aware shape queries below.
     */
    private static final VoxelShape SHAPE = Shapes.m_83110_(
        Shapes.m_83048_(0.1875, 0.0, 0.1875, 0.8125, 0.1875, 0.8125),
        Shapes.m_83048_(0.25, 0.1875, 0.25, 0.75, 0.75, 0.75)
    );

    /**
     * Fixed per block instance; it decides which device kind is reported when the block is
     * removed.
     */
    private final StageLightType lightType;

    public StageLightBlock(BlockBehaviour.Properties properties, StageLightType lightType) {
        super(properties);
        this.lightType = lightType;
        this.m_49959_(this.f_49792_.m_61090_()
            .m_61124_(FACING, Direction.NORTH)
            .m_61124_(ATTACHMENT, Direction.UP)
            .m_61124_(ACTIVE, false));
    }

    public StageLightType getLightType() { return lightType; }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new StageLightBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // The opposite of the placer's horizontal facing turns the light toward them, so a player
        // facing north produces FACING south. ACTIVE always starts false, whatever the context.
        return this.m_49966_()
            .m_61124_(FACING, context.m_8125_().m_122424_())
            .m_61124_(ATTACHMENT, context.m_43719_())
            .m_61124_(ACTIVE, false);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Both directions turn together. A horizontal rotation leaves an UP or DOWN attachment as
        // it was.
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)))
            .m_61124_(ATTACHMENT, rotation.m_55954_(state.m_61143_(ATTACHMENT)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state.m_61124_(FACING, mirror.m_54848_(state.m_61143_(FACING)))
            .m_61124_(ATTACHMENT, mirror.m_54848_(state.m_61143_(ATTACHMENT)));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, ATTACHMENT, ACTIVE);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // The block's own model is never drawn.
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public VoxelShape m_7952_(BlockState state, BlockGetter level, BlockPos pos) {
        // An empty shape for this query, unlike the two queries that return SHAPE.
        return Shapes.m_83040_();
    }

    @Override
    public ItemStack m_7397_(BlockGetter level, BlockPos pos, BlockState state) {
        return new ItemStack(this);
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.m_6807_(state, level, pos, oldState, movedByPiston);
        // Client levels are skipped. The block-type check filters out state changes of the same
        // block, such as flipping ACTIVE, so only a newly placed light marks the network.
        if (!level.f_46443_ && !state.m_60713_(oldState.m_60734_())) {
            StageBoxSpeakerWireNetwork.markNetworkChanged(level, pos);
        }
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Same filter as placement: only runs when the light is replaced by a different block
        // type, not on its own state changes.
        if (!level.f_46443_ && !state.m_60713_(newState.m_60734_())) {
            StageBoxSpeakerWireNetwork.markNetworkChanged(level, pos);
            // Every type other than LASER is reported as DISCO.
            StageBoxDeviceData.onBlockRemoved(level, lightType == StageLightType.LASER
                ? StageBoxDeviceId.Kind.LASER
                : StageBoxDeviceId.Kind.DISCO, pos);
        }
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    public static boolean isStageLight(BlockState state) {
        return state.m_60713_(StageBox.STAGE_LASER_LIGHT.get())
            || state.m_60713_(StageBox.DISCO_BALL_LIGHT.get());
    }
}
