// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

/** The view volume of projection x model-view, placed at the camera position. */
public class Frustum {
    private final FrustumIntersection intersection;
    private double camX;
    private double camY;
    private double camZ;

    public Frustum(Matrix4f modelView, Matrix4f projection) {
        this.intersection = new FrustumIntersection(new Matrix4f(projection).mul(modelView));
    }

    /** Sets the camera position that world boxes are taken relative to. */
    public void prepare(double camX, double camY, double camZ) {
        this.camX = camX;
        this.camY = camY;
        this.camZ = camZ;
    }

    /** isVisible: true when any part of the world-space box is inside the volume. */
    public boolean m_113029_(AABB box) {
        return intersection.testAab(
                (float) (box.f_82288_ - camX), (float) (box.f_82289_ - camY), (float) (box.f_82290_ - camZ),
                (float) (box.f_82291_ - camX), (float) (box.f_82292_ - camY), (float) (box.f_82293_ - camZ));
    }
}
