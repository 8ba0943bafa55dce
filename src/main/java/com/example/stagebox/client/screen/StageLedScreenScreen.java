package com.example.stagebox.client.screen;

import com.example.stagebox.block.entity.StageLedScreenBlockEntity;
import com.example.stagebox.menu.StageLedScreenMenu;
import com.example.stagebox.network.StageBoxNetwork;
import com.example.stagebox.network.StageLedScreenSettingsPacket;

import java.util.Locale;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.Level;

import org.lwjgl.glfw.GLFW;

/**
 * Edits an LED wall's settings: text, colour, mode, speed, brightness, text scale and power. The
 * values follow the menu's synced ints and the root's text until the player changes one, since the
 * ints may arrive after the screen opens. Nothing is sent until save.
 */
public final class StageLedScreenScreen extends AbstractContainerScreen<StageLedScreenMenu> {
    /** The colour button steps through these in order; the last one is rainbow. */
    private static final int[] COLORS = {
            0xFFFFFF, 0xFF4141, 0xFFD966, 0x62FF9A, 0x42D9FF, 0xB077FF, 0x32F6FF,
            StageLedScreenBlockEntity.RAINBOW_COLOR};
    private static final String[] COLOR_NAMES = {
            "white", "red", "yellow", "green", "blue", "purple", "cyan", "rainbow"};
    /** Indexed by mode, MODE_RIGHT_TO_LEFT (0) to MODE_WAVE (11). */
    private static final String[] MODE_NAMES = {
            "right_to_left", "left_to_right", "still", "blink", "bounce", "rainbow", "up", "down",
            "vertical_bounce", "diagonal_bounce", "typewriter", "wave"};
    private static final int PANEL = 0xF0131B29;
    private static final int CYAN = 0xFF32F6FF;

    private final Level level;
    private String text = "";
    private int colorRgb;
    private int mode;
    private int speedPercent;
    private int brightnessPercent;
    private int textScalePercent;
    private boolean screenOn;
    /** Set once the player changes a value; from then on the menu no longer overwrites them. */
    private boolean edited;
    private EditBox textBox;
    private Button colorButton;
    private Button modeButton;
    private Button powerButton;
    private SettingSlider speedSlider;
    private SettingSlider brightnessSlider;
    private SettingSlider textScaleSlider;

    public StageLedScreenScreen(StageLedScreenMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        f_97726_ = 220;
        f_97727_ = 190;
        this.level = playerInventory.f_35978_.m_9236_();
        loadFromMenu();
    }

    /**
     * Takes the menu's values through the block entity's clamps, and the text from the root's block
     * entity when the client has it.
     */
    private void loadFromMenu() {
        colorRgb = StageLedScreenBlockEntity.clampColor(f_97732_.getColorRgb());
        mode = StageLedScreenBlockEntity.clampMode(f_97732_.getMode());
        speedPercent = StageLedScreenBlockEntity.clampSpeed(f_97732_.getSpeedPercent());
        brightnessPercent = StageLedScreenBlockEntity.clampBrightness(f_97732_.getBrightnessPercent());
        textScalePercent = StageLedScreenBlockEntity.clampTextScale(f_97732_.getTextScalePercent());
        screenOn = f_97732_.isScreenOn();
        if (level.m_7702_(f_97732_.getBlockPos()) instanceof StageLedScreenBlockEntity root) {
            text = root.getDisplayText();
        }
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        final int x = f_97735_ + 10;
        final int y = f_97736_;
        final int width = f_97726_ - 20;
        final int half = (width - 4) / 2;
        textBox = new EditBox(f_96547_, x, y + 26, width, 18, Component.m_237115_("gui.stagebox.led_text"));
        textBox.m_94199_(StageLedScreenBlockEntity.MAX_TEXT_LENGTH);
        textBox.m_257771_(Component.m_237115_("gui.stagebox.led_text"));
        textBox.m_94144_(text);
        // Set after the initial value, so only the player's typing counts as an edit.
        textBox.m_94151_(value -> {
            if (!value.equals(text)) {
                text = value;
                edited = true;
            }
        });
        m_142416_(textBox);
        colorButton = m_142416_(Button.m_253074_(Component.m_237119_(), button -> {
            colorRgb = nextColor(colorRgb);
            edited = true;
            updateWidgets();
        }).m_252987_(x, y + 50, width, 20).m_253136_());
        modeButton = m_142416_(Button.m_253074_(Component.m_237119_(), button -> {
            mode = (mode + 1) % StageLedScreenBlockEntity.MODE_COUNT;
            edited = true;
            updateWidgets();
        }).m_252987_(x, y + 74, width, 20).m_253136_());
        speedSlider = m_142416_(new SettingSlider(x, y + 98, width, "gui.stagebox.led_speed",
                StageLedScreenBlockEntity.MIN_SPEED, StageLedScreenBlockEntity.MAX_SPEED,
                () -> speedPercent, value -> speedPercent = StageLedScreenBlockEntity.clampSpeed(value)));
        brightnessSlider = m_142416_(new SettingSlider(x, y + 120, width, "gui.stagebox.led_brightness", 0, 100,
                () -> brightnessPercent,
                value -> brightnessPercent = StageLedScreenBlockEntity.clampBrightness(value)));
        textScaleSlider = m_142416_(new SettingSlider(x, y + 142, width, "gui.stagebox.led_text_scale",
                StageLedScreenBlockEntity.MIN_TEXT_SCALE, StageLedScreenBlockEntity.MAX_TEXT_SCALE,
                () -> textScalePercent,
                value -> textScalePercent = StageLedScreenBlockEntity.clampTextScale(value)));
        powerButton = m_142416_(Button.m_253074_(Component.m_237119_(), button -> {
            screenOn = !screenOn;
            edited = true;
            updateWidgets();
        }).m_252987_(x, y + 164, half, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.stagebox.led_save"),
                        button -> StageBoxNetwork.sendToServer(new StageLedScreenSettingsPacket(
                                f_97732_.getBlockPos(), text, colorRgb, mode, speedPercent,
                                brightnessPercent, textScalePercent, screenOn)))
                .m_252987_(x + width - half, y + 164, half, 20)
                .m_253136_());
        updateWidgets();
    }

    /** Labels and slider positions from the current values. */
    private void updateWidgets() {
        colorButton.m_93666_(Component.m_237110_("gui.stagebox.led_color", colorName(colorRgb)));
        modeButton.m_93666_(Component.m_237110_("gui.stagebox.led_mode",
                Component.m_237115_("gui.stagebox.led_mode_" + MODE_NAMES[mode])));
        powerButton.m_93666_(Component.m_237115_(screenOn
                ? "gui.stagebox.led_screen_on"
                : "gui.stagebox.led_screen_off"));
        // A wall synced with a speaker takes its power from the speaker, so the server would
        // override a hand-set value.
        powerButton.f_93623_ = !f_97732_.isSyncWithSpeaker();
        powerButton.m_257544_(f_97732_.isSyncWithSpeaker()
                ? Tooltip.m_257550_(Component.m_237115_("gui.stagebox.power_sync_locked"))
                : null);
        speedSlider.sync();
        brightnessSlider.sync();
        textScaleSlider.sync();
    }

    private static int nextColor(int colorRgb) {
        for (int i = 0; i < COLORS.length; i++) {
            if (COLORS[i] == colorRgb) {
                return COLORS[(i + 1) % COLORS.length];
            }
        }
        // A colour outside the list, e.g. one set elsewhere, starts the cycle over at white.
        return COLORS[0];
    }

    /** The list's name for a colour, or its hex value, e.g. "#123456". */
    private static Component colorName(int colorRgb) {
        for (int i = 0; i < COLORS.length; i++) {
            if (COLORS[i] == colorRgb) {
                return Component.m_237115_("gui.stagebox.led_color_" + COLOR_NAMES[i]);
            }
        }
        return Component.m_237113_(String.format(Locale.ROOT, "#%06X", colorRgb & 0xFFFFFF));
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        textBox.m_94120_();
        if (!edited) {
            loadFromMenu();
            // Only a changed text is put back, so the cursor is left alone otherwise.
            if (!textBox.m_94155_().equals(text)) {
                textBox.m_94144_(text);
            }
        }
        // Also after edits, since the power lock follows the menu's speaker sync.
        updateWidgets();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        m_280072_(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        final int x = f_97735_;
        final int y = f_97736_;
        graphics.m_280509_(x, y, x + f_97726_, y + f_97727_, 0xF0050910);
        graphics.m_280509_(x + 2, y + 2, x + f_97726_ - 2, y + f_97727_ - 2, PANEL);
        graphics.m_280509_(x + 2, y + 2, x + f_97726_ - 2, y + 4, CYAN);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(f_96547_, f_96539_, 10, 10, 0xFFFFFFFF, false);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // While the text box has focus, the inventory key is a letter to type, not a reason to
        // close the screen.
        if (keyCode != GLFW.GLFW_KEY_ESCAPE && textBox.m_93696_()
                && f_96541_.f_91066_.f_92092_.m_90832_(keyCode, scanCode)) {
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * A slider over min..max for one percent setting. Moving it writes the value through the
     * setter, which applies the block entity's clamp, and counts as an edit.
     */
    private final class SettingSlider extends AbstractSliderButton {
        private final String key;
        private final int min;
        private final int max;
        private final IntSupplier getter;
        private final IntConsumer setter;

        SettingSlider(int x, int y, int width, String key, int min, int max, IntSupplier getter,
                      IntConsumer setter) {
            super(x, y, width, 20, Component.m_237119_(), 0.0D);
            this.key = key;
            this.min = min;
            this.max = max;
            this.getter = getter;
            this.setter = setter;
            sync();
        }

        /** Moves the slider to the current value, unless the player is holding it. */
        void sync() {
            if (!m_93696_()) {
                f_93577_ = (double) (getter.getAsInt() - min) / (max - min);
            }
            m_5695_();
        }

        @Override
        protected void m_5695_() {
            m_93666_(Component.m_237110_(key, getter.getAsInt()));
        }

        @Override
        protected void m_5697_() {
            setter.accept(min + (int) Math.round(f_93577_ * (max - min)));
            edited = true;
        }
    }
}
