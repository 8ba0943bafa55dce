// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * A slider holding a value in 0..1. Clicking or dragging sets the value from the mouse x across
 * the width less a 4 px margin each side; Left/Right step it by one pixel's worth. Every change
 * calls applyValue and then updateMessage.
 */
public abstract class AbstractSliderButton extends AbstractWidget {
    /** value, 0..1 */
    protected double f_93577_;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.f_93577_ = value;
    }

    /** updateMessage */
    protected abstract void m_5695_();

    /** applyValue */
    protected abstract void m_5697_();

    /** Plain look: a track, an 8 px handle at the value and the centred message. */
    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = m_252754_();
        int y = m_252907_();
        graphics.m_280509_(x, y, x + f_93618_, y + f_93619_, 0xFF000000);
        int handleX = x + (int) (f_93577_ * (f_93618_ - 8));
        graphics.m_280509_(handleX, y, handleX + 8, y + f_93619_, m_198029_() ? 0xFFFFFFFF : 0xFF8F8F8F);
        graphics.m_280653_(Minecraft.m_91087_().font, m_6035_(), x + f_93618_ / 2, y + (f_93619_ - 8) / 2,
                0xFFFFFFFF);
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        setValueFromMouse(mouseX);
    }

    @Override
    protected void m_7212_(double mouseX, double mouseY, double dragX, double dragY) {
        setValueFromMouse(mouseX);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_LEFT || keyCode == GLFW.GLFW_KEY_RIGHT) {
            double step = 1.0D / Math.max(1, f_93618_ - 8);
            setValue(f_93577_ + (keyCode == GLFW.GLFW_KEY_LEFT ? -step : step));
            return true;
        }
        return false;
    }

    private void setValueFromMouse(double mouseX) {
        setValue((mouseX - (m_252754_() + 4)) / (f_93618_ - 8));
    }

    private void setValue(double value) {
        double previous = f_93577_;
        f_93577_ = Math.max(0.0D, Math.min(1.0D, value));
        if (previous != f_93577_) {
            m_5697_();
        }
        m_5695_();
    }
}
