// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

public class GameRenderer {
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
}
