/*
 * Builds collision for a line array cabinet that can be offset and tilted inside its block. The
 * matrix places the cabinet box by facing, offset and yaw/pitch/roll. The shape method splits the
 * box into 12 pieces, transforms each piece's corners through that matrix and unions the
 * axis-aligned bounds of every piece. Splitting keeps the union of axis-aligned boxes closer to a
 * tilted cabinet than a single bounding box would be.
 */
package com.example.stagebox.linearray;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class LineArrayCollision {
    /**
     * These are the untransformed cabinet bounds in block units. X runs from 0.05625 to 0.94375, Y
     * leaves a 1/64 gap at the top and bottom, and Z runs from 0.1375 to 0.8875.
     */
    private static final float X0 = 0.05625F;
    private static final float X1 = 0.94375F;
    private static final float Y0 = 1.0F / 64.0F;
    private static final float Y1 = 1.0F - (1.0F / 64.0F);
    private static final float Z0 = 0.1375F;
    private static final float Z1 = 0.8875F;

    private LineArrayCollision() {}

    public static Matrix4f matrix(Direction direction, LineArrayTransform transform) {
        // JOML applies the calls to a point in reverse order. The point is first moved so the
        // pivot (0.5, 15.5/16, 13/16) is at the origin, then rotated by roll, pitch and yaw. It is
        // then moved back and shifted by the transform offset, and finally turned about the block
        // centre by the facing. A direction whose angle value is 180 gives no facing turn.
        return new Matrix4f()
                .translate(0.5F, 0.0F, 0.5F)
                .rotateY((float) Math.toRadians(180.0F - direction.m_122435_()))
                .translate(-0.5F, 0.0F, -0.5F)
                .translate(transform.x(), transform.y(), transform.z())
                .translate(0.5F, 15.5F / 16.0F, 13.0F / 16.0F)
                .rotateY((float) Math.toRadians(-transform.yaw()))
                .rotateX((float) Math.toRadians(transform.pitch()))
                .rotateZ((float) Math.toRadians(transform.roll()))
                .translate(-0.5F, -15.5F / 16.0F, -13.0F / 16.0F);
    }

    public static VoxelShape shape(Direction direction, LineArrayTransform transform) {
        Matrix4f matrix = matrix(direction, transform);
        // Starts from the empty shape and unions each piece into it.
        VoxelShape shape = Shapes.m_83040_();
        for (int column = 0; column < 2; column++) {
            for (int row = 0; row < 3; row++) {
                for (int depth = 0; depth < 2; depth++) {
                    // Pieces are equal slices of the box. Column 0 covers X from 0.05625 to 0.5
                    // and column 1 covers 0.5 to 0.94375. Rows split Y into thirds, and depth
                    // splits Z at 0.5125.
                    float x0 = X0 + (X1 - X0) * column / 2.0F;
                    float x1 = X0 + (X1 - X0) * (column + 1) / 2.0F;
                    float y0 = Y0 + (Y1 - Y0) * row / 3.0F;
                    float y1 = Y0 + (Y1 - Y0) * (row + 1) / 3.0F;
                    float z0 = Z0 + (Z1 - Z0) * depth / 2.0F;
                    float z1 = Z0 + (Z1 - Z0) * (depth + 1) / 2.0F;
                    double minX = Double.POSITIVE_INFINITY;
                    double minY = Double.POSITIVE_INFINITY;
                    double minZ = Double.POSITIVE_INFINITY;
                    double maxX = Double.NEGATIVE_INFINITY;
                    double maxY = Double.NEGATIVE_INFINITY;
                    double maxZ = Double.NEGATIVE_INFINITY;
                    // The corner bits choose min or max per axis: bit 1 for X, bit 2 for Y and bit
                    // 4 for Z. For example, corner 5 is (x1, y0, z1). The min/max over all eight
                    // transformed corners gives a box that encloses the rotated piece.
                    for (int corner = 0; corner < 8; corner++) {
                        Vector3f point = matrix.transformPosition(new Vector3f(
                                (corner & 1) == 0 ? x0 : x1,
                                (corner & 2) == 0 ? y0 : y1,
                                (corner & 4) == 0 ? z0 : z1
                        ));
                        minX = Math.min(minX, point.x);
                        minY = Math.min(minY, point.y);
                        minZ = Math.min(minZ, point.z);
                        maxX = Math.max(maxX, point.x);
                        maxY = Math.max(maxY, point.y);
                        maxZ = Math.max(maxZ, point.z);
                    }
                    shape = Shapes.m_83110_(
                            shape,
                            Shapes.m_83064_(new AABB(minX, minY, minZ, maxX, maxY, maxZ))
                    );
                }
            }
        }
        return shape;
    }
}
