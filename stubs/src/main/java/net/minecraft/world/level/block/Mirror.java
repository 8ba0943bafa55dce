// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

/** A flip: LEFT_RIGHT swaps north and south, FRONT_BACK swaps west and east. */
public enum Mirror {
    NONE(null),
    LEFT_RIGHT(Direction.Axis.Z),
    FRONT_BACK(Direction.Axis.X);

    private final Direction.Axis flippedAxis;

    Mirror(Direction.Axis flippedAxis) {
        this.flippedAxis = flippedAxis;
    }

    /** mirror: the direction after the flip. */
    public Direction m_54848_(Direction direction) {
        return direction.m_122434_() == flippedAxis ? direction.m_122424_() : direction;
    }

    /** getRotation: the turn that a facing of this direction undergoes under the flip. */
    public Rotation m_54846_(Direction direction) {
        return direction.m_122434_() == flippedAxis ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }
}
