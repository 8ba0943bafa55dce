// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.core;

import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/** The six block faces. The ordinal is the 3D data value (DOWN=0 ... EAST=5). */
public enum Direction implements net.minecraft.util.StringRepresentable {
    DOWN(-1, Axis.Y, AxisDirection.NEGATIVE, 0, -1, 0),
    UP(-1, Axis.Y, AxisDirection.POSITIVE, 0, 1, 0),
    NORTH(2, Axis.Z, AxisDirection.NEGATIVE, 0, 0, -1),
    SOUTH(0, Axis.Z, AxisDirection.POSITIVE, 0, 0, 1),
    WEST(1, Axis.X, AxisDirection.NEGATIVE, -1, 0, 0),
    EAST(3, Axis.X, AxisDirection.POSITIVE, 1, 0, 0);

    /** Horizontal directions by 2D data value: SOUTH, WEST, NORTH, EAST. */
    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};

    private final int data2d;
    private final Axis axis;
    private final AxisDirection axisDirection;
    private final int stepX;
    private final int stepY;
    private final int stepZ;

    Direction(int data2d, Axis axis, AxisDirection axisDirection, int stepX, int stepY, int stepZ) {
        this.data2d = data2d;
        this.axis = axis;
        this.axisDirection = axisDirection;
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    /** get2DDataValue: SOUTH=0, WEST=1, NORTH=2, EAST=3, -1 for UP and DOWN. */
    public int m_122416_() {
        return data2d;
    }

    /** toYRot: SOUTH=0, WEST=90, NORTH=180, EAST=270. */
    public float m_122435_() {
        return (data2d & 3) * 90.0F;
    }

    /** getAxis */
    public Axis m_122434_() {
        return axis;
    }

    /** getAxisDirection */
    public AxisDirection m_122421_() {
        return axisDirection;
    }

    /** getOpposite */
    public Direction m_122424_() {
        return values()[ordinal() ^ 1];
    }

    /** getClockWise around Y, seen from above: NORTH, EAST, SOUTH, WEST. */
    public Direction m_122427_() {
        requireHorizontal();
        return BY_2D[(data2d + 1) & 3];
    }

    /** getCounterClockWise around Y. */
    public Direction m_122428_() {
        requireHorizontal();
        return BY_2D[(data2d + 3) & 3];
    }

    private void requireHorizontal() {
        if (data2d < 0) {
            throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        }
    }

    /** getStepX */
    public int m_122429_() {
        return stepX;
    }

    /** getStepY */
    public int m_122430_() {
        return stepY;
    }

    /** getStepZ */
    public int m_122431_() {
        return stepZ;
    }

    /** getNearest: the direction closest to the given vector. */
    public static Direction m_122372_(float x, float y, float z) {
        Direction best = NORTH;
        float bestDot = Float.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            float dot = x * d.stepX + y * d.stepY + z * d.stepZ;
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }

    @Override
    public String m_7912_() {
        return name().toLowerCase(Locale.ROOT);
    }

    public enum Axis {
        X,
        Y,
        Z;

        /** isHorizontal */
        public boolean m_122479_() {
            return this != Y;
        }
    }

    public enum AxisDirection {
        POSITIVE,
        NEGATIVE
    }

    public enum Plane implements Predicate<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST);

        private final List<Direction> faces;

        Plane(Direction... faces) {
            this.faces = List.of(faces);
        }

        @Override
        public boolean test(Direction direction) {
            return faces.contains(direction);
        }
    }
}
