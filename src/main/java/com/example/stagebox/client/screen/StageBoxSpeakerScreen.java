package com.example.stagebox.client.screen;
import com.example.stagebox.device.StageBoxDeviceControl;
import com.example.stagebox.device.StageBoxDeviceId;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.network.SpeakerDjControllerListPacket;
import com.example.stagebox.network.SpeakerLedScreenListPacket;
import com.example.stagebox.network.SpeakerPixelLightListPacket;
import com.example.stagebox.network.SpeakerSmokeMachineListPacket;
import com.example.stagebox.network.SpeakerSparkFountainListPacket;
import com.example.stagebox.network.SpeakerTrackingSpotlightListPacket;
import com.example.stagebox.network.StageBoxDevicePackets;
import com.example.stagebox.pixel.PixelLightMode;
import com.example.stagebox.smoke.SmokeMachineMode;
import com.example.stagebox.spark.SparkFountainColor;
import com.example.stagebox.spark.SparkFountainMode;
import com.example.stagebox.speaker.StageBoxMusicLibrary;
import com.example.stagebox.speaker.StageBoxPlaybackState;
import com.example.stagebox.spotlight.TrackingSpotlightMode;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Inventory;

/**
 * Container screen for StageBoxSpeakerMenu with three tabs (ScreenTab) and, on the devices tab,
 * one editor per DeviceType. Most positions are worked out from GUI_WIDTH and GUI_HEIGHT, so
 * changing either moves the whole layout.
 */
public class StageBoxSpeakerScreen extends AbstractContainerScreen<StageBoxSpeakerMenu> {
	private static final int GUI_WIDTH = 420;
	private static final int GUI_HEIGHT = 252;
	private static final int HEADER_HEIGHT = 28;
	private static final int CONTENT_TOP = 32;
	private static final int NAVIGATION_HEIGHT = 26;
	private static final int SIDEBAR_WIDTH = 112;
	/**
	 * With a 112-wide sidebar this is 124, which leaves DEVICE_CONTENT_WIDTH = 420 - 124 - 8 =
	 * 288.
	 */
	private static final int DEVICE_CONTENT_LEFT = SIDEBAR_WIDTH + 12;
	private static final int DEVICE_CONTENT_WIDTH = GUI_WIDTH - DEVICE_CONTENT_LEFT - 8;
	private static final int ROW_HEIGHT = 18;
	private static final int ROW_GAP = 2;
	/**
	 * A row step of 20 gives rows at y, y + 20, y + 40, and so on. hubControlRows() also
	 * hard-codes 20, so both must change together.
	 */
	private static final int ROW_STEP = ROW_HEIGHT + ROW_GAP;
	/**
	 * Works out to x = 260 and y = 53. Hub list rows and listNavY() count down from this top.
	 */
	private static final int HUB_CONTROL_X = DEVICE_CONTENT_LEFT + 136;
	private static final int HUB_CONTROL_TOP = CONTENT_TOP + 21;
	private static final int GROUP_ACTION_HEIGHT = 81;
	private static final int TAB_GAP = 12;
	private static final int TAB_HEIGHT = 20;
	private static final ResourceLocation GUIDE_POINT_DOWN = new ResourceLocation("stagebox",
			"textures/gui/guide_point_down.png");
	private static final ResourceLocation GUIDE_CANCEL = new ResourceLocation("stagebox",
			"textures/gui/guide_cancel.png");
	private static final int PLAYLIST_LIST_TOP = CONTENT_TOP + 22;
	private static final int SONG_LIST_TOP = CONTENT_TOP + 36;
	private static final int DEVICE_LIST_TOP = CONTENT_TOP + 26;
	/**
	 * Unlike contentBottom(), these bottoms are fixed numbers and do not follow f_97727_ when the
	 * panel grows.
	 */
	private static final int DEVICE_LIST_BOTTOM = 206;
	private static final int LED_LIST_TOP = CONTENT_TOP + 30;
	private static final int LED_LIST_BOTTOM = 192;
	/**
	 * These panel colours carry their alpha in the top byte (0xEE, 0xF0, 0xFF). The palette arrays
	 * below hold plain 0xRRGGBB values instead.
	 */
	private static final int COLOR_PANEL = 0xEE111722;
	private static final int COLOR_PANEL_DARK = 0xF006090D;
	private static final int COLOR_PANEL_SOFT = 0xEE18202D;
	private static final int COLOR_NEON_CYAN = 0xFF32F6FF;
	private static final int COLOR_NEON_PINK = 0xFFFF4FA3;
	private static final int COLOR_NEON_GREEN = 0xFF62FF9A;
	private static final int COLOR_NEON_ORANGE = 0xFFFFA64D;
	private static final int COLOR_TEXT_MUTED = 0xFF9DADBF;

	/**
	 * The last two entries, 0x1000000 and 0x1000001, are above 0xFFFFFF, so they are not 24-bit
	 * colours. Code reading this array must not treat every entry as RGB. LED_TEXT_COLORS has one
	 * such entry, and TRACKING_SPOTLIGHT_COLORS has none.
	 */
	private static final int[] STAGE_LIGHT_COLORS = {
		0xFFFFFF, 0xFF4141, 0xFF9A32, 0xFFD966, 0x62FF9A, 0x32F6FF, 0x42D9FF, 0xB077FF, 0xFF4FA3, 0x1000000, 0x1000001
	};
	private static final int[] LED_TEXT_COLORS = {
		0xFFFFFF, 0xFF4141, 0xFFD966, 0x62FF9A, 0x42D9FF, 0xB077FF, 0x32F6FF, 0x1000000
	};
	private static final int[] TRACKING_SPOTLIGHT_COLORS = {
		0xFFFFFF, 0xFF4141, 0xFF9A32, 0xFFD966, 0x62FF9A, 0x32F6FF, 0x42D9FF, 0xB077FF, 0xFF4FA3
	};
	private static final int[] HUB_STAGE_COLORS = {
		0xFFFFFF, 0xFF4141, 0xFF9A32, 0xFFD966, 0x62FF9A, 0x32F6FF, 0x42D9FF, 0xB077FF, 0xFF4FA3, 0x1000000, 0x1000001
	};
	/**
	 * Cached because values() returns a new array on every call. Its order is the Command
	 * declaration order.
	 */
	private static final StageBoxDeviceControl.Command[] HUB_COMMANDS = StageBoxDeviceControl.Command.values();

	private final List<Button> playlistButtons = new ArrayList<>();
	private final List<Button> songButtons = new ArrayList<>();
	private final List<Button> ledScreenButtons = new ArrayList<>();
	private final List<Button> pixelGroupButtons = new ArrayList<>();
	private final List<Button> trackingSpotlightButtons = new ArrayList<>();
	private final List<Button> smokeMachineButtons = new ArrayList<>();
	private final List<Button> sparkFountainButtons = new ArrayList<>();
	private final List<Button> djControllerButtons = new ArrayList<>();
	private final List<Button> deviceTypeButtons = new ArrayList<>();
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
	private final List<Button> hubTypeButtons = new ArrayList<>();
	private final List<Button> hubDeviceButtons = new ArrayList<>();
	private final List<Button> hubGroupButtons = new ArrayList<>();
	private final List<Button> hubAvailableButtons = new ArrayList<>();
	private final List<Button> hubMemberButtons = new ArrayList<>();
	private final List<Button> hubQuickAvailableButtons = new ArrayList<>();
	private final List<Button> hubQuickSelectedButtons = new ArrayList<>();
	private final List<Button> hubQuickSettingButtons = new ArrayList<>();
	/**
	 * Insertion-ordered and free of duplicates, so selecting a device twice keeps its first
	 * position.
	 */
	private final Set<StageBoxDeviceId> quickSelected = new LinkedHashSet<>();
	/**
	 * EnumMap iterates in Command declaration order, whatever order the entries were put in.
	 */
	private final EnumMap<StageBoxDeviceControl.Command, Integer> quickDirty = new EnumMap<>(StageBoxDeviceControl.Command.class);
	/**
	 * These start as immutable empty collections. Updates must assign new collections, because
	 * adding to these would throw.
	 */
	private List<StageBoxDevicePackets.Device> managerDevices = List.of();
	private List<StageBoxDevicePackets.Group> managerGroups = List.of();
	private Map<StageBoxDeviceId, StageBoxDevicePackets.Device> managerDeviceIndex = Map.of();
	private Map<StageBoxDeviceId, Integer> managerOrdinals = Map.of();
	private StageBoxDeviceId managerSelectedDevice;
	private UUID managerSelectedGroup;
	private StageBoxDeviceId.Kind hubKind = StageBoxDeviceId.Kind.LASER;
	private int hubDeviceScroll;
	private int hubGroupScroll;
	private int hubAvailableScroll;
	private int hubMemberScroll;
	private int hubQuickAvailableScroll;
	private int hubQuickSelectedScroll;
	private int hubQuickSettingScroll;
	private int hubControlScroll;
	private int hubControlTotal;
	private boolean hubQuick;
	private boolean hubDetail;
	private boolean hubRenameDevice;
	private boolean musicMarkerOnSong;
	private boolean deviceMarkerOnType;
	private int hubGroupNameMode;
	private StageBoxDeviceId hubDetailTarget;
	private int managerRevision = -1;
	private boolean managerTruncated;
	private int hubListRefreshTicks = 40;
	private EditBox managerNameBox;
	private EditBox managerGroupNameBox;
	private Button hubDevicePrevButton;
	private Button hubDeviceNextButton;
	private Button hubQuickButton;
	private Button hubPowerButton;
	private Button hubSyncButton;
	private Button hubColorButton;
	private Button hubEffectButton;
	private Button hubSpreadButton;
	private HubDeviceSlider hubSpeedSlider;
	private HubDeviceSlider hubBrightnessSlider;
	private HubDeviceSlider hubBeamSizeSlider;
	private HubDeviceSlider hubBeamRangeSlider;
	private Button hubRenameButton;
	private Button hubNameSaveButton;
	private Button hubNameCancelButton;
	private Button hubGroupPrevButton;
	private Button hubGroupNextButton;
	private Button hubCreateButton;
	private Button hubGroupRenameButton;
	private Button hubDeleteButton;
	private Button hubGroupQuickButton;
	private Button hubGroupNameSaveButton;
	private Button hubGroupNameCancelButton;
	private Button hubAvailablePrevButton;
	private Button hubAvailableNextButton;
	private Button hubMemberPrevButton;
	private Button hubMemberNextButton;
	private Button hubGroupPowerOnButton;
	private Button hubGroupPowerOffButton;
	private Button hubGroupSyncOnButton;
	private Button hubGroupSyncOffButton;
	private Button hubQuickAvailablePrevButton;
	private Button hubQuickAvailableNextButton;
	private Button hubQuickSelectedPrevButton;
	private Button hubQuickSelectedNextButton;
	private Button hubQuickSettingPrevButton;
	private Button hubQuickSettingNextButton;
	private Button hubQuickApplyButton;
	private Button hubQuickBackButton;
	private Button hubDetailBackButton;
	private final RandomSource random = RandomSource.m_216327_();
	private StageBoxMusicLibrary.MusicLibrarySnapshot musicLibrary = StageBoxMusicLibrary.MusicLibrarySnapshot.empty();
	private List<StageBoxMusicLibrary.MusicPlaylist> visiblePlaylists = List.of();
	private List<StageBoxMusicLibrary.MusicSong> visibleSongs = List.of();
	private EditBox searchBox;
	private Button playButton;
	private Button pauseResumeButton;
	private Button stopButton;
	private Button nextButton;
	private Button previousButton;
	private Button sortAzButton;
	private Button shuffleButton;
	private Button musicTabButton;
	private Button devicesTabButton;
	private Button managerTabButton;
	private Button devicePrevButton;
	private Button deviceNextButton;
	private Button ledRefreshButton;
	private Button ledPrevPageButton;
	private Button ledNextPageButton;
	private Button ledPowerButton;
	private Button ledColorButton;
	private Button ledModeButton;
	private Button ledSyncButton;
	private Button ledApplyButton;
	private Button pixelRefreshButton;
	private Button pixelPrevPageButton;
	private Button pixelNextPageButton;
	private Button pixelPowerButton;
	private Button pixelApplyButton;
	private Button pixelSyncButton;
	private Button pixelModeButton;
	private Button pixelMainColorButton;
	private Button pixelSecondaryColorButton;
	private Button pixelDirectionButton;
	private Button trackingSpotlightRefreshButton;
	private Button trackingSpotlightPrevButton;
	private Button trackingSpotlightNextButton;
	private Button trackingSpotlightPowerButton;
	private Button trackingSpotlightApplyButton;
	private Button trackingSpotlightSyncButton;
	private Button trackingSpotlightModeButton;
	private Button trackingSpotlightTargetButton;
	private Button trackingSpotlightColorButton;
	private Button smokeMachineRefreshButton;
	private Button smokeMachinePrevButton;
	private Button smokeMachineNextButton;
	private Button smokeMachinePowerButton;
	private Button smokeMachineApplyButton;
	private Button smokeMachineSyncButton;
	private Button smokeMachineModeButton;
	private Button sparkFountainRefreshButton;
	private Button sparkFountainPrevButton;
	private Button sparkFountainNextButton;
	private Button sparkFountainPowerButton;
	private Button sparkFountainApplyButton;
	private Button sparkFountainSyncButton;
	private Button sparkFountainModeButton;
	private Button sparkFountainColorButton;
	private Button djControllerRefreshButton;
	private Button djControllerPrevButton;
	private Button djControllerNextButton;
	private Button laserPowerButton;
	private Button laserSyncButton;
	private Button laserColorButton;
	private Button laserEffectButton;
	private Button discoPowerButton;
	private Button discoSyncButton;
	private Button discoColorButton;
	private Button discoEffectButton;
	private Button discoSpreadButton;
	private VolumeSlider volumeSlider;
	private ProgressSlider progressSlider;
	private StageLightSpeedSlider laserSpeedSlider;
	private StageLightBrightnessSlider laserBrightnessSlider;
	private StageLightBeamSizeSlider laserBeamSizeSlider;
	private StageLightBeamRangeSlider laserBeamRangeSlider;
	private StageLightSpeedSlider discoSpeedSlider;
	private StageLightBrightnessSlider discoBrightnessSlider;
	private StageLightBeamSizeSlider discoBeamSizeSlider;
	private StageLightBeamRangeSlider discoBeamRangeSlider;
	private EditBox ledTextBox;
	private LedScreenSlider ledSpeedSlider;
	private LedScreenSlider ledBrightnessSlider;
	private LedScreenSlider ledTextScaleSlider;
	private PixelLightSlider pixelSpeedSlider;
	private PixelLightSlider pixelBrightnessSlider;
	private PixelLightSlider pixelTailSlider;
	private TrackingSpotlightSlider trackingSpotlightRangeSlider;
	private TrackingSpotlightSlider trackingSpotlightRotationSlider;
	private TrackingSpotlightSlider trackingSpotlightBrightnessSlider;
	private TrackingSpotlightSlider trackingSpotlightBeamSizeSlider;
	private TrackingSpotlightSlider trackingSpotlightBeamRangeSlider;
	private TrackingSpotlightSlider trackingSpotlightPanSlider;
	private TrackingSpotlightSlider trackingSpotlightTiltSlider;
	private SmokeMachineSlider smokeMachineDensitySlider;
	private SmokeMachineSlider smokeMachineOutputSpeedSlider;
	private SmokeMachineSlider smokeMachineSpreadSlider;
	private SmokeMachineSlider smokeMachineRiseSlider;
	private SmokeMachineSlider smokeMachineLifetimeSlider;
	private SmokeMachineSlider smokeMachineFrequencySlider;
	private SparkFountainSlider sparkFountainHeightSlider;
	private SparkFountainSlider sparkFountainWidthSlider;
	private SparkFountainSlider sparkFountainIntensitySlider;
	private SparkFountainSlider sparkFountainDensitySlider;
	private SparkFountainSlider sparkFountainDurationSlider;
	private SparkFountainSlider sparkFountainFrequencySlider;
	private SparkFountainSlider sparkFountainSparkleSlider;
	private String browsePlaylistName = "";
	private String selectedPlaylistName = "";
	private String selectedSongPath = "";
	private String playingPlaylistName = "";
	private String playingSongPath = "";
	private List<SpeakerLedScreenListPacket.LedScreenSnapshot> ledScreens = List.of();
	private List<SpeakerPixelLightListPacket.PixelLightSnapshot> pixelLightGroups = List.of();
	private List<SpeakerTrackingSpotlightListPacket.SpotlightSnapshot> trackingSpotlights = List.of();
	private List<SpeakerSmokeMachineListPacket.SmokeMachineSnapshot> smokeMachines = List.of();
	private List<SpeakerSparkFountainListPacket.SparkFountainSnapshot> sparkFountains = List.of();
	private List<SpeakerDjControllerListPacket.DjControllerSnapshot> djControllers = List.of();
	private List<SpeakerTrackingSpotlightListPacket.PlayerChoice> trackingSpotlightPlayers = List.of();
	private int playlistScroll;
	private int songScroll;
	private int deviceTypeScroll;
	private int ledScreenScroll;
	private int pixelGroupScroll;
	private int trackingSpotlightScroll;
	private int smokeMachineScroll;
	private int sparkFountainScroll;
	private int djControllerScroll;
	private int playlistRows;
	private int songRows;
	private int deviceTypeRows;
	private int ledScreenRows;
	private int pixelGroupRows;
	private int trackingSpotlightRows;
	private int smokeMachineRows;
	private int sparkFountainRows;
	private int djControllerRows;
	/**
	 * -1 is never a valid list index, so nothing is selected until a list entry is chosen.
	 */
	private int selectedLedScreenIndex = -1;
	private int selectedPixelGroupIndex = -1;
	private int selectedTrackingSpotlightIndex = -1;
	private int selectedSmokeMachineIndex = -1;
	private int selectedSparkFountainIndex = -1;
	private int selectedDjControllerIndex = -1;
	private int ledColorRgb = 0xFFFFFF;
	private int ledMode = 2;
	private int ledSpeedPercent = 45;
	private int ledBrightnessPercent = 100;
	private int ledTextScalePercent = 100;
	private boolean ledScreenOn = true;
	private boolean ledSyncWithSpeaker;
	private boolean pixelActive;
	private boolean pixelSyncWithSpeaker;
	/**
	 * Modes and colours below are stored as enum ordinals. Reordering the constants of
	 * PixelLightMode, TrackingSpotlightMode, SmokeMachineMode, SparkFountainMode or
	 * SparkFountainColor changes what a stored number means.
	 */
	private int pixelMode = PixelLightMode.SOLID.ordinal();
	private int pixelMainColorRgb = 0x32F6FF;
	private int pixelSecondaryColorRgb = 0xFF4FA3;
	private int pixelSpeedPercent = 50;
	private int pixelBrightnessPercent = 100;
	private boolean pixelReverse;
	private int pixelTailLength = 6;
	private int pixelListRefreshTicks;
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
	private int trackingSpotlightPan;
	private int trackingSpotlightTilt = 45;
	private int trackingSpotlightListRefreshTicks;
	private boolean trackingSpotlightEditorDirty;
	private boolean smokeMachineActive;
	private boolean smokeMachineSync;
	private int smokeMachineMode = SmokeMachineMode.CONTINUOUS.ordinal();
	private int smokeMachineDensity = 100;
	private int smokeMachineOutputSpeed = 100;
	private int smokeMachineSpread = 75;
	private int smokeMachineRise = 60;
	private int smokeMachineLifetime = 120;
	private int smokeMachineFrequency = 100;
	private int smokeMachineListRefreshTicks;
	private boolean smokeMachineEditorDirty;
	private boolean sparkFountainActive;
	private boolean sparkFountainSync;
	private int sparkFountainMode = SparkFountainMode.FOUNTAIN.ordinal();
	private int sparkFountainHeight = 7;
	private int sparkFountainWidth = 100;
	private int sparkFountainIntensity = 100;
	private int sparkFountainDensity = 100;
	private int sparkFountainDuration = 30;
	private int sparkFountainFrequency = 100;
	private int sparkFountainSparkle = 100;
	private int sparkFountainColor = SparkFountainColor.GOLD.ordinal();
	private int sparkFountainListRefreshTicks;
	private int djControllerListRefreshTicks;
	private boolean sparkFountainEditorDirty;
	private int volumePercent = 100;
	private int displayPlaybackTicks;
	private int durationTicks;
	private int lastSyncedPlaybackTicks = -1;
	private int lastSyncedPlaybackRevision = Integer.MIN_VALUE;
	private StageBoxPlaybackState playbackState = StageBoxPlaybackState.STOPPED;
	private boolean autoPaused;
	private boolean shuffleSongs;
	private ScreenTab selectedTab = ScreenTab.MUSIC;
	private DeviceType selectedDeviceType = DeviceType.STAGE_LIGHTS;
	private Button closeButton;
	private boolean draggingHubScrollbar;
	private int hubScrollbarGrabY;

	/**
	 * Fixes the default size at 420 x 252. Every helper below that subtracts GUI_WIDTH or
	 * GUI_HEIGHT measures growth from these values.
	 */
	public StageBoxSpeakerScreen(final StageBoxSpeakerMenu menu, final Inventory inventory, final Component title) {
		super(menu, inventory, title);
		this.f_97726_ = GUI_WIDTH;
		this.f_97727_ = GUI_HEIGHT;
		this.f_97731_ = 1000;
	}

	/**
	 * With f_97727_ = 252 this is 216. groupActionTop() hangs a fixed-height block from it.
	 */
	private int contentBottom() {
		return this.f_97727_ - 36;
	}

	/**
	 * At the default size this is 220, four pixels below contentBottom().
	 */
	private int navigationTop() {
		return this.f_97727_ - 32;
	}

	/**
	 * At the default size this is 179, which caps how many hub control rows fit above it.
	 */
	private int hubRenameY() {
		return this.f_97727_ - 73;
	}

	/**
	 * At the default size this is 202, between the rename row and the navigation row.
	 */
	private int hubStatusY() {
		return this.f_97727_ - 50;
	}

	/**
	 * At the default size this is (179 - 53 - 4) / 20 = 6, with the remainder dropped. The floor
	 * of 6 keeps six rows even when a shorter panel would fit fewer, so rows may then reach past
	 * hubRenameY().
	 */
	private int hubControlRows() {
		final int topMargin = 4;
		final int rowStep = 20;
		return Math.max(6, (hubRenameY() - HUB_CONTROL_TOP - topMargin) / rowStep);
	}

	/** Extra visible list rows granted when the speaker panel grows taller. */
	private int extraRows() {
		// Java division truncates toward zero, so 12 extra pixels give 0 rows. A shorter panel can
		// give a negative count: 230 gives -22 / 20 = -1.
		return (this.f_97727_ - GUI_HEIGHT) / 20;
	}

	/**
	 * Six rows at the default size. The count drops to five if extraRows() is negative.
	 */
	private int hubDeviceRows() {
		return 6 + extraRows();
	}

	/** Half of the width the panel has beyond its default width. */
	private int musicMiddleExtra() {
		// For width 425 this is 2, because the odd pixel is dropped here.
		return (this.f_97726_ - GUI_WIDTH) / 2;
	}

	/**
	 * Shifts right by half the extra width. musicControlWidth() takes the rest, so the right edge
	 * stays at f_97726_ - 14.
	 */
	private int musicControlX() {
		return 314 + musicMiddleExtra();
	}

	/**
	 * Gets the extra width not used by the shift. For width 425 the width is 92 + 5 - 2 = 95 at x
	 * = 316, ending at 411 = 425 - 14.
	 */
	private int musicControlWidth() {
		return 92 + (this.f_97726_ - GUI_WIDTH) - musicMiddleExtra();
	}

	/** Vertical offset of the music controls: half of the height the panel has beyond its default height. */
	private int musicControlYOffset() {
		return (this.f_97727_ - GUI_HEIGHT) / 2;
	}

	/** Y of the navigation row below a list of {@code rows} rows. */
	private static int listNavY(final int rows) {
		// Two pixels below the last row. For six rows this is 53 + 6 * 20 + 2 = 175.
		return HUB_CONTROL_TOP + rows * ROW_STEP + 2;
	}

	/** Clamps the rows actually used by a list to what it holds, at least one. */
	private static int occupiedRows(final int count, final int capacity) {
		// Never returns 0, so an empty list still keeps one row of space. A count of 10 with
		// capacity 6 gives 6, and a count of 0 gives 1.
		return Math.max(1, Math.min(count, capacity));
	}

	/** Rows the manager's group list can show above its action block. */
	private int groupRows() {
		// At the default size the list spans from 53 to groupActionTop() - 2 = 133, leaving a
		// 2-pixel gap above the action block.
		return calculateVisibleRows(HUB_CONTROL_TOP, groupActionTop() - 2);
	}

	private int availableRows() {
		return 6 + extraRows();
	}

	/** Rows the manager's group-membership list can show above its action row. */
	private int memberRows() {
		return calculateVisibleRows(HUB_CONTROL_TOP, memberActionTop() - 2);
	}

	/** Top of the group action block, a fixed height above the content bottom. */
	private int groupActionTop() {
		// 216 - 81 = 135 at the default size. The block keeps its height while the list above it
		// grows with the panel.
		return contentBottom() - GROUP_ACTION_HEIGHT;
	}

	private enum ScreenTab {
		MUSIC,
		DEVICES,
		MANAGER
	}

	/**
	 * Each constant pairs an id with the translation key of its label. The id and the key are kept
	 * as given, not derived from each other.
	 */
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

		DeviceType(final String id, final String translationKey) {
			this.id = id;
			this.translationKey = translationKey;
		}

		public String getId() {
			return this.id;
		}
	}

}
