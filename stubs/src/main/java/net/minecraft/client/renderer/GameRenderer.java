// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class GameRenderer {
    /** Vertical field of view in degrees. */
    private static final float FOV = 70.0F;
    private final Camera mainCamera = new Camera(new Vec3(0.0D, 0.0D, 0.0D));
    /** Render distance in blocks. */
    public float renderDistance = 192.0F;

    /** getMainCamera */
    public Camera m_109153_() {
        return mainCamera;
    }

    /** getRenderDistance */
    public float m_109152_() {
        return renderDistance;
    }

    /**
     * One frame. With a level and a camera entity (else the player), the camera goes to that
     * entity's eyes, the view turns to its look and the level is drawn; then the open screen draws
     * into the returned GuiGraphics (the mouse is off screen).
     */
    public GuiGraphics render(float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.m_91269_().m_110104_().clearDrawn();
        Entity viewer = minecraft.f_91075_ != null ? minecraft.f_91075_ : minecraft.f_91074_;
        if (minecraft.f_91073_ != null && viewer != null) {
            Vec3 eyes = viewer.m_146892_();
            mainCamera.setPosition(eyes);
            PoseStack poseStack = new PoseStack();
            poseStack.m_252781_(Axis.f_252529_.m_252977_(viewer.m_146909_()));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(viewer.m_146908_() + 180.0F));
            Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(FOV),
                    (float) minecraft.guiWidth / minecraft.guiHeight, 0.05F, renderDistance * 4.0F);
            Frustum frustum = new Frustum(poseStack.m_85850_().m_252922_(), projection);
            frustum.prepare(eyes.f_82479_, eyes.f_82480_, eyes.f_82481_);
            minecraft.levelRenderer.renderLevel(poseStack, partialTick, mainCamera, frustum, viewer);
        }
        GuiGraphics graphics = new GuiGraphics();
        if (minecraft.f_91080_ != null) {
            minecraft.f_91080_.m_88315_(graphics, -1, -1, partialTick);
        }
        return graphics;
    }
}
