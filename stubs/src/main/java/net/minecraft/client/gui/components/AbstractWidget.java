// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * A rectangle on a screen that can be drawn, clicked, dragged and focused. Only visible, active
 * widgets take clicks, and only with the left button.
 */
public abstract class AbstractWidget {
    /** width */
    protected int f_93618_;
    /** height */
    protected int f_93619_;
    /** active: takes input */
    public boolean f_93623_ = true;
    /** visible: drawn and takes input */
    public boolean f_93624_ = true;
    private int x;
    private int y;
    private Component message;
    private Tooltip tooltip;
    private boolean hovered;
    private boolean focused;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.message = message;
    }

    /** render: updates the hover state, then draws when visible. */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!f_93624_) {
            return;
        }
        hovered = mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
        m_87963_(graphics, mouseX, mouseY, partialTick);
    }

    /** renderWidget */
    protected abstract void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

    /** onClick */
    public void m_5716_(double mouseX, double mouseY) {
    }

    /** onRelease */
    public void m_7691_(double mouseX, double mouseY) {
    }

    /** onDrag */
    protected void m_7212_(double mouseX, double mouseY, double dragX, double dragY) {
    }

    /** mouseClicked */
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (f_93623_ && f_93624_ && button == 0 && isMouseOver(mouseX, mouseY)) {
            m_5716_(mouseX, mouseY);
            return true;
        }
        return false;
    }

    /** mouseReleased */
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            m_7691_(mouseX, mouseY);
            return true;
        }
        return false;
    }

    /** mouseDragged */
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0) {
            m_7212_(mouseX, mouseY, dragX, dragY);
            return true;
        }
        return false;
    }

    /** mouseScrolled */
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return false;
    }

    /** keyPressed */
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    /** charTyped */
    public boolean m_5534_(char character, int modifiers) {
        return false;
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return f_93623_ && f_93624_ && mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
    }

    /** getX */
    public int m_252754_() {
        return x;
    }

    /** getY */
    public int m_252907_() {
        return y;
    }

    /** setX */
    public void m_252865_(int x) {
        this.x = x;
    }

    /** setY */
    public void m_253211_(int y) {
        this.y = y;
    }

    /** getWidth */
    public int m_5711_() {
        return f_93618_;
    }

    /** getHeight */
    public int m_93694_() {
        return f_93619_;
    }

    /** setWidth */
    public void m_93674_(int width) {
        this.f_93618_ = width;
    }

    public void setHeight(int height) {
        this.f_93619_ = height;
    }

    /** getMessage */
    public Component m_6035_() {
        return message;
    }

    /** setMessage */
    public void m_93666_(Component message) {
        this.message = message;
    }

    /** setTooltip */
    public void m_257544_(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    /** isHoveredOrFocused */
    public boolean m_198029_() {
        return hovered || focused;
    }

    /** isFocused */
    public boolean m_93696_() {
        return focused;
    }

    /** setFocused */
    public void m_93692_(boolean focused) {
        this.focused = focused;
    }
}
