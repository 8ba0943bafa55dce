package com.example.stagebox.client.screen;
import com.example.stagebox.device.StageBoxDeviceControl;
import com.example.stagebox.device.StageBoxDeviceId;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.network.StageBoxDevicePackets;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public class StageBoxSpeakerScreen extends AbstractContainerScreen<StageBoxSpeakerMenu> {
    private static final ResourceLocation GUIDE_CANCEL = new ResourceLocation("stagebox",
            "textures/gui/guide_cancel.png");
    private Button musicTabButton;
    private Button devicesTabButton;
    private Button managerTabButton;
    private ScreenTab selectedTab = ScreenTab.MUSIC;

    private void drawHeaderLights(GuiGraphics guiGraphics, int x, int y, float time) {
        int startX = x + 180;
        // 18 lights at a 6-pixel pitch, each 3 pixels wide. Values past ±0.35 light cyan or pink,
        // and the rest stay dark.
        for (int i = 0; i < 18; i++) {
            float wave = (float) Math.sin(time * 0.18F + i * 0.65F);
            int color = wave > 0.35F ? 0xFF32F6FF : wave < -0.35F ? 0xFFFF4FA3 : 0xFF354254;
            guiGraphics.m_280509_(startX + i * 6, y + 13, startX + i * 6 + 3, y + 16, color);
        }
    }

    private void drawVinyl(GuiGraphics guiGraphics, int centerX, int centerY, int radius, float time) {
        drawCircle(guiGraphics, centerX, centerY, radius + 4, f_97732_.isActive() ? 0x2232F6FF : 0x182A3444);
        drawCircle(guiGraphics, centerX, centerY, radius, 0xFF05070A);
        drawCircle(guiGraphics, centerX, centerY, radius - 5, 0xFF111824);
        drawCircle(guiGraphics, centerX, centerY, 8, f_97732_.isActive() ? 0xFF2AF2FF : 0xFF516071);
        drawCircle(guiGraphics, centerX, centerY, 3, 0xFF080A0E);

        // When idle, the spokes rest at a fixed angle of 0.80 rad.
        float spin = f_97732_.isActive() ? time * 0.18F : 0.80F;
        for (int i = 0; i < 3; i++) {
            // 2.094 rad is about 120°, which spaces the three spokes evenly. They always run from
            // radius 12 to 23, whatever the radius argument.
            double angle = spin + i * 2.094;
            int x1 = centerX + (int) Math.round(Math.cos(angle) * 12.0D);
            int y1 = centerY + (int) Math.round(Math.sin(angle) * 12.0D);
            int x2 = centerX + (int) Math.round(Math.cos(angle) * 23.0D);
            int y2 = centerY + (int) Math.round(Math.sin(angle) * 23.0D);
            drawLine(guiGraphics, x1, y1, x2, y2, 0xFF344456);
        }
    }

    private void drawEqualizer(GuiGraphics guiGraphics, int x, int y, int width, int height, float time) {
        int bars = 12;
        int gap = 2;
        // The bar width is a share of the width after 11 gaps. For width 100, that is (100 - 22) /
        // 12 = 6. The minimum of 2 can make the bars run past width when width is small.
        int barWidth = Math.max(2, (width - gap * (bars - 1)) / bars);
        for (int i = 0; i < bars; i++) {
            float wave = f_97732_.isActive() ? (float) Math.sin(time * 0.32F + i * 0.90F) : -0.55F;
            // The wave runs from -1 to 1, giving heights from 5 to height - 1. The idle value of
            // -0.55 gives 5 + 0.225 * (height - 6), which is 12 for height 40.
            int barHeight = 5 + (int) ((wave + 1.0F) * 0.5F * (height - 6));
            int barX = x + i * (barWidth + gap);
            int color = i % 3 == 0 ? 0xFF32F6FF : i % 3 == 1 ? 0xFFFF4FA3 : 0xFF62FF9A;
            guiGraphics.m_280509_(barX, y + height - barHeight, barX + barWidth, y + height, color);
            guiGraphics.m_280509_(barX, y + height - barHeight - 1, barX + barWidth, y + height - barHeight,
                    0x66FFFFFF);
        }
    }

    private void drawPlaybackAura(GuiGraphics guiGraphics, int x, int y, int width, int height, float time) {
        if (!f_97732_.isActive()) return;
        // sin + 1 lies in 0..2, so alpha pulses between 34 and 66 and fits in the top byte.
        int alpha = 34 + (int) ((Math.sin(time * 0.22F) + 1.0D) * 16.0D);
        int color = (alpha << 24) | 0x32F6FF;
        guiGraphics.m_280509_(x, y, x + width, y + 1, color);
        guiGraphics.m_280509_(x, y + height - 1, x + width, y + height, color);
    }

    private void drawCircle(GuiGraphics guiGraphics, int centerX, int centerY, int radius, int color) {
        for (int dy = -radius; dy <= radius; dy++) {
            // Each row spans floor(sqrt(r² - dy²)) on each side, plus the centre pixel. For r = 3,
            // the middle row is 7 pixels wide and the top and bottom rows are 1 pixel.
            int halfWidth = (int) Math.sqrt(radius * radius - dy * dy);
            guiGraphics.m_280509_(centerX - halfWidth, centerY + dy, centerX + halfWidth + 1, centerY + dy + 1, color);
        }
    }

    private void drawLine(GuiGraphics guiGraphics, int x1, int y1, int x2, int y2, int color) {
        // Stepping along the longer axis plots one pixel per unit, so steep or shallow lines have
        // no gaps.
        int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
        // Equal endpoints would make the step fraction 0/0, so a single pixel is drawn instead.
        if (steps == 0) {
            guiGraphics.m_280509_(x1, y1, x1 + 1, y1 + 1, color);
            return;
        }
        for (int i = 0; i <= steps; i++) {
            int x = x1 + Math.round((x2 - x1) * (i / (float) steps));
            int y = y1 + Math.round((y2 - y1) * (i / (float) steps));
            guiGraphics.m_280509_(x, y, x + 1, y + 1, color);
        }
    }

    private enum ScreenTab {
        MUSIC, DEVICES, MANAGER
    }

    private enum LedSliderKind {
        SPEED, BRIGHTNESS, TEXT_SCALE
    }

    private enum PixelSliderKind {
        SPEED, BRIGHTNESS, TAIL_LENGTH
    }

    private enum TrackingSpotlightSliderKind {
        TRACKING_RANGE, ROTATION_SPEED, BRIGHTNESS, BEAM_SIZE, BEAM_RANGE, PAN, TILT
    }

    private enum SmokeMachineSliderKind {
        DENSITY, OUTPUT_SPEED, SPREAD, RISE, LIFETIME, FREQUENCY
    }

    private enum SparkFountainSliderKind {
        HEIGHT, WIDTH, INTENSITY, DENSITY, DURATION, FREQUENCY, SPARKLE
    }

    private enum DeviceType {
        STAGE_LIGHTS("stage_lights", "gui.stagebox.stage_lights"),
        LED_SCREEN("led_screen", "gui.stagebox.led_screens"),
        PIXEL_LIGHT("pixel_light", "gui.stagebox.pixel_lights"),
        TRACKING_SPOTLIGHT("tracking_spotlight", "gui.stagebox.tracking_spotlights"),
        SMOKE_MACHINE("smoke_machine", "gui.stagebox.smoke_machines"),
        SPARK_FOUNTAIN("spark_fountain", "gui.stagebox.spark_fountains"),
        DJ_CONTROLLER("dj_controller", "gui.stagebox.dj_controllers");

        private final String id;
        private final String translationKey;

        DeviceType(String id, String translationKey) {
            this.id = id;
            this.translationKey = translationKey;
        }

        public String getId() {
            return id;
        }
    }

    private enum ButtonStyle {
        PRIMARY, SECONDARY, DANGER, LIST, SMALL, TAB
    }

    private enum GroupIcon {
        CREATE, RENAME, DELETE, QUICK, POWER_ON, POWER_OFF, SYNC_ON, SYNC_OFF
    }

    private class StageBoxButton extends Button {
        private final ButtonStyle style;
        private boolean selected;
        private char actionSymbol;
        private Boolean toggleState;
        private Integer swatchColor;
        private boolean rainbowSwatch;
        private boolean groupFeedback;
        private GroupIcon groupIcon;
        private long pressedUntilNanos;

        StageBoxButton(int x, int y, int width, int height, Component message,
                OnPress onPress, ButtonStyle style) {
            super(x, y, width, height, message, onPress, f_252438_);
            this.style = style;
        }

        void setSelected(boolean selected) {
            this.selected = selected;
        }

        void setActionSymbol(char actionSymbol) {
            this.actionSymbol = actionSymbol;
        }

        void setGroupFeedback(GroupIcon icon) {
            this.groupFeedback = true;
            this.groupIcon = icon;
        }

        @Override
        public void m_5691_() {
            // Keep the pressed look for a short moment after the click
            if (groupFeedback) pressedUntilNanos = System.nanoTime() + 180_000_000L;
            super.m_5691_();
        }

        /**
         * A null value means this is not a toggle button. Rendering checks for null before
         * unboxing.
         */
        void setToggleState(Boolean toggleState) {
            this.toggleState = toggleState;
        }

        /**
         * A solid swatch and the rainbow swatch are exclusive. Each setter clears the other.
         */
        void setSwatchColor(Integer swatchColor) {
            this.swatchColor = swatchColor;
            this.rainbowSwatch = false;
        }

        void setRainbowSwatch(boolean rainbowSwatch) {
            this.rainbowSwatch = rainbowSwatch;
            if (rainbowSwatch) this.swatchColor = null;
        }

        @Override
        protected void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            boolean listSelected = style == ButtonStyle.LIST && selected;
            boolean tabSelected = style == ButtonStyle.TAB
                    && ((this == musicTabButton && selectedTab == ScreenTab.MUSIC)
                    || (this == devicesTabButton && selectedTab == ScreenTab.DEVICES)
                    || (this == managerTabButton && selectedTab == ScreenTab.MANAGER));
            boolean active = listSelected || tabSelected;
            boolean hovered = m_198029_();
            boolean groupPressed = groupFeedback && f_93623_ && System.nanoTime() < pressedUntilNanos;
            // Only the music tab gets the cyan accent. Every other tab button falls through to
            // pink.
            int accent = switch (style) {
                case PRIMARY -> 0xFF62FF9A;
                case SECONDARY -> 0xFFFF4FA3;
                case DANGER -> 0xFFFF5A5A;
                case LIST -> 0xFF32F6FF;
                case SMALL -> 0xFF7A8CA5;
                case TAB -> this == musicTabButton ? 0xFF32F6FF : 0xFFFF4FA3;
            };
            // Fill precedence runs in order: base, then the toggle style, then the just-pressed
            // group look, then hover last. Hover therefore wins over the pressed look on an
            // inactive button.
            int fill = active ? (hovered ? 0xF0296874 : 0xF01C4B59)
                    : (f_93623_ ? 0xEE17202E : 0xAA0B0E13);
            if (toggleState != null) {
                fill = f_93623_ ? (hovered ? 0xF0223040 : 0xEE17202E) : 0xAA0B0E13;
            }
            if (groupPressed) fill = 0xF00A121A;
            if (hovered && f_93623_ && !active) {
                fill = toggleState == null ? 0xF0212C3D : 0xF0223040;
                guiGraphics.m_280509_(m_252754_() - 1, m_252907_() - 1, m_252754_() + m_5711_() + 1,
                        m_252907_() + m_93694_() + 1, 0x5532F6FF);
            } else if (hovered && active) {
                guiGraphics.m_280509_(m_252754_() - 1, m_252907_() - 1, m_252754_() + m_5711_() + 1,
                        m_252907_() + m_93694_() + 1, 0x6648F7FF);
            }
            // Toggle buttons take their border from the on/off state rather than from the style
            // accent.
            int border = toggleState != null
                    ? f_93623_ ? (toggleState ? 0xFF32F6FF : 0xFF98647C) : 0xFF394352
                    : active ? accent : f_93623_ ? 0xFF314258 : 0xFF1A2230;
            if (groupFeedback && f_93623_ && (hovered || groupPressed)) border = accent;
            drawPanel(guiGraphics, m_252754_(), m_252907_(), m_5711_(), m_93694_(), fill, border);
            if (toggleState != null) {
                int stateColor = !f_93623_ ? 0xFF536170
                        : toggleState ? 0xFF32F6FF : 0xFF98647C;
                guiGraphics.m_280509_(m_252754_() + 6, m_252907_() + 6, m_252754_() + 12, m_252907_() + 12, stateColor);
                // The "off" state punches a 2 by 2 hole in the 6 by 6 indicator, using the current
                // fill colour.
                if (!toggleState) guiGraphics.m_280509_(m_252754_() + 8, m_252907_() + 8, m_252754_() + 10,
                        m_252907_() + 10, fill);
            }
            if (listSelected) guiGraphics.m_280509_(m_252754_() + 1, m_252907_() + 2, m_252754_() + 4,
                    m_252907_() + m_93694_() - 2, accent);
            guiGraphics.m_280509_(m_252754_() + 2, m_252907_() + m_93694_() - 3,
                    m_252754_() + m_5711_() - 2, m_252907_() + m_93694_() - 2,
                    !f_93623_ && !active ? 0xFF2D3642 : groupPressed ? 0xFFFFFFFF : accent);
            int textColor = !f_93623_ && !active ? 0xFF677384 : 0xFFFFFFFF;
            if (groupIcon != null) renderGroupIcon(guiGraphics, f_93623_ ? accent : 0xFF536170);
            if (actionSymbol != 0) {
                int symbolColor = !f_93623_ ? 0xFF536170 : groupPressed ? 0xFFFFFFFF
                    : actionSymbol == '+' ? 0xFF62FF9A : 0xFFFF8C94;
                // A 13-pixel badge sits 17 pixels in from the right edge. The label is given width
                // - 25 so it stays clear of the badge.
                int badgeX = m_252754_() + m_5711_() - 17;
                guiGraphics.m_280509_(badgeX, m_252907_() + 3, badgeX + 13, m_252907_() + 15, symbolColor);
                guiGraphics.m_280137_(f_96547_, Character.toString(actionSymbol),
                        badgeX + 6, m_252907_() + 5, 0xFF102027);
                Component fitted = fitComponentToWidth(m_6035_(), Math.max(0, m_5711_() - 25));
                guiGraphics.m_280614_(f_96547_, fitted, m_252754_() + 5,
                        m_252907_() + (m_93694_() - 8) / 2, textColor, false);
            } else {
                int swatchWidth = swatchColor != null || rainbowSwatch ? 16 : 0;
                // Toggle buttons reserve 13 pixels for the indicator at +6..+12, and group icons
                // reserve 10 pixels for the icon at +3..+12.
                int leftInset = (toggleState == null ? 0 : 13) + (groupIcon == null ? 0 : 10);
                Component fitted = fitComponentToWidth(m_6035_(),
                        Math.max(0, m_5711_() - 6 - swatchWidth - leftInset));
                // Centring at (width + leftInset - swatchWidth) / 2 puts the text in the middle of
                // the space left between the inset and the swatch.
                guiGraphics.m_280653_(f_96547_, fitted,
                        m_252754_() + (m_5711_() + leftInset - swatchWidth) / 2,
                        m_252907_() + (m_93694_() - 8) / 2, textColor);
                if (swatchColor != null || rainbowSwatch) {
                    int sx = m_252754_() + m_5711_() - 15;
                    guiGraphics.m_280509_(sx, m_252907_() + 3, sx + 12, m_252907_() + 15, 0xFFFFFFFF);
                    if (rainbowSwatch) {
                        guiGraphics.m_280509_(sx + 1, m_252907_() + 4, sx + 4, m_252907_() + 14, 0xFFFF4141);
                        guiGraphics.m_280509_(sx + 4, m_252907_() + 4, sx + 8, m_252907_() + 14, 0xFF62FF9A);
                        guiGraphics.m_280509_(sx + 8, m_252907_() + 4, sx + 11, m_252907_() + 14, 0xFF42D9FF);
                    } else {
                        guiGraphics.m_280509_(sx + 1, m_252907_() + 4, sx + 11, m_252907_() + 14,
                                0xFF000000 | swatchColor);
                    }
                }
            }
        }

        private void renderGroupIcon(GuiGraphics graphics, int color) {
            int x = m_252754_() + 3;
            int y = m_252907_() + 5;
            switch (groupIcon) {
                case CREATE -> {
                    graphics.m_280509_(x + 1, y + 3, x + 8, y + 5, color);
                    graphics.m_280509_(x + 4, y, x + 6, y + 8, color);
                }
                case RENAME -> {
                    for (int i = 0; i < 6; i++) graphics.m_280509_(x + i, y + 7 - i, x + i + 2, y + 9 - i, color);
                }
                case DELETE -> {
                    for (int i = 0; i < 7; i++) {
                        graphics.m_280509_(x + i, y + i, x + i + 1, y + i + 1, color);
                        graphics.m_280509_(x + 6 - i, y + i, x + 7 - i, y + i + 1, color);
                    }
                }
                case QUICK -> {
                    graphics.m_280509_(x, y + 1, x + 8, y + 2, color);
                    graphics.m_280509_(x, y + 4, x + 8, y + 5, color);
                    graphics.m_280509_(x, y + 7, x + 8, y + 8, color);
                    graphics.m_280509_(x + 2, y, x + 4, y + 3, color);
                    graphics.m_280509_(x + 5, y + 3, x + 7, y + 6, color);
                }
                case POWER_ON -> graphics.m_280509_(x + 1, y + 1, x + 8, y + 8, color);
                case POWER_OFF -> {
                    graphics.m_280509_(x + 1, y + 1, x + 8, y + 2, color);
                    graphics.m_280509_(x + 1, y + 7, x + 8, y + 8, color);
                    graphics.m_280509_(x + 1, y + 2, x + 2, y + 7, color);
                    graphics.m_280509_(x + 7, y + 2, x + 8, y + 7, color);
                }
                case SYNC_ON, SYNC_OFF -> {
                    graphics.m_280509_(x, y + 1, x + 7, y + 2, color);
                    graphics.m_280509_(x + 2, y + 5, x + 9, y + 6, color);
                    graphics.m_280509_(x + 6, y, x + 8, y + 3, color);
                    graphics.m_280509_(x + 1, y + 4, x + 3, y + 7, color);
                    if (groupIcon == GroupIcon.SYNC_OFF) graphics.m_280509_(x + 3, y + 3, x + 6, y + 4, 0xFF17202E);
                }
            }
        }
    }

    private class CloseStickerButton extends Button {
        CloseStickerButton(int x, int y, int width, int height) {
            super(x, y, width, height, Component.m_237115_("gui.stagebox.close"),
                b -> m_7379_(), f_252438_);
            m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.stagebox.close")));
        }

        @Override
        protected void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            if (m_198029_()) {
                guiGraphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + m_5711_(), m_252907_() + m_93694_(),
                        0x5532F6FF);
            }
            guiGraphics.m_280411_(GUIDE_CANCEL, m_252754_() - 6, m_252907_() - 9, 44, 44, 0.0F, 0.0F,
                    512, 512, 512, 512);
        }
    }

    private class HubDeviceSlider extends AbstractSliderButton {
        private final StageBoxDeviceControl.Command command;
        private StageBoxDeviceId boundDevice;
        private boolean changing;
        private int pendingValue;
        /**
         * Together with awaitingTicks = 0, this marks that no sent value is being waited for.
         */
        private int awaitingValue = Integer.MIN_VALUE;
        private int awaitingTicks;

        HubDeviceSlider(int x, int y, int width, int height, StageBoxDeviceControl.Command command) {
            super(x, y, width, height, Component.m_237119_(), 0.0D);
            this.command = command;
            // Sets the label once at start-up, for the initial value 0.0, which is the range
            // minimum.
            m_5695_();
        }

        /**
         * Ranges per command: YAW -180..180, PITCH -80..80, SPEED 1..300, BEAM_RANGE 32..256,
         * anything else 0..100. minimum and maximum must stay in step, because they are used as a
         * pair for both mapping directions.
         */
        private int minimum() {
            return command == StageBoxDeviceControl.Command.YAW ? -180
                    : command == StageBoxDeviceControl.Command.PITCH ? -80
                    : command == StageBoxDeviceControl.Command.SPEED ? 1
                    : command == StageBoxDeviceControl.Command.BEAM_RANGE ? 32 : 0;
        }

        private int maximum() {
            return command == StageBoxDeviceControl.Command.YAW ? 180
                    : command == StageBoxDeviceControl.Command.PITCH ? 80
                    : command == StageBoxDeviceControl.Command.SPEED ? 300
                    : command == StageBoxDeviceControl.Command.BEAM_RANGE ? 256 : 100;
        }

        private int currentValue() {
            // Maps the 0..1 slider value onto the range and rounds. For example, SPEED at 0.5
            // gives 1 + round(149.5) = 151, and YAW at 0.5 gives 0.
            return minimum() + (int) Math.round(f_93577_ * (maximum() - minimum()));
        }

        void syncFromDevice(StageBoxDevicePackets.Device device) {
            // Switching to another device drops any drag and any wait. This stops a value meant
            // for the old device from holding back or overriding the new one.
            if (!device.id().equals(boundDevice)) {
                boundDevice = device.id();
                changing = false;
                awaitingTicks = 0;
            }
            // The server value is read before the drag check. While the user is dragging, incoming
            // updates are ignored so the thumb is not pulled from under the pointer.
            int serverValue = hubValue(device, command);
            if (changing) return;
            // Ignore stale server values until the sent value comes back or the wait runs out
            if (awaitingTicks > 0 && serverValue != awaitingValue) {
                awaitingTicks--;
                return;
            }
            awaitingTicks = 0;
            // The value is clamped to 0..1, so a server value outside this command's range pins
            // the thumb to one end rather than overrunning the track.
            f_93577_ = Mth.m_14008_((serverValue - minimum()) / (double) (maximum() - minimum()), 0.0D, 1.0D);
            m_5695_();
        }

        @Override
        protected void m_5695_() {
            m_93666_(hubSettingLabel(command, currentValue()));
        }

        @Override
        protected void m_5697_() {
            // Only record the value here. The command is sent once, on commit, rather than on
            // every drag step.
            pendingValue = currentValue();
            changing = true;
        }

        private void commit() {
            // Nothing is sent unless a change was started. The flag is cleared even when no packet
            // goes out, so a later sync can move the thumb again.
            if (!changing) return;
            changing = false;
            StageBoxDevicePackets.Device device = selectedManagerDevice();
            // The packet goes out only if the same device is still selected and online, and the
            // value really differs. An unchanged value sends nothing and starts no wait.
            if (device != null && device.online() && device.id().equals(boundDevice)
                    && pendingValue != hubValue(device, command)) {
                awaitingValue = pendingValue;
                // Start the stale-value hold that syncFromDevice counts down.
                awaitingTicks = 40;
                sendHubRequest(StageBoxDevicePackets.Action.DEVICE_COMMAND, device.id(), null,
                        "", List.of(), command, pendingValue);
            }
        }

        @Override
        public boolean m_6348_(double mouseX, double mouseY, int button) {
            boolean result = super.m_6348_(mouseX, mouseY, button);
            // Commit only for button 0, and only after the superclass has applied the final
            // position.
            if (button == 0) commit();
            return result;
        }

        @Override
        public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
            boolean result = super.m_7933_(keyCode, scanCode, modifiers);
            // A key commits only when the superclass consumed it, so unrelated keys send nothing.
            if (result) commit();
            return result;
        }

        @Override
        public void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            int accent = switch (command) {
                case BRIGHTNESS -> 0xFF62FF9A;
                case SPEED -> 0xFF32F6FF;
                case BEAM_SIZE -> 0xFFFFA64D;
                default -> 0xFF6CCBFF;
            };
            renderStageBoxSlider(guiGraphics, this, f_93577_, accent);
        }
    }
}
