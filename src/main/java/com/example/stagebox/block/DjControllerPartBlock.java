/*
 * Defines the extra footprint cells placed around a DJ controller block, each one storing its
 * facing and which Side of the controller it occupies. getMainPos turns a part's position and
 * state into the controller's position, and isValidPart checks the reverse mapping through
 * DjControllerBlock.getPartPos, so a part counts only when both directions agree. Only main-row
 * wings (frontOffset 0) get a segment shape, pass clicks to the controller and remove it when
 * broken. Front-row parts have an empty shape and do neither. Parts drop nothing themselves; the
 * controller's position decides what is dropped or picked.
 */
package com.example.stagebox.block;

import com.example.stagebox.StageBox;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class DjControllerPartBlock extends HorizontalDirectionalBlock {
	public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
	public static final EnumProperty<Side> SIDE = EnumProperty.m_61587_("side", Side.class);

	public DjControllerPartBlock(final BlockBehaviour.Properties properties) {
		super(properties);
		// Default state is facing NORTH on the LEFT side; both properties must be registered in
		// m_7926_ for these m_61124_ calls to be valid.
		this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH).m_61124_(SIDE, Side.LEFT));
	}

	@Override
	public RenderShape m_7514_(final BlockState state) {
		return RenderShape.INVISIBLE;
	}

	@Override
	public VoxelShape m_5940_(
		final BlockState state,
		final BlockGetter level,
		final BlockPos pos,
		final CollisionContext context
	) {
		// These four shape overrides all go through getPartShape, so a wing shows the same segment
		// of the controller for each query.
		return DjControllerPartBlock.getPartShape(state);
	}

	@Override
	public VoxelShape m_5939_(
		final BlockState state,
		final BlockGetter level,
		final BlockPos pos,
		final CollisionContext context
	) {
		return DjControllerPartBlock.getPartShape(state);
	}

	@Override
	public VoxelShape m_6079_(final BlockState state, final BlockGetter level, final BlockPos pos) {
		return DjControllerPartBlock.getPartShape(state);
	}

	@Override
	public VoxelShape m_5909_(
		final BlockState state,
		final BlockGetter level,
		final BlockPos pos,
		final CollisionContext context
	) {
		return DjControllerPartBlock.getPartShape(state);
	}

	@Override
	public VoxelShape m_7952_(final BlockState state, final BlockGetter level, final BlockPos pos) {
		return Shapes.m_83040_();
	}

	@Override
	public boolean m_7898_(final BlockState state, final LevelReader level, final BlockPos pos) {
		if (!state.m_61143_(SIDE).isMainRowWing()) {
			return false;
		}

		// Unlike isValidPart, which returns false for an unloaded controller position, this check
		// keeps the part so it is not dropped at a chunk edge.
		final BlockPos mainPos = DjControllerPartBlock.getMainPos(pos, state);
		// Keep the part while the main block's position is not loaded.
		if (level instanceof Level actualLevel && !actualLevel.m_46805_(mainPos)) return true;
		return DjControllerPartBlock.isValidPart(level, pos, state, mainPos);
	}

	@Override
	public BlockState m_7417_(
		final BlockState state,
		final Direction direction,
		final BlockState neighborState,
		final LevelAccessor level,
		final BlockPos pos,
		final BlockPos neighborPos
	) {
		// Re-runs the survival check on every neighbour change and swaps in the default state of
		// Blocks.f_50016_ when it fails.
		return this.m_7898_(state, level, pos) ? state : Blocks.f_50016_.m_49966_();
	}

	@Override
	public InteractionResult m_6227_(
		final BlockState state,
		final Level level,
		final BlockPos pos,
		final Player player,
		final InteractionHand hand,
		final BlockHitResult hit
	) {
		// Only main-row wings forward interactions to the controller block.
		if (!state.m_61143_(SIDE).isMainRowWing()) return InteractionResult.PASS;

		final BlockPos mainPos = DjControllerPartBlock.getMainPos(pos, state);
		final BlockState mainState = level.m_8055_(mainPos);
		if (mainState.m_60734_() instanceof DjControllerBlock controllerBlock) {
			// The controller receives its own position and state, so its handler acts as if the
			// controller itself were clicked.
			return controllerBlock.m_6227_(mainState, level, mainPos, player, hand, hit);
		}

		return InteractionResult.PASS;
	}

	@Override
	public ItemStack m_7397_(final BlockGetter level, final BlockPos pos, final BlockState state) {
		final BlockState mainState = level.m_8055_(DjControllerPartBlock.getMainPos(pos, state));
		// Falls back to the registered DJ controller item when the controller is missing or is
		// some other block.
		return mainState.m_60734_() instanceof DjControllerBlock
			? new ItemStack(mainState.m_60734_())
			: new ItemStack(StageBox.DJ_CONTROLLER_ITEM.get());
	}

	@Override
	public List<ItemStack> m_49635_(final BlockState state, final LootParams.Builder builder) {
		// Parts never drop anything; any drop comes from removing the controller in removeMain.
		return List.of();
	}

	@Override
	public void m_5707_(final Level level, final BlockPos pos, final BlockState state, final Player player) {
		if (state.m_61143_(SIDE).isMainRowWing()) {
			// The drop flag comes from !player.m_7500_(). If the controller is already gone when
			// m_6810_ runs later, isValidPart fails there and removeMain does nothing more.
			DjControllerPartBlock.removeMain(level, pos, state, !player.m_7500_());
		}
		super.m_5707_(level, pos, state, player);
	}

	@Override
	public void m_6810_(
		final BlockState state,
		final Level level,
		final BlockPos pos,
		final BlockState newState,
		final boolean isMoving
	) {
		// Runs only when the block is replaced by a different block, not on a state change of this
		// same block.
		if (!state.m_60713_(newState.m_60734_()) && state.m_61143_(SIDE).isMainRowWing()) {
			DjControllerPartBlock.removeMain(level, pos, state, true);
		}
		super.m_6810_(state, level, pos, newState, isMoving);
	}

	@Override
	public BlockState m_6843_(final BlockState state, final Rotation rotation) {
		// SIDE is relative to FACING, so rotating the facing alone keeps the part in the same
		// place relative to the controller.
		return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
	}

	@Override
	public BlockState m_6943_(final BlockState state, final Mirror mirror) {
		final Direction oldFacing = state.m_61143_(FACING);
		final Direction newFacing = mirror.m_54848_(oldFacing);
		final Side oldSide = state.m_61143_(SIDE);
		// FRONT_CENTER has lateral offset 0, so mirroring cannot move it sideways and only its
		// facing changes.
		if (oldSide.lateralOffset() == 0) return state.m_61124_(FACING, newFacing);

		final Direction oldLateralDirection = oldSide.lateralOffset() < 0 ? oldFacing.m_122428_() : oldFacing.m_122427_();
		final Direction newLateralDirection = mirror.m_54848_(oldLateralDirection);
		// The mirrored sideways direction is compared with newFacing.m_122427_(): a match gives
		// offset 1, otherwise -1. For LEFT this yields RIGHT or stays LEFT, and the front offset
		// is kept.
		final int newLateralOffset = newLateralDirection == newFacing.m_122427_() ? 1 : -1;
		final Side newSide = oldSide.withLateralOffset(newLateralOffset);
		return state.m_61124_(FACING, newFacing).m_61124_(SIDE, newSide);
	}

	@Override
	protected void m_7926_(final StateDefinition.Builder<Block, BlockState> builder) {
		builder.m_61104_(FACING, SIDE);
	}

	public static BlockPos getMainPos(final BlockPos partPos, final BlockState partState) {
		final Direction facing = partState.m_61143_(FACING);
		final Side side = partState.m_61143_(SIDE);
		// Steps back frontOffset cells along facing.m_122424_(), then -lateralOffset cells along
		// the right direction. For LEFT (-1, 0): no front step, then one step toward the right.
		return partPos
			.m_5484_(facing.m_122424_(), side.frontOffset())
			.m_5484_(DjControllerBlock.getRightDirection(facing), -side.lateralOffset());
	}

	public static boolean isValidPart(
		final LevelReader level,
		final BlockPos partPos,
		final BlockState partState,
		final BlockPos expectedMainPos
	) {
		if (!(partState.m_60734_() instanceof DjControllerPartBlock)) return false;

		final Direction facing = partState.m_61143_(FACING);
		final Side side = partState.m_61143_(SIDE);
		final BlockPos mainPos = DjControllerPartBlock.getMainPos(partPos, partState);
		// Fails when the part's stored offsets do not point at the controller the caller expects.
		if (!mainPos.equals(expectedMainPos)) return false;
		if (level instanceof Level actualLevel && !actualLevel.m_46805_(mainPos)) return false;

		final BlockState mainState = level.m_8055_(mainPos);
		return mainState.m_60734_() instanceof DjControllerBlock
			&& mainState.m_61143_(DjControllerBlock.FACING) == facing
			&& DjControllerBlock.getPartPos(mainPos, facing, side).equals(partPos);
	}

	private static void removeMain(final Level level, final BlockPos partPos, final BlockState partState, final boolean drop) {
		// Returns early when level.f_46443_ is set, so only that side of the level removes the
		// controller.
		if (level.f_46443_) return;

		final BlockPos mainPos = DjControllerPartBlock.getMainPos(partPos, partState);
		if (DjControllerPartBlock.isValidPart(level, partPos, partState, mainPos)) {
			level.m_46961_(mainPos, drop);
		}
	}

	private static VoxelShape getPartShape(final BlockState state) {
		return state.m_61143_(SIDE).isMainRowWing()
			? DjControllerBlock.getCollisionSegmentShape(state.m_61143_(FACING))
			: Shapes.m_83040_();
	}

	/**
	 * Offsets are (lateral, front) counted from the controller; each combination appears once, so
	 * withLateralOffset finds at most one match.
	 */
	public enum Side implements StringRepresentable {
		LEFT("left", -1, 0),
		RIGHT("right", 1, 0),
		FRONT_LEFT("front_left", -1, 1),
		FRONT_CENTER("front_center", 0, 1),
		FRONT_RIGHT("front_right", 1, 1);

		private final String serializedName;
		private final int lateralOffset;
		private final int frontOffset;

		Side(final String serializedName, final int lateralOffset, final int frontOffset) {
			this.serializedName = serializedName;
			this.lateralOffset = lateralOffset;
			this.frontOffset = frontOffset;
		}

		public int lateralOffset() {
			return this.lateralOffset;
		}

		public int frontOffset() {
			return this.frontOffset;
		}

		public boolean isMainRowWing() {
			return this.frontOffset == 0;
		}

		public Side withLateralOffset(final int newLateralOffset) {
			for (final Side value : values()) {
				if (value.frontOffset == this.frontOffset && value.lateralOffset == newLateralOffset) {
					return value;
				}
			}
			// Reached only for offsets that no Side has, such as lateral 0 with front 0; m_6943_
			// only calls this with ±1 for sides whose lateral offset is not 0.
			throw new IllegalArgumentException("No DJ footprint part for offsets " + newLateralOffset + ", " + this.frontOffset);
		}

		@Override
		public String m_7912_() {
			return this.serializedName;
		}
	}
}
