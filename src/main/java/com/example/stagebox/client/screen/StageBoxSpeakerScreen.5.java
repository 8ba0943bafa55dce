package com.example.stagebox.client.screen;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.speaker.StageBoxMusicLibrary;
import com.example.stagebox.speaker.StageBoxPlaybackState;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Container screen for the speaker menu with three tabs; widgets are kept in per-page lists so a
 * whole page can be switched on or off at once.
 */
public class StageBoxSpeakerScreen extends AbstractContainerScreen<StageBoxSpeakerMenu> {
    private enum ScreenTab {
        MUSIC,
        DEVICES,
        MANAGER
    }

    private final List<Button> playlistButtons = new ArrayList<>();
    private final List<Button> songButtons = new ArrayList<>();
    private final List<AbstractWidget> musicWidgets = new ArrayList<>();
    private final List<AbstractWidget> deviceSidebarWidgets = new ArrayList<>();
    private final List<AbstractWidget> lightWidgets = new ArrayList<>();
    private final List<AbstractWidget> ledWidgets = new ArrayList<>();
    private final List<AbstractWidget> pixelWidgets = new ArrayList<>();
    private final List<AbstractWidget> trackingSpotlightWidgets = new ArrayList<>();
    private final List<AbstractWidget> smokeMachineWidgets = new ArrayList<>();
    private final List<AbstractWidget> sparkFountainWidgets = new ArrayList<>();
    private final List<AbstractWidget> djControllerWidgets = new ArrayList<>();
    private final List<AbstractWidget> managerWidgets = new ArrayList<>();
    private boolean hubQuick;
    private boolean hubDetail;
    private boolean hubRenameDevice;
    private int hubGroupNameMode;
    private int hubListRefreshTicks = 40;
    private StageBoxMusicLibrary.MusicLibrarySnapshot musicLibrary = StageBoxMusicLibrary.MusicLibrarySnapshot.empty();
    private List<StageBoxMusicLibrary.MusicPlaylist> visiblePlaylists = List.of();
    private List<StageBoxMusicLibrary.MusicSong> visibleSongs = List.of();
    private Button playButton;
    private Button pauseResumeButton;
    private Button stopButton;
    private Button nextButton;
    private Button previousButton;
    private Button sortAzButton;
    private Button shuffleButton;
    private VolumeSlider volumeSlider;
    private ProgressSlider progressSlider;
    private String browsePlaylistName = "";
    private String selectedSongPath = "";
    private String playingSongPath = "";
    private int playlistScroll;
    private int songScroll;
    private int playlistRows;
    private int songRows;
    private StageBoxPlaybackState playbackState = StageBoxPlaybackState.STOPPED;
    private ScreenTab selectedTab = ScreenTab.MUSIC;

    /**
     * An empty filter matches every playlist; otherwise a playlist matches if its name or any of
     * its songs matches.
     */
    private static boolean matchesSearch(StageBoxMusicLibrary.MusicPlaylist playlist, String filter) {
        if (filter.isEmpty() || containsSearchText(playlist.name(), filter)) {
            return true;
        }
        for (StageBoxMusicLibrary.MusicSong song : playlist.songs()) {
            if (matchesSearch(song, filter)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesSearch(StageBoxMusicLibrary.MusicSong song, String filter) {
        return filter.isEmpty()
                || containsSearchText(song.displayName(), filter)
                || containsSearchText(song.playlistName(), filter)
                || containsSearchText(song.relativePath(), filter);
    }

    /**
     * Only the text is lowercased with Locale.ROOT, so the filter must already be lowercase to
     * match. Null text never matches.
     */
    private static boolean containsSearchText(String text, String filter) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(filter);
    }

    private void updateButtonState() {
        updateTabVisibility();
        boolean showMusicTab = selectedTab == ScreenTab.MUSIC;
        // The upper bound is size minus rows, floored at 0: 15 playlists with 6 rows allows scroll
        // 0 to 9, and 4 playlists with 6 rows allows only 0.
        playlistScroll = Mth.m_14045_(playlistScroll, 0, Math.max(0, visiblePlaylists.size() - playlistRows));
        songScroll = Mth.m_14045_(songScroll, 0, Math.max(0, visibleSongs.size() - songRows));
        // The buttons are a fixed pool of rows: row i shows item scroll + i. Rows past the list
        // end, or any row while off the music tab, get both flags false and an empty label.
        for (int i = 0; i < playlistButtons.size(); i++) {
            int index = playlistScroll + i;
            Button button = playlistButtons.get(i);
            if (showMusicTab && index < visiblePlaylists.size()) {
                StageBoxMusicLibrary.MusicPlaylist playlist = visiblePlaylists.get(index);
                boolean highlighted = playlist.name().equalsIgnoreCase(browsePlaylistName);
                button.f_93624_ = true;
                // The highlighted row cannot be clicked again. Other rows get two spaces so their
                // labels line up with the "> " marker.
                button.f_93623_ = !highlighted;
                setButtonSelected(button, highlighted);
                button.m_93666_(Component.m_237113_((highlighted ? "> " : "  ") + trimText(playlist.name(), 12)));
            } else {
                button.f_93624_ = false;
                button.f_93623_ = false;
                setButtonSelected(button, false);
                button.m_93666_(Component.m_237119_());
            }
        }
        for (int i = 0; i < songButtons.size(); i++) {
            int index = songScroll + i;
            Button button = songButtons.get(i);
            if (showMusicTab && index < visibleSongs.size()) {
                StageBoxMusicLibrary.MusicSong song = visibleSongs.get(index);
                // Songs are identified by relative path, compared ignoring case.
                boolean highlighted = song.relativePath().equalsIgnoreCase(selectedSongPath);
                button.f_93624_ = true;
                button.f_93623_ = !highlighted;
                setButtonSelected(button, highlighted);
                button.m_93666_(Component.m_237113_((highlighted ? "> " : "  ") + trimText(song.displayName(), 20)));
            } else {
                button.f_93624_ = false;
                button.f_93623_ = false;
                setButtonSelected(button, false);
                button.m_93666_(Component.m_237119_());
            }
        }
        boolean hasSongs = musicLibrary.hasSongs();
        boolean hasVisibleSongs = !visibleSongs.isEmpty();
        boolean hasSelectedSong = !selectedSongPath.isBlank();
        boolean connected = ((StageBoxSpeakerMenu) f_97732_).hasConnectedSpeaker();
        if (playButton != null) {
            playButton.m_93666_(Component.m_237115_("gui.stagebox.play"));
            // Play needs no selection as long as at least one song is visible.
            playButton.f_93623_ = showMusicTab && connected && hasSongs && (hasSelectedSong || hasVisibleSongs);
        }
        if (pauseResumeButton != null) {
            pauseResumeButton.m_93666_(Component.m_237115_(playbackState.isPaused() ? "gui.stagebox.resume" : "gui.stagebox.pause"));
            pauseResumeButton.f_93623_ = showMusicTab && connected && (playbackState.isPlaying() || playbackState.isPaused());
        }
        if (stopButton != null) {
            stopButton.f_93623_ = showMusicTab && connected && !playbackState.isStopped();
        }
        if (nextButton != null) {
            nextButton.f_93623_ = showMusicTab && connected && hasVisibleSongs;
        }
        if (previousButton != null) {
            previousButton.f_93623_ = showMusicTab && connected && hasVisibleSongs;
        }
        if (sortAzButton != null) {
            // Sorting is the only control here that does not need a connected speaker.
            sortAzButton.f_93623_ = showMusicTab && hasSongs;
        }
        if (shuffleButton != null) {
            shuffleButton.f_93623_ = showMusicTab && connected && hasSongs;
        }
        if (volumeSlider != null) {
            volumeSlider.f_93623_ = showMusicTab && connected;
        }
        if (progressSlider != null) {
            progressSlider.f_93623_ = showMusicTab && connected && !playbackState.isStopped() && !playingSongPath.isBlank();
        }
        updateDeviceTypeButtonState();
        updateLightButtonState();
        updateLedScreenButtonState();
        updatePixelLightButtonState();
        updateTrackingSpotlightButtonState();
        updateSmokeMachineButtonState();
        updateSparkFountainButtonState();
        updateDjControllerButtonState();
        updateHubButtons();

        // This runs after every per-device update so none of them can leave a widget active while
        // no speaker is connected.
        if (!((StageBoxSpeakerMenu) f_97732_).hasConnectedSpeaker()) {
            setWidgetGroupsActive(false, musicWidgets, deviceSidebarWidgets, lightWidgets, ledWidgets,
                    pixelWidgets, trackingSpotlightWidgets, smokeMachineWidgets, sparkFountainWidgets,
                    djControllerWidgets);
            setWidgetGroupsActive(false, managerWidgets);
        }
    }

    /**
     * Only widgets whose f_93624_ is true are changed; the others keep their current f_93623_.
     */
    @SafeVarargs
    private static void setWidgetGroupsActive(boolean active, List<AbstractWidget>... groups) {
        for (List<AbstractWidget> group : groups) {
            for (AbstractWidget widget : group) {
                if (widget.f_93624_) {
                    widget.f_93623_ = active;
                }
            }
        }
    }

    /**
     * Selecting the tab that is already shown does nothing, so focus is not cleared and no list is
     * requested.
     */
    private void selectTab(ScreenTab tab) {
        if (selectedTab == tab) {
            return;
        }
        clearPageFocus();
        selectedTab = tab;
        // switching tabs resets all hub sub-screen state
        hubQuick = false;
        hubDetail = false;
        hubRenameDevice = false;
        hubGroupNameMode = 0;
        // Restores the same starting value the field is declared with.
        hubListRefreshTicks = 40;
        // Only these two tabs use the manager list.
        if (tab == ScreenTab.MANAGER || tab == ScreenTab.DEVICES) {
            requestManagerList();
        }
        // Widgets are rebuilt first so that the state update applies to the new page's widgets.
        rebuildPageWidgets();
        updateButtonState();
    }
}
