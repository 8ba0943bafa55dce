package com.example.stagebox.block;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/**
 * The speaker: a main block holding the speaker block entity and a part block beside it, to the
 * right of its facing. Both have a wire port on their back. ACTIVE lights the block while the
 * speaker plays for nearby players.
 */
public class StageBoxSpeakerBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
    public static final BooleanProperty ACTIVE = BooleanProperty.m_61465_("active");

    public StageBoxSpeakerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(ACTIVE, false));
    }

    /** Where the part of a speaker at mainPos stands: the next cell clockwise of its facing. */
    public static BlockPos getPartPos(BlockPos mainPos, Direction facing) {
        return mainPos.m_121945_(facing.m_122427_());
    }

    public static BlockPos getMainPos(BlockPos partPos, Direction facing) {
        return partPos.m_121945_(facing.m_122428_());
    }

    /** The middle of the two cells, where the speaker's sound comes from. */
    public static Vec3 getSpeakerCenter(BlockPos mainPos, Direction facing) {
        Direction side = facing.m_122427_();
        return Vec3.m_82512_(mainPos).m_82520_(side.m_122429_() * 0.5, 0.0, side.m_122431_() * 0.5);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new StageBoxSpeakerBlockEntity(pos, state);
    }

    /** The speaker plays, follows the network and pauses for absent players on the server. */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        if (level.f_46443_ || type != StageBox.STAGEBOX_SPEAKER_BLOCK_ENTITY.get()) {
            return null;
        }
        return (tickLevel, tickPos, tickState, blockEntity) -> ((StageBoxSpeakerBlockEntity) blockEntity).serverTick();
    }

    /** Faces the player; refused where the part's cell is outside the world or taken. */
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        Direction facing = context.m_8125_().m_122424_();
        BlockPos partPos = getPartPos(context.m_8083_(), facing);
        Level level = context.m_43725_();
        if (!level.m_6857_().m_61937_(partPos) || level.m_151570_(partPos)
                || !level.m_8055_(partPos).m_60629_(context)) {
            return null;
        }
        return this.m_49966_().m_61124_(FACING, facing).m_61124_(ACTIVE, false);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        Direction facing = state.m_61143_(FACING);
        level.m_7731_(getPartPos(pos, facing),
                StageBox.STAGEBOX_SPEAKER_PART.get().m_49966_().m_61124_(StageBoxSpeakerPartBlock.FACING, facing), 3);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, ACTIVE);
    }

    /** Opens the speaker screen; the extra data is the speaker's position alone (a direct open). */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
                                     BlockHitResult hit) {
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer
                && level.m_7702_(pos) instanceof StageBoxSpeakerBlockEntity speaker) {
            NetworkHooks.openScreen(serverPlayer, speaker, buffer -> buffer.m_130064_(pos));
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.m_6807_(state, level, pos, oldState, movedByPiston);
        if (!level.f_46443_ && !state.m_60713_(oldState.m_60734_())) {
            StageBoxSpeakerWireNetwork.markNetworkChanged(level, pos);
        }
    }

    /** Removing the speaker removes its part too. */
    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!level.f_46443_ && !state.m_60713_(newState.m_60734_())) {
            StageBoxSpeakerWireNetwork.markNetworkChanged(level, pos);
            Direction facing = state.m_61143_(FACING);
            BlockPos partPos = getPartPos(pos, facing);
            BlockState partState = level.m_8055_(partPos);
            if (partState.m_60713_(StageBox.STAGEBOX_SPEAKER_PART.get())
                    && partState.m_61143_(StageBoxSpeakerPartBlock.FACING) == facing) {
                level.m_7471_(partPos, false);
            }
        }
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }
}
