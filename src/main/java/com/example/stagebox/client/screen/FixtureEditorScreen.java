/*
 * Edits a fixture's rotation, and for a line-array speaker also its offset, as a local draft that
 * sliders, arrow keys and reset buttons change. Network sends happen only in commit, which fires
 * on mouse release, key steps, resets, scrolling and teardown, and only when the draft differs
 * from lastSent. The static preview methods let rendering code show the draft in place of stored
 * values, but only for the block entity instance this open screen is editing. The rows are laid
 * out on one scrollable column: layout places each widget from its content offset minus scroll and
 * disables any row that falls outside the visible band.
 */
package com.example.stagebox.client.screen;

import com.example.stagebox.block.entity.LineArraySpeakerBlockEntity;
import com.example.stagebox.block.entity.StageFloodlightBlockEntity;
import com.example.stagebox.floodlight.StageFloodlightSettings;
import com.example.stagebox.linearray.LineArrayTransform;
import com.example.stagebox.network.FixtureEditorPackets;
import com.example.stagebox.network.StageBoxNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import org.lwjgl.glfw.GLFW;

public final class FixtureEditorScreen extends Screen {
    private final BlockPos pos;
    private final UUID token;
    private final boolean floodlight;
    private final BlockEntity editedEntity;

    /**
     * draft is replaced wholesale on each edit; lastSent starts equal to it, so opening and
     * closing without changes sends nothing.
     */
    private FixtureEditorPackets.Values draft;
    private FixtureEditorPackets.Values lastSent;
    private final List<Row> rows = new ArrayList<>();
    private final List<Label> labels = new ArrayList<>();
    private int left;
    private int panelWidth;
    private int contentHeight;
    private int scroll;
    private Button close;
    /**
     * Cleared once the edited block entity is gone, replaced or out of range; from then on commit
     * sends nothing, including the commit made during teardown.
     */
    private boolean targetValid = true;

    private FixtureEditorScreen(final FixtureEditorPackets.Open message, final BlockEntity entity) {
        super(Component.m_237115_(message.floodlight()
                ? "gui.stagebox.fixture.floodlight_title"
                : "gui.stagebox.fixture.line_array_title"));
        this.pos = message.pos();
        this.token = message.token();
        this.floodlight = message.floodlight();
        this.editedEntity = entity;
        this.draft = message.values();
        this.lastSent = this.draft;
    }

    /**
     * No screen opens when there is no level, when the values are invalid for the fixture kind, or
     * when the block entity at pos is not of the matching type.
     */
    public static void open(final FixtureEditorPackets.Open message) {
        final Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || !message.values().valid(message.floodlight())) return;
        final BlockEntity entity = minecraft.f_91073_.m_7702_(message.pos());
        final boolean valid = message.floodlight()
                ? entity instanceof StageFloodlightBlockEntity
                : entity instanceof LineArraySpeakerBlockEntity;
        if (valid) minecraft.m_91152_(new FixtureEditorScreen(message, entity));
    }

    /**
     * Compares the entity by reference, so another speaker of the same type still renders its
     * stored transform while this editor is open.
     */
    public static LineArrayTransform preview(final LineArraySpeakerBlockEntity entity) {
        return Minecraft.m_91087_().f_91080_ instanceof final FixtureEditorScreen editor
                && !editor.floodlight && editor.editedEntity == entity
                ? editor.draft.cabinet()
                : entity.getTransform();
    }

    /**
     * active and syncWithSpeaker always come from the stored settings; only rgb, yaw and pitch
     * come from the draft, and rgb is never edited here.
     */
    public static StageFloodlightSettings preview(final StageFloodlightBlockEntity entity) {
        final StageFloodlightSettings settings = entity.getSettings();
        return Minecraft.m_91087_().f_91080_ instanceof final FixtureEditorScreen editor
                && editor.floodlight && editor.editedEntity == entity
                ? new StageFloodlightSettings(settings.active(), settings.syncWithSpeaker(),
                editor.draft.rgb(), editor.draft.yaw(), editor.draft.pitch())
                : settings;
    }

    @Override
    protected void m_7856_() {
        // Both lists are emptied first so rows from an earlier run of this method are not kept
        // alongside the new ones.
        rows.clear();
        labels.clear();
        // Example: a width of 960 gives 320, clamped to 228, so left is 732; a width of 300 gives
        // 100, raised to 148.
        panelWidth = Math.min(228, Math.max(148, f_96543_ / 3));
        left = f_96543_ - panelWidth;

        // y is a content offset from the top of the scroll area; labels take 17, slider rows 25.
        int y = 0;
        labels.add(new Label(Component.m_237115_("gui.stagebox.fixture.rotation"), y));
        y += 17;
        // A floodlight gets yaw and pitch only; a line array also gets roll.
        for (int axis = 0; axis < (floodlight ? 2 : 3); axis++) {
            addRow(new AxisSlider(axis), y);
            y += 25;
        }
        // Zeroes the three angles but keeps offsets and rgb, then refreshes sliders so their
        // handles match before sending.
        addRow(button("reset_rotation", () -> {
            draft = new FixtureEditorPackets.Values(
                    0, 0, 0, draft.x(), draft.y(), draft.z(), draft.rgb());
            refreshSliders();
            commit();
        }), y);
        y += 32;
        if (!floodlight) {
            labels.add(new Label(Component.m_237115_("gui.stagebox.fixture.position"), y));
            y += 17;
            for (int axis = 3; axis < 6; axis++) {
                addRow(new AxisSlider(axis), y);
                y += 25;
            }
            addRow(button("reset_position", () -> {
                draft = new FixtureEditorPackets.Values(
                        draft.yaw(), draft.pitch(), draft.roll(), 0, 0, 0, draft.rgb());
                refreshSliders();
                commit();
            }), y);
            y += 28;
        }
        // Example: a line array totals 17+75+32+17+75+28 = 244, a floodlight 17+50+32 = 99.
        contentHeight = y;
        // The Done button is not added to rows, so scrolling and layout never move or hide it.
        close = m_142416_(Button.m_253074_(
                        Component.m_237115_("gui.stagebox.fixture.done"), b -> m_7379_())
                .m_252987_(left + 12, f_96544_ - 27, panelWidth - 24, 20).m_253136_());
        layout();
    }

    private Button button(final String key, final Runnable action) {
        // The y of 0 is replaced by layout once the button is in rows.
        return Button.m_253074_(Component.m_237115_("gui.stagebox.fixture." + key),
                        b -> action.run())
                .m_252987_(left + 12, 0, panelWidth - 24, 20).m_253136_();
    }

    private void addRow(final AbstractWidget widget, final int y) {
        rows.add(new Row(m_142416_(widget), y));
    }

    /**
     * Places each row at 44 + y - scroll and keeps it active only if it fits wholly between 44 and
     * height - 36. Example: height 240 gives a viewport of 160, so content of 244 allows scroll 0
     * to 84. A focused row that is hidden loses focus so keys cannot reach it.
     */
    private void layout() {
        final int viewport = Math.max(20, f_96544_ - 80);
        scroll = Mth.m_14045_(scroll, 0, Math.max(0, contentHeight - viewport));
        for (final Row row : rows) {
            row.widget.m_253211_(44 + row.y - scroll);
            row.widget.f_93624_ = row.widget.m_252907_() >= 44
                    && row.widget.m_252907_() + row.widget.m_93694_() <= f_96544_ - 36;
            row.widget.f_93623_ = row.widget.f_93624_;
            if (!row.widget.f_93624_ && row.widget.m_93696_()) {
                row.widget.m_93692_(false);
                m_7522_(null);
            }
        }
    }

    private void refreshSliders() {
        for (final Row row : rows) {
            if (row.widget instanceof final AxisSlider slider) slider.refresh();
        }
    }

    /**
     * Indices 0 to 2 are angles and 3 to 5 offsets; any other index reads z.
     */
    private float axis(final int axis) {
        return switch (axis) {
            case 0 -> draft.yaw();
            case 1 -> draft.pitch();
            case 2 -> draft.roll();
            case 3 -> draft.x();
            case 4 -> draft.y();
            default -> draft.z();
        };
    }

    /**
     * Builds a new Values with only the given axis replaced; all other components and rgb are
     * copied from the current draft.
     */
    private void setAxis(final int axis, final float value) {
        draft = new FixtureEditorPackets.Values(
                axis == 0 ? value : draft.yaw(),
                axis == 1 ? value : draft.pitch(),
                axis == 2 ? value : draft.roll(),
                axis == 3 ? value : draft.x(),
                axis == 4 ? value : draft.y(),
                axis == 5 ? value : draft.z(),
                draft.rgb());
    }

    /**
     * lastSent advances only when a packet is actually sent, so a change blocked by a missing
     * connection is retried on the next commit.
     */
    private void commit() {
        if (targetValid && !draft.equals(lastSent)
                && f_96541_ != null && f_96541_.m_91403_() != null) {
            StageBoxNetwork.sendToServer(new FixtureEditorPackets.Commit(
                    pos, token, floodlight, draft));
            lastSent = draft;
        }
    }

    @Override
    public void m_7861_() {
        commit();
        super.m_7861_();
    }

    @Override
    public void m_86600_() {
        if (f_96541_.f_91073_ == null || f_96541_.f_91074_ == null
                || f_96541_.f_91073_.m_7702_(pos) != editedEntity
                || f_96541_.f_91074_.m_20238_(Vec3.m_82512_(pos)) > 64.0D) {
            targetValid = false;
            m_7379_();
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_280273_(final GuiGraphics graphics) {
        // Left empty so the world behind the panel stays visible.
    }

    @Override
    public void m_88315_(final GuiGraphics graphics, final int mouseX, final int mouseY,
                       final float partialTick) {
        // Fills from left to the right edge, then draws a 2-pixel accent strip along the panel's
        // left side.
        graphics.m_280509_(left, 0, f_96543_, f_96544_, 0xEF101824);
        graphics.m_280509_(left, 0, left + 2, f_96544_, 0xFF31DEDF);
        graphics.m_280554_(
                f_96547_, f_96539_, left + 12, 10, panelWidth - 24, 0xFFF0F6FF);
        graphics.m_280509_(left + 12, 36, f_96543_ - 12, 37, 0xFF33485A);
        graphics.m_280588_(left + 2, 40, f_96543_, f_96544_ - 32);
        // Labels are drawn at their scrolled offset without a visibility check, whereas rows draw
        // only when layout marked them visible.
        for (final Label label : labels) {
            graphics.m_280614_(f_96547_, label.text, left + 12, 44 + label.y - scroll,
                    0xFF74EAD8, false);
        }
        for (final Row row : rows) {
            if (row.widget.f_93624_) row.widget.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
        graphics.m_280618_();
        // Example: track 160 and content 244 give a thumb of max(16, 25600/244) = 104; with scroll
        // 84 the thumb starts at 44 + 56*84/84 = 100, ending at the track bottom 204.
        if (contentHeight > f_96544_ - 80) {
            final int track = f_96544_ - 80;
            final int thumb = Math.max(16, track * track / contentHeight);
            final int thumbY = 44 + (track - thumb) * scroll
                    / Math.max(1, contentHeight - track);
            graphics.m_280509_(f_96543_ - 6, 44, f_96543_ - 3, f_96544_ - 36, 0xFF273747);
            graphics.m_280509_(f_96543_ - 6, thumbY, f_96543_ - 3, thumbY + thumb, 0xFF31DEDF);
        }
        close.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(final double mouseX, final double mouseY, final int button) {
        // Clicks left of the panel return false without reaching any widget.
        return mouseX >= left && super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6348_(final double mouseX, final double mouseY, final int button) {
        final boolean handled = super.m_6348_(mouseX, mouseY, button);
        // Slider drags only update the draft, so releasing the left button is what sends the
        // result once.
        if (button == 0) commit();
        return handled;
    }

    @Override
    public boolean m_6050_(final double mouseX, final double mouseY, final double scrollY) {
        // Only the panel's content band scrolls; each wheel step moves 25 pixels, one slider row,
        // and positive scrollY moves toward the top.
        if (mouseX < left || mouseY < 40.0D || mouseY >= f_96544_ - 32) return false;
        commit();
        scroll -= (int) Math.round(scrollY * 25.0D);
        layout();
        return true;
    }

    /**
     * Maps the slider's f_93577_ from 0 to 1 linearly onto the range -limit to limit for one draft
     * axis.
     */
    private final class AxisSlider extends AbstractSliderButton {
        private final int axis;
        private final float limit;

        AxisSlider(final int axis) {
            super(left + 12, 0, panelWidth - 24, 20, Component.m_237119_(), 0.0D);
            this.axis = axis;
            // Offsets span plus or minus 1, pitch plus or minus 80 for a floodlight or 90 for a
            // line array, and yaw and roll plus or minus 180.
            limit = axis >= 3 ? 1.0F : axis == 1 ? floodlight ? 80.0F : 90.0F : 180.0F;
            refresh();
        }

        void refresh() {
            // Example: yaw 90 with limit 180 gives 270 / 360 = 0.75.
            f_93577_ = (axis(axis) + limit) / (2.0D * limit);
            m_5695_();
        }

        @Override
        protected void m_5695_() {
            final String key = new String[] {"yaw", "pitch", "roll", "offset_x",
                    "offset_y", "offset_z"}[axis];
            // Offsets show a sign and three decimals, angles one decimal and a degree sign;
            // Locale.ROOT keeps the decimal point fixed across locales.
            final String number = String.format(Locale.ROOT,
                    axis >= 3 ? "%+.3f" : "%.1f°", axis(axis));
            m_93666_(Component.m_237110_("gui.stagebox.fixture." + key, number));
        }

        @Override
        protected void m_5697_() {
            // Inverse of refresh: 0.75 * 360 - 180 = 90.
            setAxis(axis, (float) (f_93577_ * limit * 2.0D - limit));
            m_5695_();
        }

        @Override
        public boolean m_7933_(final int keyCode, final int scanCode, final int modifiers) {
            // Arrow keys step by 0.1 degree or 0.001 offset, clamped to the range, and send after
            // every press; other keys go to the superclass and send only if it handled them.
            if (keyCode == GLFW.GLFW_KEY_LEFT || keyCode == GLFW.GLFW_KEY_RIGHT) {
                final float step = axis >= 3 ? 0.001F : 0.1F;
                final int direction = keyCode == GLFW.GLFW_KEY_RIGHT ? 1 : -1;
                setAxis(axis, Mth.m_14036_(axis(axis) + direction * step, -limit, limit));
                refresh();
                commit();
                return true;
            }
            final boolean handled = super.m_7933_(keyCode, scanCode, modifiers);
            if (handled) commit();
            return handled;
        }

        @Override
        public void m_87963_(final GuiGraphics graphics, final int mouseX, final int mouseY,
                                    final float partialTick) {
            // The background fills the widget; below it sits a track inset 4 pixels, filled up to
            // the handle, whose colour changes when m_198029_ is true.
            graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_,
                    m_252907_() + f_93619_, 0xFF1B2A3B);
            // Example: width 204 and value 0.5 give a handle at x + 4 + 98.
            final int handle = m_252754_() + 4 + (int) (f_93577_ * (f_93618_ - 8));
            graphics.m_280509_(m_252754_() + 4, m_252907_() + f_93619_ - 4,
                    m_252754_() + f_93618_ - 4, m_252907_() + f_93619_ - 2, 0xFF354B61);
            graphics.m_280509_(m_252754_() + 4, m_252907_() + f_93619_ - 4, handle,
                    m_252907_() + f_93619_ - 2, 0xFF31D9D8);
            graphics.m_280509_(handle - 2, m_252907_() + f_93619_ - 6, handle + 2,
                    m_252907_() + f_93619_ - 1, m_198029_() ? 0xFFFFFFFF : 0xFF77EEE2);
            graphics.m_280653_(f_96547_, m_6035_(), m_252754_() + f_93618_ / 2,
                    m_252907_() + 3, 0xFFF0F6FF);
        }
    }

    /**
     * y is the unscrolled content offset that layout uses to reposition the widget after every
     * scroll.
     */
    private record Row(AbstractWidget widget, int y) { }
    private record Label(Component text, int y) { }
}
