// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.client;

/** A named action bound to one key code. */
public class KeyMapping {
    private final String name;
    private final int key;

    public KeyMapping(String name, int key) {
        this.name = name;
        this.key = key;
    }

    /** matches: the pressed key is the bound one. */
    public boolean m_90832_(int keyCode, int scanCode) {
        return keyCode == key;
    }

    @Override
    public String toString() {
        return name + "=" + key;
    }
}
