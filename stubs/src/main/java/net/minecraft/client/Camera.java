// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

/** The view point; the host moves it each frame. */
public class Camera {
    private Vec3 position;

    public Camera(Vec3 position) {
        this.position = position;
    }

    /** getPosition */
    public Vec3 m_90583_() {
        return position;
    }

    public void setPosition(Vec3 position) {
        this.position = position;
    }
}
