// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.world.inventory;

public class SimpleContainerData implements ContainerData {
    private final int[] values;

    public SimpleContainerData(int count) {
        this.values = new int[count];
    }

    @Override
    public int m_6413_(int index) {
        return this.values[index];
    }

    @Override
    public void m_8050_(int index, int value) {
        this.values[index] = value;
    }

    @Override
    public int m_6499_() {
        return this.values.length;
    }
}
