package com.example.stagebox.block;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.entity.StageLedScreenBlockEntity;
import com.example.stagebox.device.StageBoxDeviceData;
import com.example.stagebox.device.StageBoxDeviceId;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

/**
 * One module of an LED wall. Screens of one facing that touch in the wall's plane (side by side or
 * one above the other) form one group; its root is the lowest member, the leftmost of that row as
 * seen from the front. Columns count to the right of the root and rows upward from it. The group's
 * settings live on the root's block entity.
 */
public class StageLedScreenBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
    /** The most screens one group walk visits; a larger wall is left incomplete. */
    private static final int MAX_GROUP_SIZE = 256;

    public StageLedScreenBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    /** To the right in the wall, as seen from in front of a screen with that facing. */
    public static Direction getHorizontalDirection(Direction facing) {
        return facing.m_122428_();
    }

    public static boolean isMatchingMain(Level level, BlockPos pos, Direction facing) {
        if (!level.m_46805_(pos)) {
            return false;
        }
        BlockState state = level.m_8055_(pos);
        return state.m_60713_(StageBox.STAGE_LED_SCREEN.get()) && state.m_61143_(FACING) == facing;
    }

    public static int getModuleColumn(BlockPos root, BlockPos tile, Direction facing) {
        Direction side = getHorizontalDirection(facing);
        return (tile.m_123341_() - root.m_123341_()) * side.m_122429_() + (tile.m_123343_() - root.m_123343_()) * side.m_122431_();
    }

    public static int getModuleRow(BlockPos root, BlockPos tile) {
        return tile.m_123342_() - root.m_123342_();
    }

    /** The root of the group pos belongs to; pos itself when it is no matching screen. */
    public static BlockPos findGroupRoot(Level level, BlockPos pos, Direction facing) {
        BlockPos root = pos.m_7949_();
        for (BlockPos member : walk(level, pos, facing)) {
            int row = getModuleRow(root, member);
            if (row < 0 || row == 0 && getModuleColumn(root, member, facing) < 0) {
                root = member;
            }
        }
        return root;
    }

    /** The screens connected to root, root first; empty when root is no matching screen. */
    public static List<BlockPos> collectGroup(Level level, BlockPos root, Direction facing) {
        return walk(level, root, facing);
    }

    /** Whether a screen touching the group is not in it (the walk stopped at its size limit). */
    public static boolean hasUnvisitedConnectedScreens(Level level, List<BlockPos> group, Direction facing) {
        Set<BlockPos> members = new HashSet<>(group);
        for (BlockPos member : group) {
            for (BlockPos neighbor : neighbors(member, facing)) {
                if (!members.contains(neighbor) && isMatchingMain(level, neighbor, facing)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static List<BlockPos> walk(Level level, BlockPos start, Direction facing) {
        List<BlockPos> group = new ArrayList<>();
        if (!isMatchingMain(level, start, facing)) {
            return group;
        }
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(start.m_7949_());
        seen.add(start.m_7949_());
        while (!queue.isEmpty() && group.size() < MAX_GROUP_SIZE) {
            BlockPos pos = queue.poll();
            group.add(pos);
            for (BlockPos neighbor : neighbors(pos, facing)) {
                if (seen.add(neighbor) && isMatchingMain(level, neighbor, facing)) {
                    queue.add(neighbor);
                }
            }
        }
        return group;
    }

    private static List<BlockPos> neighbors(BlockPos pos, Direction facing) {
        Direction side = getHorizontalDirection(facing);
        return List.of(pos.m_121945_(side), pos.m_121945_(side.m_122424_()), pos.m_7494_(), pos.m_7495_());
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new StageLedScreenBlockEntity(pos, state);
    }

    /** Faces the player. */
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        return this.m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    /**
     * Opens the group's screen through its root. The extra data is the root's position, then the
     * used screen's position when that is another member.
     */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
                                     BlockHitResult hit) {
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer
                && level.m_7702_(pos) instanceof StageLedScreenBlockEntity screen) {
            StageLedScreenBlockEntity.LedScreenGroupInfo groupInfo = screen.getCachedGroupInfo();
            BlockPos rootPos = groupInfo == null ? pos : groupInfo.rootPos();
            if (!(level.m_7702_(rootPos) instanceof StageLedScreenBlockEntity root)) {
                return InteractionResult.PASS;
            }
            if (rootPos.equals(pos)) {
                NetworkHooks.openScreen(serverPlayer, root, buffer -> buffer.m_130064_(rootPos));
            } else {
                NetworkHooks.openScreen(serverPlayer, new SimpleMenuProvider(
                        (containerId, inventory, menuPlayer) -> root.createMenuForOpenedPos(containerId, inventory, pos),
                        root.m_5446_()), buffer -> {
                    buffer.m_130064_(rootPos);
                    buffer.m_130064_(pos);
                });
            }
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.m_6807_(state, level, pos, oldState, movedByPiston);
        if (!state.m_60713_(oldState.m_60734_())) {
            StageLedScreenBlockEntity.invalidateGroupCache(level, pos, state.m_61143_(FACING));
            if (!level.f_46443_) {
                StageBoxSpeakerWireNetwork.markNetworkChanged(level, pos);
            }
        }
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!state.m_60713_(newState.m_60734_())) {
            StageLedScreenBlockEntity.invalidateGroupCache(level, pos, state.m_61143_(FACING));
            if (!level.f_46443_) {
                StageBoxSpeakerWireNetwork.markNetworkChanged(level, pos);
                StageBoxDeviceData.onBlockRemoved(level, StageBoxDeviceId.Kind.LED_SCREEN, pos);
            }
        }
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }
}
