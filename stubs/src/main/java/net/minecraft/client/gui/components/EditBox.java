// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * A one-line text field. While visible, active and focused it takes typed characters at the
 * cursor (up to the max length) and Backspace, Delete, Left, Right, Home and End. Every change
 * of the value goes to the responder.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private boolean bordered = true;
    private Component hint;
    private Consumer<String> responder;
    private int frame;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** setMaxLength; a longer value is cut to it. */
    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            changeValue(value.substring(0, maxLength), maxLength);
        }
    }

    /** setResponder */
    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    /** setValue: cut to the max length; the cursor moves to the end. */
    public void m_94144_(String text) {
        String cut = text.length() > maxLength ? text.substring(0, maxLength) : text;
        changeValue(cut, cut.length());
    }

    /** getValue */
    public String m_94155_() {
        return value;
    }

    /** setHint: shown while the box is empty and not focused. */
    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    /** setBordered */
    public void m_94186_(boolean bordered) {
        this.bordered = bordered;
    }

    /** tick: advances the cursor blink. */
    public void m_94120_() {
        frame++;
    }

    private boolean canConsumeInput() {
        return f_93624_ && f_93623_ && m_93696_();
    }

    private void changeValue(String newValue, int newCursor) {
        value = newValue;
        cursor = Math.max(0, Math.min(newValue.length(), newCursor));
        if (responder != null) {
            responder.accept(newValue);
        }
    }

    @Override
    public boolean m_5534_(char character, int modifiers) {
        if (!canConsumeInput() || character < ' ' || character == 127 || character == '\u00a7') {
            return false;
        }
        if (value.length() < maxLength) {
            changeValue(value.substring(0, cursor) + character + value.substring(cursor), cursor + 1);
        }
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (cursor > 0) {
                    changeValue(value.substring(0, cursor - 1) + value.substring(cursor), cursor - 1);
                }
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (cursor < value.length()) {
                    changeValue(value.substring(0, cursor) + value.substring(cursor + 1), cursor);
                }
            }
            case GLFW.GLFW_KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case GLFW.GLFW_KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case GLFW.GLFW_KEY_HOME -> cursor = 0;
            case GLFW.GLFW_KEY_END -> cursor = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    /** A click puts the cursor at the clicked character. */
    @Override
    public void m_5716_(double mouseX, double mouseY) {
        int textX = m_252754_() + (bordered ? 4 : 0);
        cursor = Math.max(0, Math.min(value.length(), (int) ((mouseX - textX) / Font.CHAR_WIDTH)));
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = m_252754_();
        int y = m_252907_();
        if (bordered) {
            graphics.m_280509_(x - 1, y - 1, x + f_93618_ + 1, y + f_93619_ + 1, m_93696_() ? 0xFFFFFFFF : 0xFFA0A0A0);
            graphics.m_280509_(x, y, x + f_93618_, y + f_93619_, 0xFF000000);
        }
        int textX = x + (bordered ? 4 : 0);
        int textY = y + (bordered ? (f_93619_ - 8) / 2 : 0);
        if (value.isEmpty() && !m_93696_() && hint != null) {
            graphics.m_280614_(font, hint, textX, textY, 0xFF707070, false);
        } else {
            graphics.m_280056_(font, value, textX, textY, 0xFFE0E0E0, true);
        }
        if (m_93696_() && frame / 6 % 2 == 0) {
            int cursorX = textX + font.m_92895_(value.substring(0, cursor));
            graphics.m_280509_(cursorX, textY - 1, cursorX + 1, textY + 9, 0xFFD0D0D0);
        }
    }
}
