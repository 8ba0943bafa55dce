// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.world.phys.shapes;

/** What a shape query is asked for; the empty context stands for no entity. */
public interface CollisionContext {
    /** empty */
    static CollisionContext m_82749_() {
        return Empty.INSTANCE;
    }

    /** The context of no entity. */
    enum Empty implements CollisionContext {
        INSTANCE
    }
}
