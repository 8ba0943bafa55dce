/*
 * floodlight picks per-tier connector measurements and chooses a side from the wire's direction.
 * It places a point on that side of the unit cell, turns it by an amount derived from the
 * floodlight's facing, and returns it with a vertical scale. transform later bends points of a
 * wire arm toward that stored position. The bend has no effect over the inner part of the arm and
 * grows to full effect at its outer end.
 */
package com.example.stagebox.speaker;

import com.example.stagebox.block.StageFloodlightBlock;

import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Wire attachment point at a Floodlight, plus a vertical scale applied near the wire's end. */
public record SpeakerWireEndpoint(Vec3 position, double verticalScale) {
    public static SpeakerWireEndpoint floodlight(
            StageFloodlightBlock.Tier tier,
            Direction facing,
            Direction wireToDevice
    ) {
        double connectorX;
        double connectorZ;
        double connectorY;
        double columnTopY;
        // The tier measurements are divided by 16 below, connectorY by 32, to give fractions of
        // the unit cell. For example, STANDARD connectorX 2.0 becomes 0.125.
        switch (tier) {
            case STANDARD -> { connectorX = 2.0; connectorZ = 3.0; connectorY = 2.0; columnTopY = 4.5; }
            case LARGE -> { connectorX = 1.0; connectorZ = 2.0; connectorY = 2.3; columnTopY = 4.8; }
            case XL -> { connectorX = 0.5; connectorZ = 1.5; connectorY = 2.5; columnTopY = 5.0; }
            case MEGA -> { connectorX = 0.0; connectorZ = 1.0; connectorY = 3.0; columnTopY = 5.2; }
            // The default throw lets the compiler see all four locals assigned on every path that
            // continues.
            default -> throw new IllegalArgumentException("Unknown Floodlight tier " + tier);
        }
        // The & 3 keeps only the low two bits, so turns is always 0 to 3 whatever the facing's
        // value.
        int turns = (facing.m_122416_() + 2) & 3;
        Direction side = wireToDevice.m_122424_();
        // m_122428_ is applied up to turns times, but only while side passes the m_122479_ test on
        // its axis.
        for (int turn = 0; turn < turns; turn++) {
            if (side.m_122434_().m_122479_()) {
                side = side.m_122428_();
            }
        }
        // Each of Direction's six constants has a case, so this switch expression needs no
        // default.
        Vec3 local = switch (side) {
            case WEST -> new Vec3(connectorX / 16.0, connectorY / 32.0, 0.5);
            case EAST -> new Vec3(1.0 - (connectorX / 16.0), connectorY / 32.0, 0.5);
            case NORTH -> new Vec3(0.5, connectorY / 32.0, connectorZ / 16.0);
            case SOUTH -> new Vec3(0.5, connectorY / 32.0, 1.0 - (connectorZ / 16.0));
            case UP -> new Vec3(0.5, columnTopY / 16.0, 0.5);
            case DOWN -> new Vec3(0.5, 0.0, 0.5);
        };
        // Each pass builds (1 − third component, second, first) from the current point. Four
        // passes give back the starting point, so turns from 0 to 3 select four distinct
        // orientations around 0.5.
        for (int turn = 0; turn < turns; turn++) {
            local = new Vec3(1.0 - local.f_82481_, local.f_82480_, local.f_82479_);
        }
        Vec3 fromWire = local.m_82520_(
                wireToDevice.m_122429_(),
                wireToDevice.m_122430_(),
                wireToDevice.m_122431_()
        );
        // verticalScale is connectorY / 4 when wireToDevice's axis passes m_122479_, and 1.0
        // otherwise. For example, STANDARD gives 2.0 / 4 = 0.5 and MEGA gives 3.0 / 4 = 0.75.
        return new SpeakerWireEndpoint(
                fromWire,
                wireToDevice.m_122434_().m_122479_() ? connectorY / 4.0 : 1.0
        );
    }

    /**
     * axial measures the point's coordinate along arm so that it grows toward arm's side. For
     * example, WEST uses 1 − x, so x = 0 gives axial 1.
     */
    public Vec3 transform(Direction arm, double x, double y, double z) {
        double axial = switch (arm) {
            case WEST -> 1.0 - x;
            case EAST -> x;
            case NORTH -> 1.0 - z;
            case SOUTH -> z;
            case UP -> y;
            case DOWN -> 1.0 - y;
        };
        // The fraction is 0 at axial 0.625 and 1 at axial 1.0. For example, axial 0.8125 gives
        // (0.8125 − 0.625) / 0.375 = 0.5 before Mth.m_14008_ is applied with bounds 0 and 1.
        double weight = Mth.m_14008_((axial - 0.625) / 0.375, 0.0, 1.0);
        Vec3 terminal = new Vec3(
                0.5 + arm.m_122429_() * 0.5,
                0.5 + arm.m_122430_() * 0.5,
                0.5 + arm.m_122431_() * 0.5
        );
        // Shifts the point by weight times the gap between the stored position and the arm's
        // terminal point. It also scales y about 0.5 by verticalScale. For example, with weight 1,
        // verticalScale 0.5 and y = 1.0, the extra y term is 0.5 × (−0.5) = −0.25.
        return new Vec3(
                x + weight * (this.position.f_82479_ - terminal.f_82479_),
                y + weight * (
                        (this.position.f_82480_ - terminal.f_82480_) + (y - 0.5) * (this.verticalScale - 1.0)
                ),
                z + weight * (this.position.f_82481_ - terminal.f_82481_)
        );
    }
}
