/*
 * Computes the floodlight beam: its start point, its unit aim vector from the housing facing plus
 * the yaw and pitch settings, and a block-by-block trace. The trace reports where the beam stops
 * and whether it crossed only loaded chunks.
 */
package com.example.stagebox.floodlight;

import com.example.stagebox.StageBox;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;

public final class StageFloodlightGeometry {
	public static final double RANGE = 24.0;
	public static final double SPREAD = Math.tan(Math.toRadians(10.0));

	private StageFloodlightGeometry() {
	}

	public static Vec3 origin(BlockPos position) {
		// Block centre horizontally, 0.625 of a block above the base.
		return Vec3.m_82528_(position).m_82520_(0.5, 0.625, 0.5);
	}

	/**
	 * Produces a unit vector; yaw 0 and pitch 0 give (0, 0, 1), and pitch 90 gives (0, 1, 0).
	 */
	public static Vec3 direction(Direction housingFacing, StageFloodlightSettings settings) {
		double yaw = Math.toRadians(housingFacing.m_122435_() + settings.yawDegrees());
		double pitch = Math.toRadians(settings.pitchDegrees());
		double horizontal = Math.cos(pitch);
		return new Vec3(-Math.sin(yaw) * horizontal, Math.sin(pitch), Math.cos(yaw) * horizontal);
	}

	/**
	 * The visitor returns null to keep stepping and a point to stop. The source block and helper
	 * light blocks never stop the beam. Blocks in unloaded chunks or outside the build height stop
	 * it at their full-cube boundary, or at `start` if that clip misses. The one-element array
	 * lets the lambda record an incomplete trace, and a beam that hits nothing ends at `end`.
	 */
	public static TraceResult trace(ServerLevel level, BlockPos source, Vec3 start, Vec3 end) {
		boolean[] complete = { true };
		Vec3 hit = BlockGetter.m_151361_(start, end, source, (sourcePos, position) -> {
			if (position.equals(sourcePos)) return null;
			if (!StageFloodlightLighting.usable(level, position) || level.m_151570_(position)) {
				// An unloaded chunk inside the build height makes the trace incomplete
				if (!level.m_151570_(position)) complete[0] = false;
				BlockHitResult border = Shapes.m_83144_().m_83220_(start, end, position);
				return border == null ? start : border.m_82450_();
			}
			BlockState state = level.m_8055_(position);
			if (state.m_60713_(StageBox.FLOODLIGHT_LIGHT.get())) return null;
			BlockHitResult result = state.m_60742_(level, position, CollisionContext.m_82749_()).m_83220_(start, end, position);
			return result == null ? null : result.m_82450_();
		}, ignored -> end);
		return new TraceResult(hit, complete[0]);
	}

	public record TraceResult(Vec3 end, boolean complete) {
	}
}
