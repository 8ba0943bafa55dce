// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.client;

import org.lwjgl.glfw.GLFW;

/** The client settings the mod reads; the host may change them. */
public class Options {
    /** keyInventory, bound to E. */
    public final KeyMapping f_92092_ = new KeyMapping("key.inventory", GLFW.GLFW_KEY_E);
    public CloudStatus cloudStatus = CloudStatus.FANCY;
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>(ParticleStatus.ALL);

    /** getCloudsType */
    public CloudStatus m_92174_() {
        return cloudStatus;
    }

    /** particles */
    public OptionInstance<ParticleStatus> m_231929_() {
        return particles;
    }
}
