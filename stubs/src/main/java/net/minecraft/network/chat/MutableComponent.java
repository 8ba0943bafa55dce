// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

/** Literal or translatable text followed by appended components. */
public class MutableComponent implements Component {
    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();

    /** Either literal or key is set. */
    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    /** append */
    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(literal != null ? literal : Language.format(key, args));
        for (Component sibling : siblings) {
            out.append(sibling.getString());
        }
        return out.toString();
    }
}
