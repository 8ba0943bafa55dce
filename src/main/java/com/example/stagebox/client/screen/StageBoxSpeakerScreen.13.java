package com.example.stagebox.client.screen;
import com.example.stagebox.device.StageBoxDeviceId;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.network.SpeakerLedScreenControlPacket;
import com.example.stagebox.network.SpeakerLedScreenListPacket;
import com.example.stagebox.network.SpeakerPixelLightControlPacket;
import com.example.stagebox.network.SpeakerPixelLightListPacket;
import com.example.stagebox.network.SpeakerPixelLightListRequestPacket;
import com.example.stagebox.network.SpeakerSmokeMachineListPacket;
import com.example.stagebox.network.SpeakerSmokeMachineListRequestPacket;
import com.example.stagebox.network.SpeakerTrackingSpotlightControlPacket;
import com.example.stagebox.network.SpeakerTrackingSpotlightListPacket;
import com.example.stagebox.network.SpeakerTrackingSpotlightListRequestPacket;
import com.example.stagebox.network.StageBoxNetwork;
import com.example.stagebox.pixel.PixelLightMode;
import com.example.stagebox.pixel.PixelLightSettings;
import com.example.stagebox.spotlight.TrackingSpotlightMode;
import com.example.stagebox.spotlight.TrackingSpotlightSettings;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;

/**
 * Container screen for one speaker. It shows the LED screens, pixel light groups, tracking
 * spotlights and smoke machines that the server sends for that speaker, and lets the user edit one
 * selected device of each kind and send its settings back.
 */
public class StageBoxSpeakerScreen extends AbstractContainerScreen<StageBoxSpeakerMenu> {

    /**
     * Device to jump to when the next list of its kind arrives. The matching list handler clears
     * it only once that device is found, so it stays pending across refreshes that don't contain
     * it.
     */
    private StageBoxDeviceId hubDetailTarget;

    private EditBox ledTextBox;

    /**
     * Each list is replaced whole by its handler. An index into one is only meaningful until the
     * next refresh.
     */
    private List<SpeakerLedScreenListPacket.LedScreenSnapshot> ledScreens = List.of();
    private List<SpeakerPixelLightListPacket.PixelLightSnapshot> pixelLightGroups = List.of();
    private List<SpeakerTrackingSpotlightListPacket.SpotlightSnapshot> trackingSpotlights = List.of();
    private List<SpeakerSmokeMachineListPacket.SmokeMachineSnapshot> smokeMachines = List.of();
    private List<SpeakerTrackingSpotlightListPacket.PlayerChoice> trackingSpotlightPlayers = List.of();

    /**
     * Scroll is the list index shown in the first visible row, and rows is how many rows fit. Both
     * are bounded in the handlers.
     */
    private int pixelGroupScroll;
    private int trackingSpotlightScroll;
    private int smokeMachineScroll;

    private int pixelGroupRows;
    private int trackingSpotlightRows;
    private int smokeMachineRows;

    /**
     * -1 means nothing is selected. The getters treat any index outside the current list as no
     * selection.
     */
    private int selectedLedScreenIndex = -1;

    private int selectedPixelGroupIndex = -1;

    private int selectedTrackingSpotlightIndex = -1;

    private int selectedSmokeMachineIndex = -1;

    private int ledColorRgb = 0xFFFFFF;

    private int ledMode = 2;

    private int ledSpeedPercent = 45;

    private int ledBrightnessPercent = 100;

    private int ledTextScalePercent = 100;

    private boolean ledScreenOn = true;

    private boolean ledSyncWithSpeaker;

    private boolean pixelActive;

    private boolean pixelSyncWithSpeaker;

    private int pixelMode = PixelLightMode.SOLID.ordinal();

    private int pixelMainColorRgb = 0x32F6FF;

    private int pixelSecondaryColorRgb = 0xFF4FA3;

    private int pixelSpeedPercent = 50;

    private int pixelBrightnessPercent = 100;

    private boolean pixelReverse;

    private int pixelTailLength = 6;

    /**
     * Set by local edits that haven't been sent yet, so a list refresh for the same group keeps
     * them instead of reloading server state.
     */
    private boolean pixelEditorDirty;

    private boolean trackingSpotlightActive;

    private boolean trackingSpotlightSync;

    private int trackingSpotlightMode = TrackingSpotlightMode.FIXED.ordinal();

    private UUID trackingSpotlightSelectedTargetUuid;

    private String trackingSpotlightSelectedTargetName = "";

    private int trackingSpotlightRange = 64;

    private int trackingSpotlightRotationSpeed = 100;

    private int trackingSpotlightColor = 0xFFFFFF;

    private int trackingSpotlightBrightness = 100;

    private int trackingSpotlightBeamSize = 55;

    private int trackingSpotlightBeamRange = 128;

    private int trackingSpotlightPan = 0;

    private int trackingSpotlightTilt = 45;

    private boolean trackingSpotlightEditorDirty;

    private boolean smokeMachineEditorDirty;

    /**
     * With nothing selected, only the text and the sync flag are reset. The other LED fields keep
     * their last values.
     */
    private void syncLedEditorFromSelected() {
        SpeakerLedScreenListPacket.LedScreenSnapshot selected = getSelectedLedScreen();
        if (selected == null) {
            ledSyncWithSpeaker = false;
            if (ledTextBox != null) {
                ledTextBox.m_94144_("");
            }
            return;
        }
        ledColorRgb = selected.colorRgb();
        ledMode = selected.mode();
        ledSpeedPercent = selected.speedPercent();
        ledBrightnessPercent = selected.brightnessPercent();
        ledTextScalePercent = selected.textScalePercent();
        ledScreenOn = selected.screenOn();
        ledSyncWithSpeaker = selected.syncWithSpeaker();
        if (ledTextBox != null) {
            ledTextBox.m_94144_(selected.text());
        }
        updateLedEditorMessages();
    }

    private void sendLedScreenControl() {
        if (!isLedScreensTabVisible()) {
            return;
        }
        SpeakerLedScreenListPacket.LedScreenSnapshot selected = getSelectedLedScreen();
        if (selected == null) {
            return;
        }
        // Without a text box, empty text is sent.
        String text = ledTextBox == null ? "" : ledTextBox.m_94155_();
        StageBoxNetwork.sendToServer(new SpeakerLedScreenControlPacket(
                f_97732_.getBlockPos(),
                selected.rootPos(),
                text,
                ledColorRgb,
                ledMode,
                ledSpeedPercent,
                ledBrightnessPercent,
                ledTextScalePercent,
                ledScreenOn,
                ledSyncWithSpeaker
        ));
    }

    private void toggleSelectedLedScreenPower() {
        if (!isLedScreensTabVisible() || getSelectedLedScreen() == null) {
            return;
        }
        // Power can't be toggled while the screen is synced with the speaker.
        if (ledSyncWithSpeaker) {
            return;
        }
        ledScreenOn = !ledScreenOn;
        updateLedEditorMessages();
    }

    private void toggleSelectedLedScreenSync() {
        if (!isLedScreensTabVisible() || getSelectedLedScreen() == null) {
            return;
        }
        ledSyncWithSpeaker = !ledSyncWithSpeaker;
        updateLedEditorMessages();
    }

    private SpeakerLedScreenListPacket.LedScreenSnapshot getSelectedLedScreen() {
        return selectedLedScreenIndex >= 0 && selectedLedScreenIndex < ledScreens.size()
                ? ledScreens.get(selectedLedScreenIndex)
                : null;
    }

    private BlockPos getSelectedLedScreenRoot() {
        SpeakerLedScreenListPacket.LedScreenSnapshot selected = getSelectedLedScreen();
        return selected == null ? null : selected.rootPos();
    }

    /**
     * Entries are matched by root position because indices can shift between refreshes. Returns -1
     * for an empty list.
     */
    private int resolveSelectedLedScreenIndex(BlockPos previousRoot) {
        if (ledScreens.isEmpty()) {
            return -1;
        }
        if (previousRoot != null) {
            for (int i = 0; i < ledScreens.size(); i++) {
                if (ledScreens.get(i).rootPos().equals(previousRoot)) {
                    return i;
                }
            }
        }
        // No match: the old index is passed with the bounds 0 and size - 1 of the new list.
        return Mth.m_14045_(selectedLedScreenIndex, 0, ledScreens.size() - 1);
    }
    public void handlePixelLightList(BlockPos speakerPos, List<SpeakerPixelLightListPacket.PixelLightSnapshot> groups) {
        // Lists sent for a different speaker are ignored.
        if (!f_97732_.getBlockPos().equals(speakerPos)) {
            return;
        }
        // A pending hub target of this kind takes priority over the current selection.
        BlockPos previousRoot = hubDetailTarget != null && hubDetailTarget.kind() == StageBoxDeviceId.Kind.PIXEL_LIGHT
                ? hubDetailTarget.pos()
                : getSelectedPixelGroupRoot();
        // Worked out before the list is replaced, because it needs the old selection. Unsent edits
        // are kept only on a normal refresh, never while jumping to a hub target.
        boolean preserveEditor = hubDetailTarget == null && pixelEditorDirty && previousRoot != null;
        pixelLightGroups = List.copyOf(groups);
        selectedPixelGroupIndex = resolveSelectedPixelGroupIndex(previousRoot);
        // If the hub target is not in this list, nothing is selected, rather than the fallback
        // entry the resolver picked. The target stays pending.
        if (hubDetailTarget != null
                && hubDetailTarget.kind() == StageBoxDeviceId.Kind.PIXEL_LIGHT
                && !hubDetailTarget.pos().equals(getSelectedPixelGroupRoot())) {
            selectedPixelGroupIndex = -1;
        }
        // The upper bound is max(0, size - rows). For example, 10 groups with 4 rows allow scroll
        // 0..6, and 3 groups with 4 rows allow only 0.
        pixelGroupScroll = Mth.m_14045_(pixelGroupScroll, 0, Math.max(0, pixelLightGroups.size() - pixelGroupRows));
        SpeakerPixelLightListPacket.PixelLightSnapshot selected = getSelectedPixelGroup();
        // The editor is reloaded unless the same group is still selected and has unsent edits.
        if (!preserveEditor || selected == null || !selected.rootPos().equals(previousRoot)) {
            syncPixelEditorFromSelected();
        }
        // Scroll so the hub target is the first visible row, within the same bound, then clear the
        // target so later refreshes behave normally.
        if (hubDetailTarget != null
                && selected != null
                && selected.rootPos().equals(hubDetailTarget.pos())) {
            pixelGroupScroll =
                    Mth.m_14045_(selectedPixelGroupIndex, 0, Math.max(0, pixelLightGroups.size() - pixelGroupRows));
            hubDetailTarget = null;
        }
        updateButtonState();
    }

    private void requestPixelLightList() {
        StageBoxNetwork.sendToServer(new SpeakerPixelLightListRequestPacket(f_97732_.getBlockPos()));
    }

    /**
     * The row counts from the current scroll. Clicks on rows past the end of the list are ignored.
     * Selecting a group discards its unsent edits.
     */
    private void selectVisiblePixelGroup(int row) {
        int index = pixelGroupScroll + row;
        if (index < 0 || index >= pixelLightGroups.size()) {
            return;
        }
        hubDetailTarget = null;
        selectedPixelGroupIndex = index;
        pixelEditorDirty = false;
        syncPixelEditorFromSelected();
        updateButtonState();
    }

    /**
     * With nothing selected, only the active and sync flags are reset. The remaining fields keep
     * their last values.
     */
    private void syncPixelEditorFromSelected() {
        SpeakerPixelLightListPacket.PixelLightSnapshot selected = getSelectedPixelGroup();
        if (selected == null) {
            pixelActive = false;
            pixelSyncWithSpeaker = false;
            pixelEditorDirty = false;
            return;
        }
        PixelLightSettings settings = selected.settings();
        pixelActive = settings.active();
        pixelSyncWithSpeaker = settings.syncWithSpeaker();
        pixelMode = settings.mode();
        pixelMainColorRgb = settings.mainColorRgb();
        pixelSecondaryColorRgb = settings.secondaryColorRgb();
        pixelSpeedPercent = settings.speedPercent();
        pixelBrightnessPercent = settings.brightnessPercent();
        pixelReverse = settings.reverse();
        pixelTailLength = settings.tailLength();
        pixelEditorDirty = false;
        updatePixelEditorMessages();
    }

    private void sendPixelLightControl() {
        if (!isPixelLightTabVisible()) {
            return;
        }
        SpeakerPixelLightListPacket.PixelLightSnapshot selected = getSelectedPixelGroup();
        if (selected == null) {
            return;
        }
        PixelLightSettings settings = new PixelLightSettings(
                pixelActive,
                pixelSyncWithSpeaker,
                pixelMode,
                pixelMainColorRgb,
                pixelSecondaryColorRgb,
                pixelSpeedPercent,
                pixelBrightnessPercent,
                pixelReverse,
                pixelTailLength
        );
        StageBoxNetwork.sendToServer(new SpeakerPixelLightControlPacket(
                f_97732_.getBlockPos(),
                selected.rootPos(),
                settings
        ));
        // After sending, the next refresh is free to load the server's copy of the settings.
        pixelEditorDirty = false;
    }

    private void toggleSelectedPixelPower() {
        if (!isPixelLightTabVisible() || getSelectedPixelGroup() == null) {
            return;
        }
        // Power is fixed while the group follows the speaker.
        if (pixelSyncWithSpeaker) {
            return;
        }
        pixelActive = !pixelActive;
        pixelEditorDirty = true;
        updatePixelEditorMessages();
    }

    private void toggleSelectedPixelSync() {
        if (!isPixelLightTabVisible() || getSelectedPixelGroup() == null) {
            return;
        }
        pixelSyncWithSpeaker = !pixelSyncWithSpeaker;
        pixelEditorDirty = true;
        updatePixelEditorMessages();
    }

    private SpeakerPixelLightListPacket.PixelLightSnapshot getSelectedPixelGroup() {
        return selectedPixelGroupIndex >= 0 && selectedPixelGroupIndex < pixelLightGroups.size()
                ? pixelLightGroups.get(selectedPixelGroupIndex)
                : null;
    }

    private BlockPos getSelectedPixelGroupRoot() {
        SpeakerPixelLightListPacket.PixelLightSnapshot selected = getSelectedPixelGroup();
        return selected == null ? null : selected.rootPos();
    }

    private int resolveSelectedPixelGroupIndex(BlockPos previousRoot) {
        if (pixelLightGroups.isEmpty()) {
            return -1;
        }
        if (previousRoot != null) {
            for (int i = 0; i < pixelLightGroups.size(); i++) {
                if (pixelLightGroups.get(i).rootPos().equals(previousRoot)) {
                    return i;
                }
            }
        }
        return Mth.m_14045_(selectedPixelGroupIndex, 0, pixelLightGroups.size() - 1);
    }
    public void handleTrackingSpotlightList(
            BlockPos speakerPos,
            List<SpeakerTrackingSpotlightListPacket.SpotlightSnapshot> spotlights,
            List<SpeakerTrackingSpotlightListPacket.PlayerChoice> players
    ) {
        if (!f_97732_.getBlockPos().equals(speakerPos)) {
            return;
        }
        // Same selection, scroll and editor-preserving rules as the pixel light list, keyed by
        // spotlight position.
        BlockPos previousPos = hubDetailTarget != null && hubDetailTarget.kind() == StageBoxDeviceId.Kind.SPOTLIGHT
                ? hubDetailTarget.pos()
                : getSelectedTrackingSpotlightPos();
        boolean preserveEditor = hubDetailTarget == null && trackingSpotlightEditorDirty && previousPos != null;
        trackingSpotlights = List.copyOf(spotlights);
        // Candidate targets for cycleTrackingSpotlightTarget.
        trackingSpotlightPlayers = List.copyOf(players);
        selectedTrackingSpotlightIndex = resolveSelectedTrackingSpotlightIndex(previousPos);
        if (hubDetailTarget != null
                && hubDetailTarget.kind() == StageBoxDeviceId.Kind.SPOTLIGHT
                && !hubDetailTarget.pos().equals(getSelectedTrackingSpotlightPos())) {
            selectedTrackingSpotlightIndex = -1;
        }
        trackingSpotlightScroll =
                Mth.m_14045_(trackingSpotlightScroll, 0, Math.max(0, trackingSpotlights.size() - trackingSpotlightRows));
        SpeakerTrackingSpotlightListPacket.SpotlightSnapshot selected = getSelectedTrackingSpotlight();
        if (!preserveEditor || selected == null || !selected.pos().equals(previousPos)) {
            syncTrackingSpotlightEditorFromSelected();
        }
        if (hubDetailTarget != null
                && selected != null
                && selected.pos().equals(hubDetailTarget.pos())) {
            trackingSpotlightScroll = Mth.m_14045_(selectedTrackingSpotlightIndex, 0, Math.max(0, trackingSpotlights.size() - trackingSpotlightRows));
            hubDetailTarget = null;
        }
        updateButtonState();
    }

    private void requestTrackingSpotlightList() {
        StageBoxNetwork.sendToServer(new SpeakerTrackingSpotlightListRequestPacket(f_97732_.getBlockPos()));
    }

    private void selectVisibleTrackingSpotlight(int row) {
        int index = trackingSpotlightScroll + row;
        if (index < 0 || index >= trackingSpotlights.size()) {
            return;
        }
        hubDetailTarget = null;
        selectedTrackingSpotlightIndex = index;
        trackingSpotlightEditorDirty = false;
        syncTrackingSpotlightEditorFromSelected();
        updateButtonState();
    }

    private void syncTrackingSpotlightEditorFromSelected() {
        SpeakerTrackingSpotlightListPacket.SpotlightSnapshot selected = getSelectedTrackingSpotlight();
        if (selected == null) {
            trackingSpotlightActive = false;
            trackingSpotlightSync = false;
            trackingSpotlightEditorDirty = false;
            return;
        }
        TrackingSpotlightSettings settings = selected.settings();
        trackingSpotlightActive = settings.active();
        trackingSpotlightSync = settings.syncWithSpeaker();
        trackingSpotlightMode = settings.mode();
        trackingSpotlightSelectedTargetUuid = settings.selectedTargetUuid();
        trackingSpotlightSelectedTargetName = settings.selectedTargetName();
        trackingSpotlightRange = settings.trackingRangeBlocks();
        trackingSpotlightRotationSpeed = settings.rotationSpeedPercent();
        trackingSpotlightColor = settings.colorRgb();
        trackingSpotlightBrightness = settings.brightnessPercent();
        trackingSpotlightBeamSize = settings.beamSizePercent();
        trackingSpotlightBeamRange = settings.beamRangeBlocks();
        trackingSpotlightPan = settings.homePanDegrees();
        trackingSpotlightTilt = settings.homeTiltDegrees();
        trackingSpotlightEditorDirty = false;
        updateTrackingSpotlightEditorMessages();
    }

    private void sendTrackingSpotlightControl() {
        if (!isTrackingSpotlightTabVisible()) {
            return;
        }
        SpeakerTrackingSpotlightListPacket.SpotlightSnapshot selected = getSelectedTrackingSpotlight();
        if (selected == null) {
            return;
        }
        TrackingSpotlightSettings settings = new TrackingSpotlightSettings(
                trackingSpotlightActive,
                trackingSpotlightSync,
                trackingSpotlightMode,
                trackingSpotlightSelectedTargetUuid,
                trackingSpotlightSelectedTargetName,
                trackingSpotlightRange,
                trackingSpotlightRotationSpeed,
                trackingSpotlightColor,
                trackingSpotlightBrightness,
                trackingSpotlightBeamSize,
                trackingSpotlightBeamRange,
                trackingSpotlightPan,
                trackingSpotlightTilt
        );
        StageBoxNetwork.sendToServer(new SpeakerTrackingSpotlightControlPacket(
                f_97732_.getBlockPos(),
                selected.pos(),
                settings
        ));
        trackingSpotlightEditorDirty = false;
    }

    private void toggleTrackingSpotlightPower() {
        if (!isTrackingSpotlightTabVisible() || getSelectedTrackingSpotlight() == null) {
            return;
        }
        // Power is fixed while the spotlight follows the speaker.
        if (trackingSpotlightSync) {
            return;
        }
        trackingSpotlightActive = !trackingSpotlightActive;
        trackingSpotlightEditorDirty = true;
        updateTrackingSpotlightEditorMessages();
    }

    private void toggleTrackingSpotlightSync() {
        if (!isTrackingSpotlightTabVisible() || getSelectedTrackingSpotlight() == null) {
            return;
        }
        trackingSpotlightSync = !trackingSpotlightSync;
        trackingSpotlightEditorDirty = true;
        updateTrackingSpotlightEditorMessages();
    }

    /**
     * Only does anything in SELECTED_PLAYER mode. Steps through the player list, then to no
     * target, then back to the first player. For example, with 3 players: index 2 goes to none,
     * and none goes to index 0.
     */
    private void cycleTrackingSpotlightTarget() {
        if (TrackingSpotlightMode.byId(trackingSpotlightMode) != TrackingSpotlightMode.SELECTED_PLAYER) {
            return;
        }
        int index = -1;
        if (trackingSpotlightSelectedTargetUuid != null) {
            for (int i = 0; i < trackingSpotlightPlayers.size(); i++) {
                if (trackingSpotlightPlayers.get(i).uuid().equals(trackingSpotlightSelectedTargetUuid)) {
                    index = i;
                    break;
                }
            }
        }
        // A null target, or one no longer in the list, leaves index at -1, so the next pick is the
        // first player. An empty player list always clears the target.
        int nextIndex = index + 1;
        if (nextIndex >= trackingSpotlightPlayers.size()) {
            trackingSpotlightSelectedTargetUuid = null;
            trackingSpotlightSelectedTargetName = "";
        } else {
            SpeakerTrackingSpotlightListPacket.PlayerChoice choice = trackingSpotlightPlayers.get(nextIndex);
            trackingSpotlightSelectedTargetUuid = choice.uuid();
            trackingSpotlightSelectedTargetName = choice.name();
        }
        trackingSpotlightEditorDirty = true;
        updateTrackingSpotlightEditorMessages();
    }

    private SpeakerTrackingSpotlightListPacket.SpotlightSnapshot getSelectedTrackingSpotlight() {
        return selectedTrackingSpotlightIndex >= 0 && selectedTrackingSpotlightIndex < trackingSpotlights.size()
                ? trackingSpotlights.get(selectedTrackingSpotlightIndex)
                : null;
    }

    private BlockPos getSelectedTrackingSpotlightPos() {
        SpeakerTrackingSpotlightListPacket.SpotlightSnapshot selected = getSelectedTrackingSpotlight();
        return selected == null ? null : selected.pos();
    }

    private int resolveSelectedTrackingSpotlightIndex(BlockPos previousPos) {
        if (trackingSpotlights.isEmpty()) {
            return -1;
        }
        if (previousPos != null) {
            for (int i = 0; i < trackingSpotlights.size(); i++) {
                if (trackingSpotlights.get(i).pos().equals(previousPos)) {
                    return i;
                }
            }
        }
        return Mth.m_14045_(selectedTrackingSpotlightIndex, 0, trackingSpotlights.size() - 1);
    }
    public void handleSmokeMachineList(BlockPos speakerPos, List<SpeakerSmokeMachineListPacket.SmokeMachineSnapshot> machines) {
        if (!f_97732_.getBlockPos().equals(speakerPos)) {
            return;
        }
        // Same selection, scroll and editor-preserving rules as the pixel light list, keyed by
        // machine position.
        BlockPos previousPos = hubDetailTarget != null && hubDetailTarget.kind() == StageBoxDeviceId.Kind.SMOKE
                ? hubDetailTarget.pos()
                : getSelectedSmokeMachinePos();
        boolean preserveEditor = hubDetailTarget == null && smokeMachineEditorDirty && previousPos != null;
        smokeMachines = List.copyOf(machines);
        selectedSmokeMachineIndex = resolveSelectedSmokeMachineIndex(previousPos);
        if (hubDetailTarget != null
                && hubDetailTarget.kind() == StageBoxDeviceId.Kind.SMOKE
                && !hubDetailTarget.pos().equals(getSelectedSmokeMachinePos())) {
            selectedSmokeMachineIndex = -1;
        }
        smokeMachineScroll = Mth.m_14045_(smokeMachineScroll, 0, Math.max(0, smokeMachines.size() - smokeMachineRows));
        SpeakerSmokeMachineListPacket.SmokeMachineSnapshot selected = getSelectedSmokeMachine();
        if (!preserveEditor || selected == null || !selected.pos().equals(previousPos)) {
            syncSmokeMachineEditorFromSelected();
        }
        if (hubDetailTarget != null
                && selected != null
                && selected.pos().equals(hubDetailTarget.pos())) {
            smokeMachineScroll =
                    Mth.m_14045_(selectedSmokeMachineIndex, 0, Math.max(0, smokeMachines.size() - smokeMachineRows));
            hubDetailTarget = null;
        }
        updateButtonState();
    }

    private void requestSmokeMachineList() {
        StageBoxNetwork.sendToServer(new SpeakerSmokeMachineListRequestPacket(f_97732_.getBlockPos()));
    }

}
