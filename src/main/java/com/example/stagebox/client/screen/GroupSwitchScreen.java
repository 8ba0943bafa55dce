/*
 * Lets the player choose which groups a switch links to, using two five-row lists built from the
 * menu's opening data. The left list shows eligible groups not yet in the draft; the right one
 * shows drafted groups. Clicking a row's box moves that id into or out of the draft. Save sends
 * the menu position with a copy of the draft, and it is enabled only when connected, changed and
 * every listed drafted group is eligible. Each list keeps its own first-row offset, clamped after
 * every change.
 */
package com.example.stagebox.client.screen;

import com.example.stagebox.menu.GroupSwitchMenu;
import com.example.stagebox.network.GroupSwitchLinkPacket;
import com.example.stagebox.network.StageBoxNetwork;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class GroupSwitchScreen extends AbstractContainerScreen<GroupSwitchMenu> {
    private static final int VISIBLE_ROWS = 5;
    private static final int ROW_HEIGHT = 20;
    private static final int PANEL = 0xF0131B29;
    private static final int BORDER = 0xFF34455D;
    private static final int CYAN = 0xFF32F6FF;
    private static final int GREEN = 0xFF62FF9A;
    private static final int PINK = 0xFFFF6C9B;
    private static final int MUTED = 0xFF9DADBF;

    /**
     * Starts as the linked groups from the opening data; ids with no entry in groups are never
     * listed, but they still count and are sent on save.
     */
    private final Set<UUID> draft = new LinkedHashSet<>();
    private int availableFirstRow;
    private int selectedFirstRow;
    private Button saveButton;

    public GroupSwitchScreen(
            final GroupSwitchMenu menu, final Inventory playerInventory, final Component title) {
        super(menu, playerInventory, title);
        f_97726_ = 320;
        f_97727_ = 190;
        f_97731_ = 1000;
        draft.addAll(menu.openingData().linkedGroups());
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        clampScroll();
        // Set.copyOf sends an immutable snapshot, so later edits in this screen do not alter a
        // packet already built.
        saveButton = m_142416_(Button.m_253074_(
                        Component.m_237115_("gui.stagebox.group_switch.save"),
                        button -> StageBoxNetwork.sendToServer(
                                new GroupSwitchLinkPacket(f_97732_.pos(), Set.copyOf(draft))))
                .m_252987_(f_97735_ + 235, f_97736_ + 162, 74, 20)
                .m_253136_());
        updateSave();
    }

    /**
     * With selected true every drafted group is returned, eligible or not; otherwise only eligible
     * undrafted ones, so an ineligible undrafted group appears in neither list. Order follows the
     * opening data.
     */
    private List<GroupSwitchMenu.GroupEntry> entries(final boolean selected) {
        final List<GroupSwitchMenu.GroupEntry> entries = new ArrayList<>();
        for (final GroupSwitchMenu.GroupEntry group : f_97732_.openingData().groups()) {
            if (selected ? draft.contains(group.id())
                    : group.eligible() && !draft.contains(group.id())) {
                entries.add(group);
            }
        }
        return entries;
    }

    /**
     * allMatch on no drafted groups is true, so removing every link is allowed when it differs
     * from the stored set.
     */
    private void updateSave() {
        if (saveButton != null) {
            saveButton.f_93623_ = f_97732_.openingData().connected()
                    && !draft.equals(f_97732_.openingData().linkedGroups())
                    && f_97732_.openingData().groups().stream()
                            .filter(group -> draft.contains(group.id()))
                            .allMatch(GroupSwitchMenu.GroupEntry::eligible);
        }
    }

    /**
     * Clamps each first row into 0 to size - 5; example: 8 entries allow 0 to 3, and 3 entries
     * force 0.
     */
    private void clampScroll() {
        availableFirstRow = Math.max(0, Math.min(
                availableFirstRow, Math.max(0, entries(false).size() - VISIBLE_ROWS)));
        selectedFirstRow = Math.max(0, Math.min(
                selectedFirstRow, Math.max(0, entries(true).size() - VISIBLE_ROWS)));
    }

    @Override
    public void m_88315_(
            final GuiGraphics graphics,
            final int mouseX,
            final int mouseY,
            final float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        m_280072_(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_7286_(
            final GuiGraphics graphics,
            final float partialTick,
            final int mouseX,
            final int mouseY) {
        final int x = f_97735_;
        final int y = f_97736_;
        graphics.m_280509_(x, y, x + f_97726_, y + f_97727_, 0xF0050910);
        graphics.m_280509_(x + 2, y + 2, x + f_97726_ - 2, y + f_97727_ - 2, PANEL);
        graphics.m_280509_(x + 2, y + 2, x + f_97726_ - 2, y + 4, GREEN);
        // Both lists share one layout, 146 wide and 104 tall, offset 10 and 164 from the panel
        // edge.
        drawList(graphics, entries(false), false, x + 10, y + 56, availableFirstRow,
                mouseX, mouseY);
        drawList(graphics, entries(true), true, x + 164, y + 56, selectedFirstRow,
                mouseX, mouseY);
    }

    private void drawList(
            final GuiGraphics graphics,
            final List<GroupSwitchMenu.GroupEntry> groups,
            final boolean selected,
            final int x,
            final int y,
            final int firstRow,
            final int mouseX,
            final int mouseY) {
        graphics.m_280509_(x, y, x + 146, y + 104, BORDER);
        graphics.m_280509_(x + 1, y + 1, x + 145, y + 103, 0xF00B1018);
        // Rows are 20 apart with an 18-pixel box; names are trimmed to 108 pixels, and ineligible
        // ones get a suffix and muted colour.
        for (int row = 0; row < VISIBLE_ROWS && firstRow + row < groups.size(); row++) {
            final GroupSwitchMenu.GroupEntry group = groups.get(firstRow + row);
            final int rowY = y + 2 + row * ROW_HEIGHT;
            final boolean hovered = mouseX >= x + 3 && mouseX < x + 141
                    && mouseY >= rowY && mouseY < rowY + 18;
            graphics.m_280509_(x + 3, rowY, x + 141, rowY + 18, hovered ? 0xFF24354A : 0xFF172233);
            graphics.m_280509_(x + 3, rowY + 16, x + 141, rowY + 18,
                    selected ? PINK : CYAN);
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(
                            group.name() + (group.eligible() ? "" : " (!)"), 108),
                    x + 7, rowY + 5, group.eligible() ? 0xFFDCE5F0 : MUTED, false);
            graphics.m_280509_(x + 122, rowY + 1, x + 140, rowY + 16,
                    selected ? PINK : GREEN);
            graphics.m_280137_(f_96547_, selected ? "-" : "+", x + 131, rowY + 4,
                    0xFF071019);
        }
        // Example: 8 groups give a 100-pixel track and thumb max(10, 500/8) = 62; at first row 3
        // it starts at y + 2 + 38*3/3 = y + 40. The divisor is at least 1 here.
        if (groups.size() > VISIBLE_ROWS) {
            final int trackHeight = ROW_HEIGHT * VISIBLE_ROWS;
            final int thumbHeight = Math.max(10,
                    trackHeight * VISIBLE_ROWS / groups.size());
            final int thumbY = y + 2 + (trackHeight - thumbHeight)
                    * firstRow / (groups.size() - VISIBLE_ROWS);
            graphics.m_280509_(x + 142, y + 2, x + 145, y + 2 + trackHeight, BORDER);
            graphics.m_280509_(x + 142, thumbY, x + 145, thumbY + thumbHeight,
                    selected ? PINK : CYAN);
        }
    }

    @Override
    protected void m_280003_(
            final GuiGraphics graphics,
            final int mouseX,
            final int mouseY) {
        final GroupSwitchMenu.OpeningData data = f_97732_.openingData();
        // Positions here omit f_97735_ and f_97736_, unlike m_7286_, so they are relative to the
        // panel.
        graphics.m_280614_(f_96547_, f_96539_, 12, 10, 0xFFFFFFFF, false);
        graphics.m_280614_(f_96547_,
                Component.m_237115_("gui.stagebox.group_switch.network"),
                12, 28, MUTED, false);
        graphics.m_280614_(f_96547_,
                Component.m_237115_(data.connected()
                        ? "gui.stagebox.group_switch.connected"
                        : "gui.stagebox.group_switch.disconnected"),
                62, 28, data.connected() ? GREEN : PINK, false);
        graphics.m_280614_(f_96547_,
                Component.m_237115_("gui.stagebox.group_switch.available"),
                12, 45, CYAN, false);
        graphics.m_280614_(f_96547_,
                Component.m_237115_("gui.stagebox.group_switch.selected"),
                166, 45, PINK, false);
        if (data.groups().isEmpty()) {
            graphics.m_280653_(f_96547_,
                    Component.m_237115_(data.connected()
                            ? "gui.stagebox.group_switch.no_groups"
                            : "gui.stagebox.group_switch.disconnected"),
                    f_97726_ / 2, 105, MUTED);
        }
        graphics.m_280614_(f_96547_, Component.m_237110_(
                        "gui.stagebox.group_switch.selected_count", draft.size()),
                12, 165, MUTED, false);
    }

    @Override
    public boolean m_6375_(
            final double mouseX, final double mouseY, final int button) {
        // Only left clicks while connected toggle rows. The two columns are the box spans, 122 to
        // 140 within each list, and rows begin 58 below the top, matching rowY.
        if (button == 0 && f_97732_.openingData().connected()) {
            final boolean selectedSide = mouseX >= f_97735_ + 286 && mouseX < f_97735_ + 304;
            final boolean availableSide = mouseX >= f_97735_ + 132 && mouseX < f_97735_ + 150;
            if (selectedSide || availableSide) {
                final double relativeY = mouseY - (f_97736_ + 58);
                if (relativeY >= 0 && relativeY < ROW_HEIGHT * VISIBLE_ROWS) {
                    final int row = (int) (relativeY / ROW_HEIGHT);
                    // Only the band 1 to 15 inside each 20-pixel row hits the box; example: a
                    // relativeY of 47 is row 2 at offset 7, so it picks first row + 2.
                    if (relativeY - row * ROW_HEIGHT >= 1
                            && relativeY - row * ROW_HEIGHT < 16) {
                        final int index = (selectedSide ? selectedFirstRow : availableFirstRow)
                                + row;
                        final List<GroupSwitchMenu.GroupEntry> groups =
                                entries(selectedSide);
                        if (index < groups.size()) {
                            final UUID id = groups.get(index).id();
                            if (selectedSide) draft.remove(id);
                            else draft.add(id);
                            // The lists have just changed size, so offsets are re-clamped and the
                            // save state rechecked.
                            clampScroll();
                            updateSave();
                            return true;
                        }
                    }
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(
            final double mouseX,
            final double mouseY,
            final double scrollY) {
        // Each event moves one row whatever its size, because only the sign of scrollY is used;
        // positive values move toward the top.
        if (mouseY >= f_97736_ + 56 && mouseY < f_97736_ + 160) {
            if (mouseX >= f_97735_ + 10 && mouseX < f_97735_ + 156) {
                availableFirstRow -= (int) Math.signum(scrollY);
                clampScroll();
                return true;
            }
            if (mouseX >= f_97735_ + 164 && mouseX < f_97735_ + 310) {
                selectedFirstRow -= (int) Math.signum(scrollY);
                clampScroll();
                return true;
            }
        }
        return super.m_6050_(mouseX, mouseY, scrollY);
    }
}
