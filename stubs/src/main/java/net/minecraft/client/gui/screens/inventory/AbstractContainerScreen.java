// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * A screen for a menu: a panel of imageWidth x imageHeight centred in the window at leftPos,
 * topPos. Drawing order: background, widgets, then the labels relative to the panel.
 */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    /** imageWidth */
    protected int f_97726_ = 176;
    /** imageHeight */
    protected int f_97727_ = 166;
    /** inventoryLabelY */
    protected int f_97731_;
    /** menu */
    protected final T f_97732_;
    /** leftPos */
    protected int f_97735_;
    /** topPos */
    protected int f_97736_;
    private final Component playerInventoryTitle;

    public AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.f_97732_ = menu;
        this.playerInventoryTitle = Component.m_237115_("container.inventory");
        this.f_97731_ = f_97727_ - 94;
    }

    /** init: centres the panel. */
    @Override
    protected void m_7856_() {
        f_97735_ = (f_96543_ - f_97726_) / 2;
        f_97736_ = (f_96544_ - f_97727_) / 2;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_7286_(graphics, partialTick, mouseX, mouseY);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(f_97735_, f_97736_, 0.0F);
        m_280003_(graphics, mouseX, mouseY);
        graphics.m_280168_().m_85849_();
    }

    /** renderBg */
    protected abstract void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY);

    /** renderLabels: the title and the inventory title, relative to the panel. */
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(f_96547_, f_96539_, 8, 6, 0xFF404040, false);
        graphics.m_280614_(f_96547_, playerInventoryTitle, 8, f_97731_, 0xFF404040, false);
    }

    /** renderTooltip: the menu has no slots here, so there is no hovered item to describe. */
    protected void m_280072_(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    /** tick: runs containerTick. */
    @Override
    public void m_86600_() {
        super.m_86600_();
        m_181908_();
    }

    /** containerTick */
    protected void m_181908_() {
    }

    /** onClose: the player's menu closes with the screen, here and on the server. */
    @Override
    public void m_7379_() {
        f_96541_.f_91074_.m_6915_();
        super.m_7379_();
    }

    /** keyPressed: the inventory key closes the screen too. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (super.m_7933_(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (f_96541_.f_91066_.f_92092_.m_90832_(keyCode, scanCode)) {
            m_7379_();
            return true;
        }
        return false;
    }
}
