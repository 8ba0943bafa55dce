package com.example.stagebox.client.screen;
import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.block.entity.StageLedScreenBlockEntity;
import com.example.stagebox.block.entity.StageLightBlockEntity;
import com.example.stagebox.client.sound.StageBoxOggAudioCache;
import com.example.stagebox.device.StageBoxDeviceControl;
import com.example.stagebox.device.StageBoxDeviceData;
import com.example.stagebox.device.StageBoxDeviceId;
import com.example.stagebox.light.StageLightType;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.network.SpeakerActionPacket;
import com.example.stagebox.network.SpeakerDjControllerListPacket;
import com.example.stagebox.network.SpeakerDjControllerListRequestPacket;
import com.example.stagebox.network.SpeakerLedScreenControlPacket;
import com.example.stagebox.network.SpeakerLedScreenListPacket;
import com.example.stagebox.network.SpeakerLedScreenListRequestPacket;
import com.example.stagebox.network.SpeakerPixelLightControlPacket;
import com.example.stagebox.network.SpeakerPixelLightListPacket;
import com.example.stagebox.network.SpeakerPixelLightListRequestPacket;
import com.example.stagebox.network.SpeakerSmokeMachineControlPacket;
import com.example.stagebox.network.SpeakerSmokeMachineListPacket;
import com.example.stagebox.network.SpeakerSmokeMachineListRequestPacket;
import com.example.stagebox.network.SpeakerSparkFountainControlPacket;
import com.example.stagebox.network.SpeakerSparkFountainListPacket;
import com.example.stagebox.network.SpeakerSparkFountainListRequestPacket;
import com.example.stagebox.network.SpeakerTrackingSpotlightControlPacket;
import com.example.stagebox.network.SpeakerTrackingSpotlightListPacket;
import com.example.stagebox.network.SpeakerTrackingSpotlightListRequestPacket;
import com.example.stagebox.network.StageBoxDevicePackets;
import com.example.stagebox.network.StageBoxNetwork;
import com.example.stagebox.network.StageLightControlPacket;
import com.example.stagebox.pixel.PixelLightColor;
import com.example.stagebox.pixel.PixelLightMode;
import com.example.stagebox.pixel.PixelLightSettings;
import com.example.stagebox.smoke.SmokeMachineMode;
import com.example.stagebox.smoke.SmokeMachineSettings;
import com.example.stagebox.spark.SparkFountainColor;
import com.example.stagebox.spark.SparkFountainMode;
import com.example.stagebox.spark.SparkFountainSettings;
import com.example.stagebox.speaker.StageBoxMusicLibrary;
import com.example.stagebox.speaker.StageBoxPlaybackState;
import com.example.stagebox.spotlight.TrackingSpotlightMode;
import com.example.stagebox.spotlight.TrackingSpotlightSettings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntConsumer;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Inventory;
import org.lwjgl.glfw.GLFW;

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
	 * A row step of 20 gives rows at y, y + 20, y + 40, and so on.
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
	 * The order of this table is the order the color button steps through, and the last entry
	 * wraps to the first. The first six entries also form the GUI cycle palette. 0x1000000 and
	 * 0x1000001 lie outside 24-bit RGB, so they never collide with a real color.
	 */
	private static final int[] STAGE_LIGHT_COLORS = new int[] {
		0xFFFFFF, // 白色
		0xFF4141, // 红色
		0xFF9A32, // 橙色
		0xFFD966, // 黄色
		0x62FF9A, // 绿色
		0x32F6FF, // 青色
		0x42D9FF, // 蓝色
		0xB077FF, // 紫色
		0xFF4FA3, // 粉色
		0x1000000, // 彩虹
		0x1000001 // 循环
	};
	private static final int[] LED_TEXT_COLORS = new int[] {
		0xFFFFFF, // 白色
		0xFF4141, // 红色
		0xFFD966, // 黄色
		0x62FF9A, // 绿色
		0x42D9FF, // 蓝色
		0xB077FF, // 紫色
		0x32F6FF, // 青色
		0x1000000 // 彩虹
	};
	private static final int[] TRACKING_SPOTLIGHT_COLORS = new int[] {
		0xFFFFFF, // 白色
		0xFF4141, // 红色
		0xFF9A32, // 橙色
		0xFFD966, // 黄色
		0x62FF9A, // 绿色
		0x32F6FF, // 青色
		0x42D9FF, // 蓝色
		0xB077FF, // 紫色
		0xFF4FA3 // 粉色
	};
    /**
     * Palette used when every selected device is a laser or disco unit. The last two entries lie
     * above 0xFFFFFF, outside the 24-bit RGB range of the others.
     */
    private static final int[] HUB_STAGE_COLORS = {0xFFFFFF, 0xFF4141, 0xFF9A32, 0xFFD966, 0x62FF9A, 0x32F6FF, 0x42D9FF, 0xB077FF, 0xFF4FA3, 0x1000000, 0x1000001};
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
    /**
     * Only the scrollbar thumb uses this. A value of 0 is tolerated there.
     */
    private int hubControlTotal;
	private boolean hubQuick;
	private boolean hubDetail;
	private boolean hubRenameDevice;
	private boolean musicMarkerOnSong;
	private boolean deviceMarkerOnType;
    /**
     * Zero means the group name box is closed; any other value shows the box with Save and Cancel
     * in place of the group action buttons.
     */
    private int hubGroupNameMode;
    /**
     * Device to jump to when the next list of its kind arrives. The matching list handler clears
     * it only once that device is found, so it stays pending across refreshes that don't contain
     * it.
     */
    private StageBoxDeviceId hubDetailTarget;
    /**
     * Stays -1 until the first device list arrives; it is then sent back with every request.
     */
    private int managerRevision = -1;
	private boolean managerTruncated;
    /**
     * Starts at 40, so the first hub list request is sent after 40 countdown steps. The per-device
     * counters start at 0 and request on the first call instead.
     */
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
    /**
     * Starts empty until a list packet arrives. An empty list leaves every row cleared and both
     * page buttons with f_93623_ false.
     */
    private List<SpeakerLedScreenListPacket.LedScreenSnapshot> ledScreens = List.of();
	private List<SpeakerPixelLightListPacket.PixelLightSnapshot> pixelLightGroups = List.of();
    /**
     * Device lists start empty rather than null, so the size checks in the update methods are
     * valid before any list packet has arrived.
     */
    private List<SpeakerTrackingSpotlightListPacket.SpotlightSnapshot> trackingSpotlights = List.of();
	private List<SpeakerSmokeMachineListPacket.SmokeMachineSnapshot> smokeMachines = List.of();
	private List<SpeakerSparkFountainListPacket.SparkFountainSnapshot> sparkFountains = List.of();
	private List<SpeakerDjControllerListPacket.DjControllerSnapshot> djControllers = List.of();
	private List<SpeakerTrackingSpotlightListPacket.PlayerChoice> trackingSpotlightPlayers = List.of();
	private int playlistScroll;
	private int songScroll;
	private int deviceTypeScroll;
	private int ledScreenScroll;
    /**
     * Scroll is the list index shown in the first visible row, and rows is how many rows fit. Both
     * are bounded in the handlers.
     */
    private int pixelGroupScroll;
    /**
     * Scroll values are the list index shown in the first row. Each update method bounds them
     * again, because a refreshed list may be shorter than the last one.
     */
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
    /**
     * Selected indices are absolute positions in the device lists, not row positions. The value -1
     * means nothing is selected.
     */
    private int selectedTrackingSpotlightIndex = -1;
    /**
     * A selected index of -1 means no selection. The getters return null for any index outside the
     * current list.
     */
    private int selectedSmokeMachineIndex = -1;
    /**
     * Holds -1 while no spark fountain is selected.
     */
    private int selectedSparkFountainIndex = -1;
	private int selectedDjControllerIndex = -1;
    private int ledColorRgb = StageLedScreenBlockEntity.DEFAULT_COLOR;
	private int ledMode = StageLedScreenBlockEntity.MODE_STILL;
	private int ledSpeedPercent = StageLedScreenBlockEntity.DEFAULT_SPEED;
	private int ledBrightnessPercent = StageLedScreenBlockEntity.DEFAULT_BRIGHTNESS;
	private int ledTextScalePercent = StageLedScreenBlockEntity.DEFAULT_TEXT_SCALE;
	private boolean ledScreenOn = true;
	private boolean ledSyncWithSpeaker;
	/**
	 * Set by local LED edits that haven't been sent yet, so a list refresh for the same screen
	 * keeps them instead of reloading server state.
	 */
	private boolean ledEditorDirty;
	private boolean pixelActive;
	private boolean pixelSyncWithSpeaker;
	/**
	 * Modes and colours below are stored as enum ordinals. Reordering the constants of
	 * PixelLightMode, TrackingSpotlightMode, SmokeMachineMode, SparkFountainMode or
	 * SparkFountainColor changes what a stored number means.
	 */
	private int pixelMode = PixelLightMode.SOLID.ordinal();
	private int pixelMainColorRgb = PixelLightSettings.DEFAULT_MAIN_COLOR;
	private int pixelSecondaryColorRgb = PixelLightSettings.DEFAULT_SECONDARY_COLOR;
    /**
     * Defaults must lie inside the range their slider uses. For example, pixel speed is 1..1000,
     * tail length 1..200, smoke lifetime 40..300 and spark height 2..20.
     */
    private int pixelSpeedPercent = PixelLightSettings.DEFAULT_SPEED;
	private int pixelBrightnessPercent = PixelLightSettings.DEFAULT_BRIGHTNESS;
	private boolean pixelReverse;
	private int pixelTailLength = PixelLightSettings.DEFAULT_TAIL_LENGTH;
	private int pixelListRefreshTicks;
    /**
     * Set by local edits that haven't been sent yet, so a list refresh for the same group keeps
     * them instead of reloading server state.
     */
    private boolean pixelEditorDirty;
	private boolean trackingSpotlightActive;
	private boolean trackingSpotlightSync;
    /**
     * Mode and colour fields hold enum ordinals and are turned back into enums through byId when
     * labels are built.
     */
    private int trackingSpotlightMode = TrackingSpotlightMode.FIXED.ordinal();
	private UUID trackingSpotlightSelectedTargetUuid;
	private String trackingSpotlightSelectedTargetName = "";
	private int trackingSpotlightRange = TrackingSpotlightSettings.DEFAULT_TRACKING_RANGE;
	private int trackingSpotlightRotationSpeed = TrackingSpotlightSettings.DEFAULT_ROTATION_SPEED;
	private int trackingSpotlightColor = TrackingSpotlightSettings.DEFAULT_COLOR;
	private int trackingSpotlightBrightness = TrackingSpotlightSettings.DEFAULT_BRIGHTNESS;
	private int trackingSpotlightBeamSize = TrackingSpotlightSettings.DEFAULT_BEAM_SIZE;
	private int trackingSpotlightBeamRange = TrackingSpotlightSettings.DEFAULT_BEAM_RANGE;
    private int trackingSpotlightPan = TrackingSpotlightSettings.DEFAULT_HOME_PAN;
	private int trackingSpotlightTilt = TrackingSpotlightSettings.DEFAULT_HOME_TILT;
	private int trackingSpotlightListRefreshTicks;
	private boolean trackingSpotlightEditorDirty;
	private boolean smokeMachineActive;
	private boolean smokeMachineSync;
    /**
     * These defaults stay in the editor until a selected machine's settings are loaded.
     */
    private int smokeMachineMode = SmokeMachineMode.CONTINUOUS.ordinal();
	private int smokeMachineDensity = SmokeMachineSettings.DEFAULT_DENSITY;
	private int smokeMachineOutputSpeed = SmokeMachineSettings.DEFAULT_OUTPUT_SPEED;
	private int smokeMachineSpread = SmokeMachineSettings.DEFAULT_SPREAD;
	private int smokeMachineRise = SmokeMachineSettings.DEFAULT_RISE;
	private int smokeMachineLifetime = SmokeMachineSettings.DEFAULT_LIFETIME_TICKS;
	private int smokeMachineFrequency = SmokeMachineSettings.DEFAULT_FREQUENCY;
	private int smokeMachineListRefreshTicks;
	private boolean smokeMachineEditorDirty;
	private boolean sparkFountainActive;
	private boolean sparkFountainSync;
	private int sparkFountainMode = SparkFountainMode.FOUNTAIN.ordinal();
	private int sparkFountainHeight = SparkFountainSettings.DEFAULT_HEIGHT_BLOCKS;
	private int sparkFountainWidth = SparkFountainSettings.DEFAULT_WIDTH;
	private int sparkFountainIntensity = SparkFountainSettings.DEFAULT_INTENSITY;
	private int sparkFountainDensity = SparkFountainSettings.DEFAULT_DENSITY;
	private int sparkFountainDuration = SparkFountainSettings.DEFAULT_DURATION_TICKS;
	private int sparkFountainFrequency = SparkFountainSettings.DEFAULT_FREQUENCY;
	private int sparkFountainSparkle = SparkFountainSettings.DEFAULT_SPARKLE;
	/**
	 * This stores an ordinal, so it is read back through SparkFountainColor.byId rather than as
	 * RGB.
	 */
	private int sparkFountainColor = SparkFountainColor.GOLD.ordinal();
	private int sparkFountainListRefreshTicks;
	private int djControllerListRefreshTicks;
	private boolean sparkFountainEditorDirty;
	private int volumePercent = 100;
    /**
     * Playback position shown while the user drags the progress slider. The field durationTicks at
     * or below zero means no known length.
     */
    private int displayPlaybackTicks;
	private int durationTicks;
    /**
     * Holds -1 until the first sync, as a value no real position can have.
     */
    private int lastSyncedPlaybackTicks = -1;
    /**
     * These start values can never equal a synced revision paired with a real tick count, so the
     * first block entity sync always takes over the position.
     */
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
		return Math.max(6, (hubRenameY() - HUB_CONTROL_TOP - topMargin) / ROW_STEP);
	}

	/** Extra visible list rows granted when the speaker panel grows taller. */
	private int extraRows() {
		// Java division truncates toward zero, so 12 extra pixels give 0 rows. A shorter panel can
		// give a negative count: 230 gives -22 / 20 = -1.
		return (this.f_97727_ - GUI_HEIGHT) / ROW_STEP;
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

    private boolean stackGroupSyncButtons() {
        // This stacks when f_97726_ is below 484. Given the clamp in m_7856_, groupMemberWidth()
        // spans 146..246, so stacking occurs at the narrow end of the range.
        return groupMemberWidth() < 210;
    }

    private int memberActionTop() {
        // When the sync buttons stack they take one extra 20 px row, so the member actions move up
        // by that amount to stay above the content bottom.
        return contentBottom() - GROUP_ACTION_HEIGHT - (stackGroupSyncButtons() ? ROW_STEP : 0);
    }

    /**
     * There are always at least 6 quick rows; extraRows() only adds to this.
     */
    private int quickRows() {
        return 6 + extraRows();
    }

    private int groupMemberWidth() {
        // This spans 146..246 across the clamped width range of 420..520.
        return this.f_97726_ - 274;
    }

    private int quickSettingWidth() {
        // This spans 130..230 across the clamped width range.
        return this.f_97726_ - 290;
    }
    private int hubControlWidth() {
        // This is f_97726_ - 282, which spans 138..238 across the clamped width range.
        return this.f_97726_ - HUB_CONTROL_X - 22;
    }

    private int hubScrollbarTrackHeight() {
        // Each row is an 18 px button on a 20 px pitch, so the trailing 2 px gap is dropped. For
        // example, 5 rows gives 98.
        return hubControlRows() * ROW_STEP - ROW_GAP;
    }

    private int hubScrollbarThumbHeight() {
        // The thumb is proportional to the visible share of the list: track * rows / total,
        // integer-divided, then kept between 16 and the full track. With 5 rows and a track of 98,
        // a total of 20 gives 24, and a total of 50 gives 9, raised to 16. Math.max(1, ...) stops
        // a total of 0 from dividing by zero; that case yields track * rows, which is then capped
        // to the track.
        return Math.min(hubScrollbarTrackHeight(),
                Math.max(16, hubScrollbarTrackHeight() * hubControlRows() / Math.max(1, hubControlTotal)));
    }

    @Override
    protected void m_7856_() {
        // Keep typed text across re-initialisation (e.g. window resize)
        final String pendingLedText = this.ledTextBox == null ? null : this.ledTextBox.m_94155_();
        final String pendingManagerName = this.managerNameBox == null ? null : this.managerNameBox.m_94155_();
        final String pendingGroupName = this.managerGroupNameBox == null ? null : this.managerGroupNameBox.m_94155_();
        // Width is clamped to 420..520 with a 12 px margin on each side of f_96543_. For example,
        // 480 gives 456, 400 gives the floor of 420, and 600 gives the cap of 520. Every width
        // helper below assumes this range.
        this.f_97726_ = Math.min(520, Math.max(420, this.f_96543_ - 24));
        // Height is clamped to 252..332 with an 8 px margin each side of f_96544_. For example,
        // 300 gives 284 and 240 gives the floor of 252.
        this.f_97727_ = Math.min(332, Math.max(252, this.f_96544_ - 16));
        // Any scrollbar drag is cleared because the scrollbar geometry is recomputed below. A drag
        // started against the old layout would otherwise continue against the new one.
        draggingHubScrollbar = false;
        // The size must be set before the superclass call, which places the screen using it. Every
        // position below is an offset from f_97735_ and f_97736_, so moving the size assignments
        // after this call would lay out against stale values.
        super.m_7856_();
        // m_7856_ runs again on every resize and re-creates every widget. Without these clears,
        // each run would append another set of rows and stale widgets to the lists.
        playlistButtons.clear();
        songButtons.clear();
        ledScreenButtons.clear();
        pixelGroupButtons.clear();
        trackingSpotlightButtons.clear();
        smokeMachineButtons.clear();
        sparkFountainButtons.clear();
        djControllerButtons.clear();
        deviceTypeButtons.clear();
        musicWidgets.clear();
        deviceSidebarWidgets.clear();
        lightWidgets.clear();
        ledWidgets.clear();
        pixelWidgets.clear();
        trackingSpotlightWidgets.clear();
        smokeMachineWidgets.clear();
        sparkFountainWidgets.clear();
        djControllerWidgets.clear();
        managerWidgets.clear();
        hubTypeButtons.clear();
        hubDeviceButtons.clear();
        hubGroupButtons.clear();
        hubAvailableButtons.clear();
        hubMemberButtons.clear();
        hubQuickAvailableButtons.clear();
        hubQuickSelectedButtons.clear();
        hubQuickSettingButtons.clear();

        // Row counts must be fixed before the loops below, because each loop creates exactly this
        // many buttons. Row index i maps to list button i when a row is clicked.
        playlistRows = calculateVisibleRows(PLAYLIST_LIST_TOP, contentBottom() - 4);
        songRows = calculateVisibleRows(SONG_LIST_TOP, contentBottom() - 8);
        // The device-type sidebar is fixed to the band from y 58 to 206 regardless of height. The
        // music lists, by contrast, grow with contentBottom().
        deviceTypeRows = calculateVisibleRows(DEVICE_LIST_TOP, DEVICE_LIST_BOTTOM);
        // Every device page shares the same list band from y 62 to 192, so they all get the same
        // number of rows.
        ledScreenRows = calculateVisibleRows(LED_LIST_TOP, LED_LIST_BOTTOM);
        pixelGroupRows = calculateVisibleRows(LED_LIST_TOP, LED_LIST_BOTTOM);
        trackingSpotlightRows = calculateVisibleRows(LED_LIST_TOP, LED_LIST_BOTTOM);
        smokeMachineRows = calculateVisibleRows(LED_LIST_TOP, LED_LIST_BOTTOM);
        sparkFountainRows = calculateVisibleRows(LED_LIST_TOP, LED_LIST_BOTTOM);
        djControllerRows = calculateVisibleRows(LED_LIST_TOP, LED_LIST_BOTTOM);
        reloadLibrary();
        syncStateFromBlockEntity();
        ensureBrowsePlaylist();

        final int playlistX = f_97735_ + 12;
        final int songsX = f_97735_ + 136;
        final int controlsX = f_97735_ + musicControlX();
        final int controlsY = f_97736_ + musicControlYOffset();
        final int controlsWidth = musicControlWidth();
        final int playlistY = f_97736_ + PLAYLIST_LIST_TOP;
        final int songsY = f_97736_ + SONG_LIST_TOP;
        final int songListWidth = 150 + musicMiddleExtra();
        // The laser column runs from 130 to 259 and the disco column starts at 277, so each is 129
        // wide with an 18 px gap between them.
        final int laserX = f_97735_ + DEVICE_CONTENT_LEFT + 6;
        final int discoX = f_97735_ + DEVICE_CONTENT_LEFT + 153;
        final int lightsY = f_97736_ + 58;
        final int lightControlWidth = 129;
        // Two 62 px toggles plus a 5 px gap make 129, which matches lightControlWidth so the
        // toggle row lines up with the sliders.
        final int lightToggleWidth = 62;
        final int ledX = f_97735_ + DEVICE_CONTENT_LEFT + 6;
        final int ledY = f_97736_ + LED_LIST_TOP;
        // The 76 px list button, a 2 px gap and the 18 px scroll arrow add up to 96. This lets the
        // refresh button span the same width as the list above it.
        final int ledListWidth = 96;
        final int ledListButtonWidth = 76;
        final int ledEditorX = f_97735_ + DEVICE_CONTENT_LEFT + 120;
        // This is 79 + 4 + 79: the paired half-width buttons sit at +0 and +83.
        final int ledEditorWidth = 162;
        // Every device page reuses the LED page geometry, so changing an LED value above moves the
        // pixel, spotlight, smoke, spark and DJ pages with it.
        final int pixelX = ledX;
        final int pixelY = ledY;
        final int pixelListWidth = ledListWidth;
        final int pixelListButtonWidth = ledListButtonWidth;
        final int pixelEditorX = ledEditorX;
        final int pixelEditorWidth = ledEditorWidth;
        final int spotlightX = ledX;
        final int spotlightY = ledY;
        final int spotlightListWidth = ledListWidth;
        final int spotlightListButtonWidth = ledListButtonWidth;
        final int spotlightEditorX = ledEditorX;
        final int spotlightEditorWidth = ledEditorWidth;
        final int smokeX = ledX;
        final int smokeY = ledY;
        final int smokeListWidth = ledListWidth;
        final int smokeListButtonWidth = ledListButtonWidth;
        final int smokeEditorX = ledEditorX;
        final int sparkX = ledX;
        final int sparkY = ledY;
        final int sparkListWidth = ledListWidth;
        final int sparkListButtonWidth = ledListButtonWidth;
        final int sparkEditorX = ledEditorX;
        final int sparkEditorWidth = ledEditorWidth;
        final int djX = ledX;
        final int djY = ledY;
        final int djListWidth = ledListWidth;
        final int djListButtonWidth = ledListButtonWidth;

        // Three tabs with two 12 px gaps fill the width minus 12 px on each side. For example, 456
        // gives tabs 136 wide: 12 + 3 * 136 + 24 = 444, leaving 12 px on the right.
        final int tabWidth = (this.f_97726_ - 48) / 3;
        final int navigationX = f_97735_ + 12;
        final int navigationY = f_97736_ + navigationTop() + 3;
        this.musicTabButton = addStageBoxButton(Component.m_237115_("gui.stagebox.tab_music"), navigationX, navigationY, tabWidth, TAB_HEIGHT, btn -> selectTab(ScreenTab.MUSIC), ButtonStyle.TAB);
        this.devicesTabButton = addStageBoxButton(Component.m_237115_("gui.stagebox.tab_devices"), navigationX + tabWidth + TAB_GAP, navigationY, tabWidth, TAB_HEIGHT, btn -> selectTab(ScreenTab.DEVICES), ButtonStyle.TAB);
        this.managerTabButton = addStageBoxButton(Component.m_237115_("gui.stagebox.manager.groups"), navigationX + (tabWidth + TAB_GAP) * 2, navigationY, tabWidth, TAB_HEIGHT, btn -> selectTab(ScreenTab.MANAGER), ButtonStyle.TAB);

        for (int i = 0; i < this.deviceTypeRows; i++) {
            final int row = i;
            // Rows are 18 px tall on a 20 px pitch, leaving a 2 px gap. The scroll arrows sit at x
            // + 102, just right of the 88 px row.
            Button deviceTypeButton = addDeviceSidebarStageBoxButton(Component.m_237119_(), this.f_97735_ + 12, this.f_97736_ + DEVICE_LIST_TOP + i * ROW_STEP,
                    88, 18, btn -> selectVisibleDeviceType(row), ButtonStyle.LIST);
            this.deviceTypeButtons.add(deviceTypeButton);
        }
        this.devicePrevButton = addDeviceSidebarStageBoxButton(Component.m_237113_("^"), this.f_97735_ + 102, this.f_97736_ + DEVICE_LIST_TOP, 14, 18, btn -> scrollDeviceTypes(-1), ButtonStyle.SMALL);
        this.deviceNextButton = addDeviceSidebarStageBoxButton(Component.m_237113_("v"), this.f_97735_ + 102, this.f_97736_ + DEVICE_LIST_TOP + ROW_STEP, 14, 18, btn -> scrollDeviceTypes(1), ButtonStyle.SMALL);

        this.searchBox = new EditBox(this.f_96547_, songsX, this.f_97736_ + 46, songListWidth, 18, Component.m_237115_("gui.stagebox.search"));
        // Search text is capped at 60 characters.
        this.searchBox.m_94199_(60);
        this.searchBox.m_94151_(value -> {
            // The offset returns to the top on every edit. Otherwise an offset kept from a longer
            // list could point past the end of the filtered one.
            songScroll = 0;
            rebuildSongList();
            updateButtonState();
        });
        addMusicWidget(searchBox);

        for (int i = 0; i < this.playlistRows; i++) {
            final int row = i;
            Button entryButton = addMusicStageBoxButton(Component.m_237119_(), playlistX, playlistY + i * ROW_STEP, 96, 18, btn -> selectVisiblePlaylist(row), ButtonStyle.LIST);
            this.playlistButtons.add(entryButton);
        }

        for (int i = 0; i < this.songRows; i++) {
            final int row = i;
            Button songButton = addMusicStageBoxButton(Component.m_237119_(), songsX, songsY + i * ROW_STEP, songListWidth, 18, btn -> selectVisibleSong(row), ButtonStyle.LIST);
            this.songButtons.add(songButton);
        }

        addMusicStageBoxButton(Component.m_237113_("^"), playlistX + 98, playlistY, 16, 18, btn -> scrollPlaylists(-1), ButtonStyle.SMALL);
        addMusicStageBoxButton(Component.m_237113_("v"), playlistX + 98, playlistY + 20, 16, 18, btn -> scrollPlaylists(1), ButtonStyle.SMALL);
        addMusicStageBoxButton(Component.m_237113_("^"), songsX + songListWidth + 2, songsY, 16, 18, btn -> scrollSongs(-1), ButtonStyle.SMALL);
        addMusicStageBoxButton(Component.m_237113_("v"), songsX + songListWidth + 2, songsY + 20, 16, 18, btn -> scrollSongs(1), ButtonStyle.SMALL);

        this.playButton = addMusicStageBoxButton(Component.m_237115_("gui.stagebox.play"), controlsX, controlsY + 40, controlsWidth, 18, btn -> playSelectedSong(), ButtonStyle.PRIMARY);
        this.pauseResumeButton = addMusicStageBoxButton(Component.m_237115_("gui.stagebox.pause"), controlsX, controlsY + 60, controlsWidth, 18, btn -> togglePauseResume(), ButtonStyle.SECONDARY);
        this.stopButton = addMusicStageBoxButton(Component.m_237115_("gui.stagebox.stop"), controlsX, controlsY + 80, controlsWidth, 18, btn -> stopPlaying(), ButtonStyle.DANGER);
        this.previousButton = addMusicStageBoxButton(Component.m_237115_("gui.stagebox.previous"), controlsX, controlsY + 100, controlsWidth, 18, btn -> playPreviousSong(), ButtonStyle.SECONDARY);
        this.nextButton = addMusicStageBoxButton(Component.m_237115_("gui.stagebox.next"), controlsX, controlsY + 120, controlsWidth, 18, btn -> playNextSong(), ButtonStyle.SECONDARY);
        this.shuffleButton = addMusicStageBoxButton(Component.m_237115_("gui.stagebox.sort_random"), controlsX, controlsY + 140, controlsWidth, 18, btn -> {
            // Random order is applied only by rebuilding the list. The flag alone has no effect
            // until rebuildSongList() runs.
            shuffleSongs = true;
            rebuildSongList();
            updateButtonState();
        }, ButtonStyle.SECONDARY);
        this.volumeSlider = addMusicWidget(new VolumeSlider(controlsX, controlsY + 162, controlsWidth, 18, volumePercent));
        this.progressSlider = addMusicWidget(new ProgressSlider(controlsX, controlsY + 182, controlsWidth, 18));

        // The value sent is the opposite of the menu's state at click time (1 when inactive, 0
        // when active). The screen keeps no local copy, so the label follows whatever the menu
        // reports next.
        this.laserPowerButton = addLightStageBoxButton(Component.m_237119_(), laserX, lightsY, lightToggleWidth, 18, btn -> sendLightControl(StageLightType.LASER, StageLightControlPacket.Action.ACTIVE, this.f_97732_.isLaserActive() ? 0 : 1), ButtonStyle.PRIMARY);
        this.laserSyncButton = addLightStageBoxButton(Component.m_237119_(), laserX + lightToggleWidth + 5, lightsY, lightToggleWidth, 18, btn -> sendLightControl(StageLightType.LASER, StageLightControlPacket.Action.SYNC, this.f_97732_.isLaserSynced() ? 0 : 1), ButtonStyle.SECONDARY);
        this.laserSpeedSlider = addLightWidget(new StageLightSpeedSlider(StageLightType.LASER, laserX, lightsY + 20, lightControlWidth, 18));
        this.laserBrightnessSlider = addLightWidget(new StageLightBrightnessSlider(StageLightType.LASER, laserX, lightsY + 40, lightControlWidth, 18));
        this.laserBeamSizeSlider = addLightWidget(new StageLightBeamSizeSlider(StageLightType.LASER, laserX, lightsY + 60, lightControlWidth, 18));
        this.laserBeamRangeSlider = addLightWidget(new StageLightBeamRangeSlider(StageLightType.LASER, laserX, lightsY + 80, lightControlWidth, 18));
        // The next colour is computed from the menu's current colour when the button is clicked,
        // not when it is built.
        this.laserColorButton = addLightStageBoxButton(Component.m_237119_(), laserX, lightsY + 100, lightControlWidth, 18, btn -> sendLightControl(StageLightType.LASER, StageLightControlPacket.Action.COLOR, nextStageLightColor(this.f_97732_.getLaserColorRgb())), ButtonStyle.SECONDARY);
        this.laserEffectButton = addLightStageBoxButton(Component.m_237119_(), laserX, lightsY + 120, lightControlWidth, 18, btn -> sendLightControl(StageLightType.LASER, StageLightControlPacket.Action.EFFECT, nextEffectMode(this.f_97732_.getLaserEffectMode())), ButtonStyle.SECONDARY);

        this.discoPowerButton = addLightStageBoxButton(Component.m_237119_(), discoX, lightsY, lightToggleWidth, 18, btn -> sendLightControl(StageLightType.DISCO_BALL, StageLightControlPacket.Action.ACTIVE, this.f_97732_.isDiscoBallActive() ? 0 : 1), ButtonStyle.PRIMARY);
        this.discoSyncButton = addLightStageBoxButton(Component.m_237119_(), discoX + lightToggleWidth + 5, lightsY, lightToggleWidth, 18, btn -> sendLightControl(StageLightType.DISCO_BALL, StageLightControlPacket.Action.SYNC, this.f_97732_.isDiscoBallSynced() ? 0 : 1), ButtonStyle.SECONDARY);
        this.discoSpeedSlider = addLightWidget(new StageLightSpeedSlider(StageLightType.DISCO_BALL, discoX, lightsY + 20, lightControlWidth, 18));
        this.discoBrightnessSlider = addLightWidget(new StageLightBrightnessSlider(StageLightType.DISCO_BALL, discoX, lightsY + 40, lightControlWidth, 18));
        this.discoBeamSizeSlider = addLightWidget(new StageLightBeamSizeSlider(StageLightType.DISCO_BALL, discoX, lightsY + 60, lightControlWidth, 18));
        this.discoBeamRangeSlider = addLightWidget(new StageLightBeamRangeSlider(StageLightType.DISCO_BALL, discoX, lightsY + 80, lightControlWidth, 18));
        this.discoColorButton = addLightStageBoxButton(Component.m_237119_(), discoX, lightsY + 100, lightControlWidth, 18, btn -> sendLightControl(StageLightType.DISCO_BALL, StageLightControlPacket.Action.COLOR, nextStageLightColor(this.f_97732_.getDiscoBallColorRgb())), ButtonStyle.SECONDARY);
        this.discoEffectButton = addLightStageBoxButton(Component.m_237119_(), discoX, lightsY + 120, lightControlWidth, 18, btn -> sendLightControl(StageLightType.DISCO_BALL, StageLightControlPacket.Action.EFFECT, nextEffectMode(this.f_97732_.getDiscoBallEffectMode())), ButtonStyle.SECONDARY);
        this.discoSpreadButton = addLightStageBoxButton(Component.m_237119_(), discoX, lightsY + 140, lightControlWidth, 18, btn -> sendLightControl(StageLightType.DISCO_BALL, StageLightControlPacket.Action.DISCO_SPREAD, this.f_97732_.isDiscoBallWideSpread() ? 0 : 1), ButtonStyle.SECONDARY);

        for (int i = 0; i < this.ledScreenRows; i++) {
            final int row = i;
            Button ledButton = addLedStageBoxButton(Component.m_237119_(), ledX, ledY + i * ROW_STEP, ledListButtonWidth, 18, btn -> selectVisibleLedScreen(row), ButtonStyle.LIST);
            this.ledScreenButtons.add(ledButton);
        }
        this.ledPrevPageButton = addLedStageBoxButton(Component.m_237113_("^"), ledX + ledListButtonWidth + 2, ledY, 18, 18, btn -> scrollLedScreens(-1), ButtonStyle.SMALL);
        this.ledNextPageButton = addLedStageBoxButton(Component.m_237113_("v"), ledX + ledListButtonWidth + 2, ledY + 20, 18, 18, btn -> scrollLedScreens(1), ButtonStyle.SMALL);
        this.ledRefreshButton = addLedStageBoxButton(Component.m_237115_("gui.stagebox.led_screens_refresh"), ledX, f_97736_ + 194, ledListWidth, 18, btn -> requestLedScreenList(), ButtonStyle.SECONDARY);

        this.ledTextBox = new EditBox(this.f_96547_, ledEditorX, f_97736_ + 54, ledEditorWidth, 18, Component.m_237115_("gui.stagebox.led_text"));
        // LED text is capped at 256 characters.
        this.ledTextBox.m_94199_(StageLedScreenBlockEntity.MAX_TEXT_LENGTH);
        this.ledTextBox.m_94151_(value -> ledEditorDirty = true);
        this.ledTextBox.m_257771_(Component.m_237115_("gui.stagebox.led_text"));
        addLedWidget(ledTextBox);
        this.ledPowerButton = addLedStageBoxButton(Component.m_237119_(), ledEditorX, f_97736_ + 76, 79, 18, btn -> toggleSelectedLedScreenPower(), ButtonStyle.PRIMARY);
        this.ledApplyButton = addLedStageBoxButton(Component.m_237115_("gui.stagebox.led_apply"), ledEditorX + 83, f_97736_ + 76, 79, 18, btn -> sendLedScreenControl(), ButtonStyle.PRIMARY);
        this.ledSyncButton = addLedStageBoxButton(Component.m_237119_(), ledEditorX, f_97736_ + 96, ledEditorWidth, 18, btn -> toggleSelectedLedScreenSync(), ButtonStyle.SECONDARY);
        this.ledColorButton = addLedStageBoxButton(Component.m_237119_(), ledEditorX, f_97736_ + 116, ledEditorWidth, 18, btn -> {
            ledColorRgb = nextLedTextColor(ledColorRgb);
            ledEditorDirty = true;
            updateLedEditorMessages();
        }, ButtonStyle.SECONDARY);
        this.ledModeButton = addLedStageBoxButton(Component.m_237119_(), ledEditorX, f_97736_ + 136, ledEditorWidth, 18, btn -> {
            // The mode wraps after 12 steps, so 11 goes back to 0.
            ledMode = (ledMode + 1) % StageLedScreenBlockEntity.MODE_COUNT;
            ledEditorDirty = true;
            updateLedEditorMessages();
        }, ButtonStyle.SECONDARY);
        this.ledSpeedSlider = addLedWidget(new LedScreenSlider(ledEditorX, f_97736_ + 156, ledEditorWidth, 16, LedSliderKind.SPEED));
        this.ledBrightnessSlider = addLedWidget(new LedScreenSlider(ledEditorX, f_97736_ + 174, ledEditorWidth, 16, LedSliderKind.BRIGHTNESS));
        this.ledTextScaleSlider = addLedWidget(new LedScreenSlider(ledEditorX, f_97736_ + 192, ledEditorWidth, 16, LedSliderKind.TEXT_SCALE));

        for (int i = 0; i < this.pixelGroupRows; i++) {
            final int row = i;
            Button pixelButton = addPixelStageBoxButton(Component.m_237119_(), pixelX, pixelY + i * ROW_STEP, pixelListButtonWidth, 18, btn -> selectVisiblePixelGroup(row), ButtonStyle.LIST);
            this.pixelGroupButtons.add(pixelButton);
        }
        this.pixelPrevPageButton = addPixelStageBoxButton(Component.m_237113_("^"), pixelX + pixelListButtonWidth + 2, pixelY, 18, 18, btn -> scrollPixelGroups(-1), ButtonStyle.SMALL);
        this.pixelNextPageButton = addPixelStageBoxButton(Component.m_237113_("v"), pixelX + pixelListButtonWidth + 2, pixelY + 20, 18, 18, btn -> scrollPixelGroups(1), ButtonStyle.SMALL);
        this.pixelRefreshButton = addPixelStageBoxButton(Component.m_237115_("gui.stagebox.pixel_refresh"), pixelX, f_97736_ + 194, pixelListWidth, 18, btn -> requestPixelLightList(), ButtonStyle.SECONDARY);

        this.pixelPowerButton = addPixelStageBoxButton(Component.m_237119_(), pixelEditorX, f_97736_ + 54, 79, 18, btn -> toggleSelectedPixelPower(), ButtonStyle.PRIMARY);
        this.pixelApplyButton = addPixelStageBoxButton(Component.m_237115_("gui.stagebox.pixel_apply"), pixelEditorX + 83, f_97736_ + 54, 79, 18, btn -> sendPixelLightControl(), ButtonStyle.PRIMARY);
        this.pixelSyncButton = addPixelStageBoxButton(Component.m_237119_(), pixelEditorX, f_97736_ + 74, pixelEditorWidth, 18, btn -> toggleSelectedPixelSync(), ButtonStyle.SECONDARY);
        this.pixelModeButton = addPixelStageBoxButton(Component.m_237119_(), pixelEditorX, f_97736_ + 94, pixelEditorWidth, 18, btn -> {
            // The mode wraps through PixelLightMode, so the last value returns to 0. The dirty
            // flag records that the editor now differs from what was loaded.
            pixelMode = (pixelMode + 1) % PixelLightMode.values().length;
            pixelEditorDirty = true;
            updatePixelEditorMessages();
        }, ButtonStyle.SECONDARY);
        this.pixelMainColorButton = addPixelStageBoxButton(Component.m_237119_(), pixelEditorX, f_97736_ + 114, pixelEditorWidth, 18, btn -> {
            // The colour advances through PixelLightColor, and the change is only recorded locally
            // until Apply is pressed.
            pixelMainColorRgb = PixelLightColor.nextRgb(pixelMainColorRgb);
            pixelEditorDirty = true;
            updatePixelEditorMessages();
        }, ButtonStyle.SECONDARY);
        this.pixelSecondaryColorButton = addPixelStageBoxButton(Component.m_237119_(), pixelEditorX, f_97736_ + 134, pixelEditorWidth, 18, btn -> {
            pixelSecondaryColorRgb = PixelLightColor.nextRgb(pixelSecondaryColorRgb);
            pixelEditorDirty = true;
            updatePixelEditorMessages();
        }, ButtonStyle.SECONDARY);
        this.pixelSpeedSlider = addPixelWidget(new PixelLightSlider(pixelEditorX, f_97736_ + 154, pixelEditorWidth, 16, PixelSliderKind.SPEED));
        this.pixelBrightnessSlider = addPixelWidget(new PixelLightSlider(pixelEditorX, f_97736_ + 172, pixelEditorWidth, 16, PixelSliderKind.BRIGHTNESS));
        this.pixelDirectionButton = addPixelStageBoxButton(Component.m_237119_(), pixelEditorX, f_97736_ + 190, 79, 18, btn -> {
            pixelReverse = !pixelReverse;
            pixelEditorDirty = true;
            updatePixelEditorMessages();
        }, ButtonStyle.SECONDARY);
        this.pixelTailSlider = addPixelWidget(new PixelLightSlider(pixelEditorX + 83, f_97736_ + 190, 79, 16, PixelSliderKind.TAIL_LENGTH));

        for (int i = 0; i < this.trackingSpotlightRows; i++) {
            final int row = i;
            Button trackingButton = addTrackingSpotlightStageBoxButton(Component.m_237119_(), spotlightX, spotlightY + i * ROW_STEP, spotlightListButtonWidth, 18, btn -> selectVisibleTrackingSpotlight(row), ButtonStyle.LIST);
            this.trackingSpotlightButtons.add(trackingButton);
        }
        this.trackingSpotlightPrevButton = addTrackingSpotlightStageBoxButton(Component.m_237113_("^"), spotlightX + spotlightListButtonWidth + 2, spotlightY, 18, 18, btn -> scrollTrackingSpotlights(-1), ButtonStyle.SMALL);
        this.trackingSpotlightNextButton = addTrackingSpotlightStageBoxButton(Component.m_237113_("v"), spotlightX + spotlightListButtonWidth + 2, spotlightY + 20, 18, 18, btn -> scrollTrackingSpotlights(1), ButtonStyle.SMALL);
        this.trackingSpotlightRefreshButton = addTrackingSpotlightStageBoxButton(Component.m_237115_("gui.stagebox.tracking_spotlight_refresh"), spotlightX, f_97736_ + 194, spotlightListWidth, 18, btn -> requestTrackingSpotlightList(), ButtonStyle.SECONDARY);

        this.trackingSpotlightPowerButton = addTrackingSpotlightStageBoxButton(Component.m_237119_(), spotlightEditorX, f_97736_ + 54, 79, 18, btn -> toggleTrackingSpotlightPower(), ButtonStyle.PRIMARY);
        this.trackingSpotlightApplyButton = addTrackingSpotlightStageBoxButton(Component.m_237115_("gui.stagebox.tracking_spotlight_apply"), spotlightEditorX + 83, f_97736_ + 54, 79, 18, btn -> sendTrackingSpotlightControl(), ButtonStyle.PRIMARY);
        this.trackingSpotlightSyncButton = addTrackingSpotlightStageBoxButton(Component.m_237119_(), spotlightEditorX, f_97736_ + 74, 79, 18, btn -> toggleTrackingSpotlightSync(), ButtonStyle.SECONDARY);
        this.trackingSpotlightModeButton = addTrackingSpotlightStageBoxButton(Component.m_237119_(), spotlightEditorX + 83, f_97736_ + 74, 79, 18, btn -> {
            // The mode wraps through TrackingSpotlightMode and marks the editor as changed.
            trackingSpotlightMode = (trackingSpotlightMode + 1) % TrackingSpotlightMode.values().length;
            trackingSpotlightEditorDirty = true;
            updateTrackingSpotlightEditorMessages();
        }, ButtonStyle.SECONDARY);
        this.trackingSpotlightTargetButton = addTrackingSpotlightStageBoxButton(Component.m_237119_(), spotlightEditorX, f_97736_ + 94, spotlightEditorWidth, 18, btn -> cycleTrackingSpotlightTarget(), ButtonStyle.SECONDARY);
        this.trackingSpotlightRangeSlider = addTrackingSpotlightWidget(new TrackingSpotlightSlider(spotlightEditorX, f_97736_ + 114, 79, 16, TrackingSpotlightSliderKind.TRACKING_RANGE));
        this.trackingSpotlightRotationSlider = addTrackingSpotlightWidget(new TrackingSpotlightSlider(spotlightEditorX + 83, f_97736_ + 114, 79, 16, TrackingSpotlightSliderKind.ROTATION_SPEED));
        this.trackingSpotlightColorButton = addTrackingSpotlightStageBoxButton(Component.m_237119_(), spotlightEditorX, f_97736_ + 134, spotlightEditorWidth, 18, btn -> {
            trackingSpotlightColor = nextTrackingSpotlightColor(trackingSpotlightColor);
            trackingSpotlightEditorDirty = true;
            updateTrackingSpotlightEditorMessages();
        }, ButtonStyle.SECONDARY);
        this.trackingSpotlightBrightnessSlider = addTrackingSpotlightWidget(new TrackingSpotlightSlider(spotlightEditorX, f_97736_ + 154, 79, 16, TrackingSpotlightSliderKind.BRIGHTNESS));
        this.trackingSpotlightBeamSizeSlider = addTrackingSpotlightWidget(new TrackingSpotlightSlider(spotlightEditorX + 83, f_97736_ + 154, 79, 16, TrackingSpotlightSliderKind.BEAM_SIZE));
        this.trackingSpotlightBeamRangeSlider = addTrackingSpotlightWidget(new TrackingSpotlightSlider(spotlightEditorX, f_97736_ + 174, spotlightEditorWidth, 16, TrackingSpotlightSliderKind.BEAM_RANGE));
        this.trackingSpotlightPanSlider = addTrackingSpotlightWidget(new TrackingSpotlightSlider(spotlightEditorX, f_97736_ + 194, 79, 16, TrackingSpotlightSliderKind.PAN));
        this.trackingSpotlightTiltSlider = addTrackingSpotlightWidget(new TrackingSpotlightSlider(spotlightEditorX + 83, f_97736_ + 194, 79, 16, TrackingSpotlightSliderKind.TILT));

        for (int i = 0; i < this.smokeMachineRows; i++) {
            final int row = i;
            Button smokeButton = addSmokeMachineStageBoxButton(Component.m_237119_(), smokeX, smokeY + i * ROW_STEP, smokeListButtonWidth, 18, btn -> selectVisibleSmokeMachine(row), ButtonStyle.LIST);
            this.smokeMachineButtons.add(smokeButton);
        }
        this.smokeMachinePrevButton = addSmokeMachineStageBoxButton(Component.m_237113_("^"), smokeX + smokeListButtonWidth + 2, smokeY, 18, 18, btn -> scrollSmokeMachines(-1), ButtonStyle.SMALL);
        this.smokeMachineNextButton = addSmokeMachineStageBoxButton(Component.m_237113_("v"), smokeX + smokeListButtonWidth + 2, smokeY + 20, 18, 18, btn -> scrollSmokeMachines(1), ButtonStyle.SMALL);
        this.smokeMachineRefreshButton = addSmokeMachineStageBoxButton(Component.m_237115_("gui.stagebox.smoke_refresh"), smokeX, f_97736_ + 194, smokeListWidth, 18, btn -> requestSmokeMachineList(), ButtonStyle.SECONDARY);
        this.smokeMachinePowerButton = addSmokeMachineStageBoxButton(Component.m_237119_(), smokeEditorX, f_97736_ + 54, 79, 18, btn -> toggleSmokeMachinePower(), ButtonStyle.PRIMARY);
        this.smokeMachineApplyButton = addSmokeMachineStageBoxButton(Component.m_237115_("gui.stagebox.smoke_apply"), smokeEditorX + 83, f_97736_ + 54, 79, 18, btn -> sendSmokeMachineControl(), ButtonStyle.PRIMARY);
        // 162 is the shared editor width: two 79 px buttons with a 4 px gap.
        this.smokeMachineSyncButton = addSmokeMachineStageBoxButton(Component.m_237119_(), smokeEditorX, f_97736_ + 74, 162, 18, btn -> toggleSmokeMachineSync(), ButtonStyle.SECONDARY);
        this.smokeMachineModeButton = addSmokeMachineStageBoxButton(Component.m_237119_(), smokeEditorX, f_97736_ + 94, 162, 18, btn -> {
            // The mode wraps through SmokeMachineMode and marks the editor as changed.
            smokeMachineMode = (smokeMachineMode + 1) % SmokeMachineMode.values().length;
            smokeMachineEditorDirty = true;
            updateSmokeMachineEditorMessages();
        }, ButtonStyle.SECONDARY);
        this.smokeMachineDensitySlider = addSmokeMachineWidget(new SmokeMachineSlider(smokeEditorX, f_97736_ + 114, 79, 16, SmokeMachineSliderKind.DENSITY));
        this.smokeMachineOutputSpeedSlider = addSmokeMachineWidget(new SmokeMachineSlider(smokeEditorX + 83, f_97736_ + 114, 79, 16, SmokeMachineSliderKind.OUTPUT_SPEED));
        this.smokeMachineSpreadSlider = addSmokeMachineWidget(new SmokeMachineSlider(smokeEditorX, f_97736_ + 134, 79, 16, SmokeMachineSliderKind.SPREAD));
        this.smokeMachineRiseSlider = addSmokeMachineWidget(new SmokeMachineSlider(smokeEditorX + 83, f_97736_ + 134, 79, 16, SmokeMachineSliderKind.RISE));
        this.smokeMachineLifetimeSlider = addSmokeMachineWidget(new SmokeMachineSlider(smokeEditorX, f_97736_ + 154, 79, 16, SmokeMachineSliderKind.LIFETIME));
        this.smokeMachineFrequencySlider = addSmokeMachineWidget(new SmokeMachineSlider(smokeEditorX + 83, f_97736_ + 154, 79, 16, SmokeMachineSliderKind.FREQUENCY));

        for (int i = 0; i < this.sparkFountainRows; i++) {
            final int row = i;
            Button sparkButton = addSparkFountainStageBoxButton(Component.m_237119_(), sparkX, sparkY + i * ROW_STEP, sparkListButtonWidth, 18, btn -> selectVisibleSparkFountain(row), ButtonStyle.LIST);
            this.sparkFountainButtons.add(sparkButton);
        }
        this.sparkFountainPrevButton = addSparkFountainStageBoxButton(Component.m_237113_("^"), sparkX + sparkListButtonWidth + 2, sparkY, 18, 18, btn -> scrollSparkFountains(-1), ButtonStyle.SMALL);
        this.sparkFountainNextButton = addSparkFountainStageBoxButton(Component.m_237113_("v"), sparkX + sparkListButtonWidth + 2, sparkY + 20, 18, 18, btn -> scrollSparkFountains(1), ButtonStyle.SMALL);
        this.sparkFountainRefreshButton = addSparkFountainStageBoxButton(Component.m_237115_("gui.stagebox.spark_refresh"), sparkX, f_97736_ + 194, sparkListWidth, 18, btn -> requestSparkFountainList(), ButtonStyle.SECONDARY);
        this.sparkFountainPowerButton = addSparkFountainStageBoxButton(Component.m_237119_(), sparkEditorX, f_97736_ + 54, 79, 18, btn -> toggleSparkFountainPower(), ButtonStyle.PRIMARY);
        this.sparkFountainApplyButton = addSparkFountainStageBoxButton(Component.m_237115_("gui.stagebox.spark_apply"), sparkEditorX + 83, f_97736_ + 54, 79, 18, btn -> sendSparkFountainControl(), ButtonStyle.PRIMARY);
        this.sparkFountainSyncButton = addSparkFountainStageBoxButton(Component.m_237119_(), sparkEditorX, f_97736_ + 74, sparkEditorWidth, 18, btn -> toggleSparkFountainSync(), ButtonStyle.SECONDARY);
        this.sparkFountainModeButton = addSparkFountainStageBoxButton(Component.m_237119_(), sparkEditorX, f_97736_ + 94, sparkEditorWidth, 18, btn -> {
            // The mode wraps through SparkFountainMode and marks the editor as changed.
            sparkFountainMode = (sparkFountainMode + 1) % SparkFountainMode.values().length;
            sparkFountainEditorDirty = true;
            updateSparkFountainEditorMessages();
        }, ButtonStyle.SECONDARY);
        this.sparkFountainColorButton = addSparkFountainStageBoxButton(Component.m_237119_(), sparkEditorX, f_97736_ + 114, sparkEditorWidth, 18, btn -> {
            // The colour is an index that wraps through SparkFountainColor, unlike the RGB values
            // used by the other colour buttons.
            sparkFountainColor = (sparkFountainColor + 1) % SparkFountainColor.values().length;
            sparkFountainEditorDirty = true;
            updateSparkFountainEditorMessages();
        }, ButtonStyle.SECONDARY);
        this.sparkFountainHeightSlider = addSparkFountainWidget(new SparkFountainSlider(sparkEditorX, f_97736_ + 134, sparkEditorWidth, 16, SparkFountainSliderKind.HEIGHT));
        this.sparkFountainWidthSlider = addSparkFountainWidget(new SparkFountainSlider(sparkEditorX, f_97736_ + 154, 79, 16, SparkFountainSliderKind.WIDTH));
        this.sparkFountainIntensitySlider = addSparkFountainWidget(new SparkFountainSlider(sparkEditorX + 83, f_97736_ + 154, 79, 16, SparkFountainSliderKind.INTENSITY));
        this.sparkFountainDensitySlider = addSparkFountainWidget(new SparkFountainSlider(sparkEditorX, f_97736_ + 174, 79, 16, SparkFountainSliderKind.DENSITY));
        this.sparkFountainDurationSlider = addSparkFountainWidget(new SparkFountainSlider(sparkEditorX + 83, f_97736_ + 174, 79, 16, SparkFountainSliderKind.DURATION));
        this.sparkFountainFrequencySlider = addSparkFountainWidget(new SparkFountainSlider(sparkEditorX, f_97736_ + 194, 79, 16, SparkFountainSliderKind.FREQUENCY));
        this.sparkFountainSparkleSlider = addSparkFountainWidget(new SparkFountainSlider(sparkEditorX + 83, f_97736_ + 194, 79, 16, SparkFountainSliderKind.SPARKLE));

        for (int i = 0; i < this.djControllerRows; i++) {
            final int row = i;
            Button djButton = addDjControllerStageBoxButton(Component.m_237119_(), djX, djY + i * ROW_STEP, djListButtonWidth, 18, btn -> selectVisibleDjController(row), ButtonStyle.LIST);
            this.djControllerButtons.add(djButton);
        }
        this.djControllerPrevButton = addDjControllerStageBoxButton(Component.m_237113_("^"), djX + djListButtonWidth + 2, djY, 18, 18, btn -> scrollDjControllers(-1), ButtonStyle.SMALL);
        this.djControllerNextButton = addDjControllerStageBoxButton(Component.m_237113_("v"), djX + djListButtonWidth + 2, djY + 20, 18, 18, btn -> scrollDjControllers(1), ButtonStyle.SMALL);
        this.djControllerRefreshButton = addDjControllerStageBoxButton(Component.m_237115_("gui.stagebox.dj_controller_refresh"), djX, f_97736_ + 194, djListWidth, 18, btn -> requestDjControllerList(), ButtonStyle.SECONDARY);

        initHubWidgets();
        // The close button sits 8 px inside the right edge: 40 minus its width of 32.
        this.closeButton = m_142416_(new CloseStickerButton(this.f_97735_ + this.f_97726_ - 40, this.f_97736_ + 3, 32, 24));
        // Page visibility is rebuilt only after every page's widgets, including the hub ones, have
        // been created.
        rebuildPageWidgets();
        if (!ledEditorDirty) {
            syncLedEditorFromSelected();
        }
        // Restoring happens after syncLedEditorFromSelected. If it came first, any value that sync
        // writes into the box would replace the text typed before the resize.
        if (pendingLedText != null && this.ledTextBox != null && ledEditorDirty) {
            this.ledTextBox.m_94144_(pendingLedText);
        }
        // There is no null check here. managerNameBox and managerGroupNameBox must exist by this
        // point whenever a pending value was saved.
        if (pendingManagerName != null) {
            this.managerNameBox.m_94144_(pendingManagerName);
        }
        if (pendingGroupName != null) {
            this.managerGroupNameBox.m_94144_(pendingGroupName);
        }
        // Runs after the search box exists, so the list is built against its current filter.
        rebuildSongList();
        // Device and manager lists are requested only when a speaker is connected. Without one,
        // the device pages keep whatever state they already have.
        if (this.f_97732_.hasConnectedSpeaker()) {
            requestLedScreenList();
            requestPixelLightList();
            requestTrackingSpotlightList();
            requestSmokeMachineList();
            requestSparkFountainList();
            requestDjControllerList();
            requestManagerList();
        }
        updateButtonState();
        // Focus goes to the search box only when the music tab is showing. On other tabs no widget
        // is focused here.
        if (selectedTab == ScreenTab.MUSIC) {
            m_264313_(searchBox);
        }
    }

    @Override
    protected void m_7286_(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        int left = this.f_97735_;
        int top = this.f_97736_;
        float time = getVisualTime(partialTick);

        int content_bottom = this.contentBottom();
        int col_top = top + CONTENT_TOP;
        // Columns start 32 px below the top and end at contentBottom(): col_top + col_h = top +
        // content_bottom.
        int col_h = content_bottom - CONTENT_TOP;

        // outer panel
        guiGraphics.m_280509_(left, top, left + this.f_97726_, top + this.f_97727_, -268171766);
        guiGraphics.m_280509_(left + 1, top + 1, left + this.f_97726_ - 1, top + this.f_97727_ - 1, -267710440);
        // The border colour follows the menu's active state.
        this.drawNeonBorder(guiGraphics, left + 3, top + 3, this.f_97726_ - 6, this.f_97727_ - 6,
                this.f_97732_.isActive() ? COLOR_NEON_GREEN : -14142394);

        guiGraphics.m_280509_(left + 5, top + 5, left + this.f_97726_ - 5, top + 27, -267117526);
        guiGraphics.m_280509_(left + 5, top + 27, left + this.f_97726_ - 5, top + this.f_97727_ - 5, -368440044);

        // column panels (music/devices/manager)
        if (this.selectedTab == ScreenTab.DEVICES && this.hubDetail) {
            // left column (device list)
            this.drawPanel(guiGraphics, left + 8, col_top, SIDEBAR_WIDTH, col_h, COLOR_PANEL_DARK, -14405308);

            // middle column background - depends on device type
            if (this.selectedDeviceType == DeviceType.STAGE_LIGHTS) {
                this.drawStageLightsBackground(guiGraphics, left, top, time);
            } else if (this.selectedDeviceType == DeviceType.LED_SCREEN) {
                this.drawLedScreensBackground(guiGraphics, left, top, time);
            } else if (this.selectedDeviceType == DeviceType.PIXEL_LIGHT) {
                this.drawPixelLightsBackground(guiGraphics, left, top, time);
            } else if (this.selectedDeviceType == DeviceType.TRACKING_SPOTLIGHT) {
                // These three backgrounds take no time argument, unlike the animated ones above.
                this.drawTrackingSpotlightBackground(guiGraphics, left, top);
            } else if (this.selectedDeviceType == DeviceType.SMOKE_MACHINE) {
                this.drawSmokeMachineBackground(guiGraphics, left, top);
            } else if (this.selectedDeviceType == DeviceType.SPARK_FOUNTAIN) {
                this.drawSparkFountainBackground(guiGraphics, left, top);
            } else {
                this.drawPanel(guiGraphics, left + DEVICE_CONTENT_LEFT, col_top, DEVICE_CONTENT_WIDTH, col_h, COLOR_PANEL, -14339514);
            }
        } else if (this.selectedTab == ScreenTab.DEVICES || this.selectedTab == ScreenTab.MANAGER) {
            // Quick mode widens the left column from 112 to 134 and narrows the middle one from
            // 136 to 132. The start positions on the next lines move to match.
            int leftPanelWidth = this.hubQuick ? 134 : 112;
            int middlePanelWidth = this.hubQuick ? 132 : 136;
            int middleStart = left + (this.hubQuick ? 143 : 120);
            int rightStart = left + (this.hubQuick ? 276 : 258);
            this.drawPanel(guiGraphics, left + 8, col_top, leftPanelWidth, col_h, COLOR_PANEL_DARK, -14405308);
            this.drawPanel(guiGraphics, middleStart, col_top, middlePanelWidth, col_h, COLOR_PANEL, -14339514);
            // The right panel starts at 276 or 258 and its width is f_97726_ minus 284 or 266.
            // Either way it ends at f_97726_ - 8, the same right edge as the navigation panel.
            this.drawPanel(guiGraphics, rightStart, col_top, this.f_97726_ - (this.hubQuick ? 284 : 266), col_h,
                    COLOR_PANEL_SOFT, -13548968);
        } else {
            // music tab: playlists, songs and search panels
            this.drawPanel(guiGraphics, left + 8, col_top, 122, col_h, COLOR_PANEL_DARK, -14405308);
            // The middle column grows by musicMiddleExtra(). The right panel shifts right and
            // shrinks by the same amount, so its right edge stays at f_97726_ - 8.
            this.drawPanel(guiGraphics, left + 132, col_top, 174 + this.musicMiddleExtra(), col_h, COLOR_PANEL, -14339514);
            this.drawPanel(guiGraphics, left + 308 + this.musicMiddleExtra(), col_top,
                    this.f_97726_ - 316 - this.musicMiddleExtra(), col_h, COLOR_PANEL_SOFT, -13548968);

            // glow behind the playback controls
            this.drawPlaybackAura(guiGraphics, left + this.musicControlX() - 2,
                    top + 202 + this.musicControlYOffset(),
                    this.musicControlWidth() + 4, 14,
                    time);
        }

        // navigation panel
        this.drawPanel(guiGraphics, left + 8, top + this.navigationTop(), this.f_97726_ - 16, NAVIGATION_HEIGHT, -267315424, -13548968);

        this.drawHeaderLights(guiGraphics, left, top, time);
        // The vinyl decks appear only when the screen belongs to a DJ controller.
        if (this.f_97732_.isDjControllerContext()) {
            this.drawVinyl(guiGraphics, left + 132 + 28, top + 14, 11, time);
            // The second deck gets the negated time, so it animates opposite to the first.
            this.drawVinyl(guiGraphics, left + 312, top + 14, 11, -time);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Label coordinates here use the same frame as the fixed column offsets below, such as 12
        // and 38.
        guiGraphics.m_280614_(this.f_96547_, this.f_96539_, 12, 10, -1, false);

        // The playback state sits 94 px in from the right edge of the panel.
        guiGraphics.m_280614_(this.f_96547_, Component.m_237115_(this.getPlaybackStateTranslationKey()), this.f_97726_ - 94, 10,
                this.getPlaybackStateColor(), false);

        if (this.selectedTab == ScreenTab.DEVICES && this.hubDetail) {
            guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.stagebox.dj_controllers"), 12, 38, COLOR_NEON_CYAN, false);

            if (this.selectedDeviceType == DeviceType.STAGE_LIGHTS) {
                this.renderStageLightLabels(guiGraphics);
            } else if (this.selectedDeviceType == DeviceType.LED_SCREEN) {
                this.renderLedScreenLabels(guiGraphics);
            } else if (this.selectedDeviceType == DeviceType.PIXEL_LIGHT) {
                this.renderPixelLightLabels(guiGraphics);
            } else if (this.selectedDeviceType == DeviceType.TRACKING_SPOTLIGHT) {
                this.renderTrackingSpotlightLabels(guiGraphics);
            } else if (this.selectedDeviceType == DeviceType.SMOKE_MACHINE) {
                this.renderSmokeMachineLabels(guiGraphics);
            } else if (this.selectedDeviceType == DeviceType.SPARK_FOUNTAIN) {
                this.renderSparkFountainLabels(guiGraphics);
            } else {
                // As with the background, DJ_CONTROLLER and any type without a branch of its own
                // use the DJ controller labels.
                this.renderDjControllerLabels(guiGraphics);
            }
        } else if (this.selectedTab == ScreenTab.DEVICES || this.selectedTab == ScreenTab.MANAGER) {
            // A notice above the columns tells the user that the device list was cut short.
            if (this.managerTruncated) {
                guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.stagebox.manager.list_limited"), 12, 25, COLOR_NEON_ORANGE, false);
            }
            if (this.hubQuick) {
                guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.stagebox.manager.quick_available"), 12, 38,
                        COLOR_NEON_CYAN, false);
                guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.stagebox.manager.selected_devices"), 145, 38,
                        COLOR_NEON_PINK, false);
                guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.stagebox.manager.quick_adjust"), 278, 38,
                        COLOR_NEON_GREEN, false);
                // This reads hubQuickSelectedNextButton, so that button must exist whenever
                // hubQuick is set. Its y has f_97736_ subtracted to bring it into the same frame
                // as the fixed label coordinates, and 24 px more places the count below the
                // button.
                guiGraphics.m_280614_(this.f_96547_, Component.m_237110_("gui.stagebox.manager.quick_count", this.quickSelected.size()),
                        145, this.hubQuickSelectedNextButton.m_252907_() - this.f_97736_ + 24, COLOR_TEXT_MUTED, false);
            } else if (this.selectedTab == ScreenTab.DEVICES) {
                guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.stagebox.manager.device_types"), 12, 38, COLOR_NEON_CYAN,
                        false);
                guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.stagebox.manager.devices"), 122, 38, COLOR_NEON_PINK,
                        false);
                guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.stagebox.manager.controls"), HUB_CONTROL_X, 38, COLOR_NEON_GREEN,
                        false);
                // A null device means nothing is picked, so the status line shows a prompt instead
                // of a name.
                StageBoxDevicePackets.Device device = this.selectedManagerDevice();
                // The name is cut to the width of the control column so it cannot run past the
                // panel.
                guiGraphics.m_280614_(this.f_96547_, this.fitComponentToWidth(
                        device == null ? Component.m_237115_("gui.stagebox.manager.select_device") : this.managerDeviceName(device),
                        this.hubControlWidth()), HUB_CONTROL_X, this.hubStatusY(), COLOR_TEXT_MUTED, false);
                // The scrollbar is drawn only when there are more controls than visible rows and
                // no rename is in progress. This also keeps the divisor on the next lines above
                // zero.
                if (!this.hubRenameDevice && this.hubControlTotal > this.hubControlRows()) {
                    int scrollbarHeight = this.hubScrollbarTrackHeight();
                    int handleHeight = this.hubScrollbarThumbHeight();
                    // The thumb travels over the track height minus its own height, in proportion
                    // to how far the list is scrolled. With a track of 100, a thumb of 20, 30
                    // controls, 10 visible rows and scroll 5, that gives 80 * 5 / 20 = 20 px.
                    // Integer division rounds down, and the thumb stays inside the track only
                    // while hubControlScroll is between 0 and total minus rows.
                    int scrollOffset = (scrollbarHeight - handleHeight) * this.hubControlScroll / (this.hubControlTotal - this.hubControlRows());
                    // The bar sits 18 px in from the right edge and is 4 px wide.
                    int barX = this.f_97726_ - 18;
                    guiGraphics.m_280509_(barX, HUB_CONTROL_TOP, barX + 4, HUB_CONTROL_TOP + scrollbarHeight, -14142394);
                    guiGraphics.m_280509_(barX, HUB_CONTROL_TOP + scrollOffset, barX + 4, HUB_CONTROL_TOP + scrollOffset + handleHeight, COLOR_NEON_CYAN);
                }
            } else {
                guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.stagebox.manager.groups"), 12, 38, COLOR_NEON_CYAN,
                        false);
                guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.stagebox.manager.available_devices"), 124, 38,
                        COLOR_NEON_PINK, false);
                guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.stagebox.manager.members"), 262, 38, COLOR_NEON_GREEN,
                        false);
                StageBoxDevicePackets.Group group = this.selectedManagerGroup();
                // This reads hubGroupSyncOffButton, so that button must exist whenever the manager
                // tab shows groups. The member count is placed 24 px below it, using the same
                // f_97736_ offset as the quick count.
                guiGraphics.m_280614_(this.f_96547_, group == null
                                ? Component.m_237115_("gui.stagebox.manager.select_group")
                                : Component.m_237110_("gui.stagebox.manager.member_count", group.members().size()),
                        262, this.hubGroupSyncOffButton.m_252907_() - this.f_97736_ + 24, COLOR_TEXT_MUTED, false);
            }
        } else {
            guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.stagebox.playlists"), 12, 38, COLOR_NEON_CYAN, false);
            guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.stagebox.songs"), 132, 38, COLOR_NEON_PINK, false);
            guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.stagebox.search"), 234 + this.musicMiddleExtra(), 38,
                    COLOR_TEXT_MUTED, false);

            guiGraphics.m_280614_(this.f_96547_,
                    this.fitComponentToWidth(Component.m_237113_(this.getPlayingSongLabel()), this.musicControlWidth()),
                    this.musicControlX(), 204 + this.musicControlYOffset(),
                    this.getPlayingTextColor(), false);

            // With an empty library, a wrapped hint fills the songs column, and its width grows
            // with the column.
            if (!this.musicLibrary.hasSongs()) {
                int emptyLabelWidth = 146 + this.musicMiddleExtra();
                guiGraphics.m_280554_(this.f_96547_, Component.m_237115_("gui.stagebox.music_empty"), 140, 72,
                        emptyLabelWidth, 16756912);
            }
            // A DJ controller screen without a linked speaker shows a warning above the playback
            // controls.
            if (this.f_97732_.isDjControllerContext() && !this.f_97732_.hasConnectedSpeaker()) {
                guiGraphics.m_280554_(this.f_96547_, Component.m_237115_("gui.stagebox.dj_no_speaker"), this.musicControlX(), 184 + this.musicControlYOffset(),
                        this.musicControlWidth(), -38808);
            }
        }
    }

    private void renderDjControllerLabels(GuiGraphics guiGraphics) {
        guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.stagebox.dj_controllers"), 130, 38, COLOR_NEON_CYAN, false);
        guiGraphics.m_280614_(this.f_96547_, Component.m_237110_("gui.stagebox.dj_controller_count", this.djControllers.size()),
                130, 48, COLOR_TEXT_MUTED, false);

        // With no controllers there is nothing to select, so the detail area is skipped after the
        // empty notice.
        if (this.djControllers.isEmpty()) {
            guiGraphics.m_280554_(this.f_96547_, Component.m_237115_("gui.stagebox.dj_controllers_empty"), 130, 82, 96, 16756912);
            return;
        }

        SpeakerDjControllerListPacket.DjControllerSnapshot controller = this.getSelectedDjController();
        // Nothing more is drawn when the getter returns no controller.
        if (controller != null) {
            guiGraphics.m_280614_(this.f_96547_,
                    Component.m_237110_("gui.stagebox.dj_controller_entry", this.selectedDjControllerIndex + 1),
                    244, 38, COLOR_NEON_PINK, false);
            guiGraphics.m_280614_(this.f_96547_,
                    Component.m_237110_("gui.stagebox.dj_controller_position", controller.pos().m_123341_(), controller.pos().m_123342_(), controller.pos().m_123343_()),
                    244, 50, COLOR_TEXT_MUTED, false);
            guiGraphics.m_280614_(this.f_96547_,
                    Component.m_237115_(controller.playing() ? "gui.stagebox.dj_controller_playing" : "gui.stagebox.dj_controller_idle"),
                    244, 64, controller.playing() ? COLOR_NEON_GREEN : COLOR_TEXT_MUTED, false);
        }
    }

    private void renderStageLightLabels(GuiGraphics guiGraphics) {
        // Stage lights show two fixed columns, lasers and disco balls, with counts taken from the
        // menu instead of a snapshot list.
        guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.stagebox.laser_light"), 130, 38, COLOR_NEON_CYAN, false);
        guiGraphics.m_280614_(this.f_96547_, Component.m_237110_("gui.stagebox.light_count", this.f_97732_.getLaserCount()),
                130, 48, COLOR_TEXT_MUTED, false);

        guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.stagebox.disco_ball_light"), 277, 38, COLOR_NEON_PINK, false);
        guiGraphics.m_280614_(this.f_96547_, Component.m_237110_("gui.stagebox.light_count", this.f_97732_.getDiscoBallCount()),
                277, 48, COLOR_TEXT_MUTED, false);
    }

    private void renderLedScreenLabels(GuiGraphics guiGraphics) {
        guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.stagebox.led_screens"), 130, 38, COLOR_NEON_CYAN, false);
        guiGraphics.m_280614_(this.f_96547_, Component.m_237110_("gui.stagebox.led_screen_count", this.ledScreens.size()),
                130, 48, COLOR_TEXT_MUTED, false);

        // An empty list shows only the count and the notice; selection is not looked up.
        if (this.ledScreens.isEmpty()) {
            guiGraphics.m_280554_(this.f_96547_, Component.m_237115_("gui.stagebox.led_screens_empty"), 130, 82, 96, 16756912);
            return;
        }

        SpeakerLedScreenListPacket.LedScreenSnapshot screen = this.getSelectedLedScreen();
        if (screen != null) {
            // A custom device name, if any, replaces the numbered entry label, and either one is
            // capped at 160 px.
            guiGraphics.m_280614_(this.f_96547_,
                    this.fitComponentToWidth(this.hubDetailName(StageBoxDeviceId.Kind.LED_SCREEN, screen.rootPos(),
                            Component.m_237110_("gui.stagebox.led_screen_entry", this.selectedLedScreenIndex + 1)), 160),
                    244, 38, COLOR_NEON_PINK, false);
        }
    }

    private void renderPixelLightLabels(GuiGraphics guiGraphics) {
        guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.stagebox.pixel_groups"), 130, 38, COLOR_NEON_CYAN, false);
        guiGraphics.m_280614_(this.f_96547_, Component.m_237110_("gui.stagebox.pixel_group_count", this.pixelLightGroups.size()),
                130, 48, COLOR_TEXT_MUTED, false);

        // An empty list shows only the count and the notice; selection is not looked up.
        if (this.pixelLightGroups.isEmpty()) {
            guiGraphics.m_280554_(this.f_96547_, Component.m_237115_("gui.stagebox.pixel_groups_empty"), 130, 82, 96, 16756912);
            return;
        }

        SpeakerPixelLightListPacket.PixelLightSnapshot group = this.getSelectedPixelGroup();
        if (group != null) {
            guiGraphics.m_280614_(this.f_96547_,
                    this.fitComponentToWidth(this.hubDetailName(StageBoxDeviceId.Kind.PIXEL_LIGHT, group.rootPos(),
                            Component.m_237110_("gui.stagebox.pixel_group_entry", this.selectedPixelGroupIndex + 1)), 160),
                    244, 38, COLOR_NEON_PINK, false);
            guiGraphics.m_280614_(this.f_96547_,
                    Component.m_237110_("gui.stagebox.pixel_block_count", group.blockCount()),
                    244, 46, COLOR_TEXT_MUTED, false);
        }
    }

    private void renderTrackingSpotlightLabels(GuiGraphics guiGraphics) {
        guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.stagebox.tracking_spotlights"), 130, 38, COLOR_NEON_CYAN, false);
        guiGraphics.m_280614_(this.f_96547_, Component.m_237110_("gui.stagebox.tracking_spotlight_count", this.trackingSpotlights.size()),
                130, 48, COLOR_TEXT_MUTED, false);

        // An empty list shows only the count and the notice; selection is not looked up.
        if (this.trackingSpotlights.isEmpty()) {
            guiGraphics.m_280554_(this.f_96547_, Component.m_237115_("gui.stagebox.tracking_spotlights_empty"), 130, 82, 96, 16756912);
            return;
        }

        SpeakerTrackingSpotlightListPacket.SpotlightSnapshot spotlight = this.getSelectedTrackingSpotlight();
        if (spotlight != null) {
            guiGraphics.m_280614_(this.f_96547_,
                    this.fitComponentToWidth(this.hubDetailName(StageBoxDeviceId.Kind.SPOTLIGHT, spotlight.pos(),
                            Component.m_237110_("gui.stagebox.tracking_spotlight_entry", this.selectedTrackingSpotlightIndex + 1)), 160),
                    244, 38, COLOR_NEON_PINK, false);
            guiGraphics.m_280614_(this.f_96547_,
                    Component.m_237110_("gui.stagebox.tracking_spotlight_position",
                            spotlight.pos().m_123341_(), spotlight.pos().m_123342_(), spotlight.pos().m_123343_()),
                    244, 48, COLOR_TEXT_MUTED, false);
        }
    }

    private void renderSmokeMachineLabels(GuiGraphics guiGraphics) {
        guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.stagebox.smoke_machines"), 130, 38, COLOR_NEON_CYAN, false);
        guiGraphics.m_280614_(this.f_96547_, Component.m_237110_("gui.stagebox.smoke_machine_count", this.smokeMachines.size()),
                130, 48, COLOR_TEXT_MUTED, false);

        // An empty list shows only the count and the notice; selection is not looked up.
        if (this.smokeMachines.isEmpty()) {
            guiGraphics.m_280554_(this.f_96547_, Component.m_237115_("gui.stagebox.smoke_machines_empty"), 130, 82, 96, 16756912);
            return;
        }

        SpeakerSmokeMachineListPacket.SmokeMachineSnapshot machine = this.getSelectedSmokeMachine();
        if (machine != null) {
            guiGraphics.m_280614_(this.f_96547_,
                    this.fitComponentToWidth(this.hubDetailName(StageBoxDeviceId.Kind.SMOKE, machine.pos(),
                            Component.m_237110_("gui.stagebox.smoke_machine_entry", this.selectedSmokeMachineIndex + 1)), 160),
                    244, 38, COLOR_NEON_PINK, false);
            guiGraphics.m_280614_(this.f_96547_,
                    Component.m_237110_("gui.stagebox.smoke_machine_position",
                            machine.pos().m_123341_(), machine.pos().m_123342_(), machine.pos().m_123343_()),
                    244, 48, COLOR_TEXT_MUTED, false);
        }
    }

    /**
     * Draws the spark fountain header, the count and either an empty hint or the selected
     * fountain's name and coordinates. It returns early on an empty list, so no selection text is
     * drawn then.
     */
    private void renderSparkFountainLabels(GuiGraphics guiGraphics) {
        guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.stagebox.spark_fountains"), 130, 38, COLOR_NEON_CYAN, false);
        guiGraphics.m_280614_(this.f_96547_, Component.m_237110_("gui.stagebox.spark_fountain_count", this.sparkFountains.size()), 130, 48, COLOR_TEXT_MUTED, false);
        if (this.sparkFountains.isEmpty()) {
            guiGraphics.m_280554_(this.f_96547_, Component.m_237115_("gui.stagebox.spark_fountains_empty"), 130, 82, 96, 16756912);
            return;
        }
        var selected = getSelectedSparkFountain();
        if (selected != null) {
            guiGraphics.m_280614_(
                    this.f_96547_,
                    fitComponentToWidth(hubDetailName(StageBoxDeviceId.Kind.SPARK, selected.pos(), Component.m_237110_("gui.stagebox.spark_fountain_entry", this.selectedSparkFountainIndex + 1)), 160),
                    244,
                    38,
                    COLOR_NEON_PINK,
                    false
            );
            guiGraphics.m_280614_(
                    this.f_96547_,
                    Component.m_237110_("gui.stagebox.spark_fountain_position", selected.pos().m_123341_(), selected.pos().m_123342_(), selected.pos().m_123343_()),
                    244,
                    48,
                    COLOR_TEXT_MUTED,
                    false
            );
        }
    }

    @Override
    public void m_181908_() {
        super.m_181908_();
        syncStateFromBlockEntity();
        if (this.ledTextBox != null && this.ledTextBox.f_93624_) {
            this.ledTextBox.m_94120_();
        }
        if (this.managerNameBox != null && this.managerNameBox.f_93624_) {
            this.managerNameBox.m_94120_();
        }
        if (this.managerGroupNameBox != null && this.managerGroupNameBox.f_93624_) {
            this.managerGroupNameBox.m_94120_();
        }
        tickDisplayProgress();
        // With no connected speaker, no list requests go out, but button state is still refreshed.
        if (!this.f_97732_.hasConnectedSpeaker()) {
            updateButtonState();
            return;
        }
        // The hub list is not polled while a detail view is open. The counter counts 40 down to 0
        // and then requests, so a request goes out every 41 calls.
        if ((selectedTab == ScreenTab.DEVICES || selectedTab == ScreenTab.MANAGER) && !this.hubDetail) {
            if (this.hubListRefreshTicks <= 0) {
                requestManagerList();
                this.hubListRefreshTicks = 40;
            } else {
                this.hubListRefreshTicks--;
            }
        }
        // Each visible device tab polls on its own counter: a request at 0, then a reset to 20, so
        // one request every 21 calls.
        if (isPixelLightTabVisible()) {
            if (this.pixelListRefreshTicks <= 0) {
                requestPixelLightList();
                this.pixelListRefreshTicks = 20;
            } else {
                this.pixelListRefreshTicks--;
            }
        }
        if (isTrackingSpotlightTabVisible()) {
            if (this.trackingSpotlightListRefreshTicks <= 0) {
                requestTrackingSpotlightList();
                this.trackingSpotlightListRefreshTicks = 20;
            } else {
                this.trackingSpotlightListRefreshTicks--;
            }
        }
        if (isSmokeMachineTabVisible()) {
            if (this.smokeMachineListRefreshTicks <= 0) {
                requestSmokeMachineList();
                this.smokeMachineListRefreshTicks = 20;
            } else {
                this.smokeMachineListRefreshTicks--;
            }
        }
        if (isSparkFountainTabVisible()) {
            if (this.sparkFountainListRefreshTicks <= 0) {
                requestSparkFountainList();
                this.sparkFountainListRefreshTicks = 20;
            } else {
                this.sparkFountainListRefreshTicks--;
            }
        }
        if (isDjControllerTabVisible()) {
            if (this.djControllerListRefreshTicks <= 0) {
                requestDjControllerList();
                this.djControllerListRefreshTicks = 20;
            } else {
                this.djControllerListRefreshTicks--;
            }
        }
        updateButtonState();
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        renderGuidanceSticker(guiGraphics);
        this.m_280072_(guiGraphics, mouseX, mouseY);
    }

    /**
     * Picks the list whose selected row gets the pointer sticker. Each list's viewport starts at a
     * different height, so rows scrolled above it get no marker.
     */
    private void renderGuidanceSticker(GuiGraphics graphics) {
        if (this.selectedTab == ScreenTab.MUSIC) {
            renderSelectedMarker(graphics, this.musicMarkerOnSong ? this.songButtons : this.playlistButtons, this.f_97736_ + (this.musicMarkerOnSong ? SONG_LIST_TOP : PLAYLIST_LIST_TOP));
        } else if (this.selectedTab == ScreenTab.DEVICES && !this.hubQuick && !this.hubDetail) {
            renderSelectedMarker(graphics, this.deviceMarkerOnType || managerSelectedDevice == null ? hubTypeButtons : hubDeviceButtons, this.f_97736_ + HUB_CONTROL_TOP);
        } else if (isDjControllerTabVisible()) {
            renderSelectedMarker(graphics, djControllerButtons, this.f_97736_ + LED_LIST_TOP);
        } else if (this.selectedTab == ScreenTab.MANAGER && !this.hubQuick) {
            renderSelectedMarker(graphics, hubGroupButtons, this.f_97736_ + HUB_CONTROL_TOP);
        }
    }

    /**
     * Marks only the first visible, selected row that lies fully between viewportTop and the
     * content bottom. The sticker sits 18 pixels above the row but never higher than f_97736_ +
     * 40.
     */
    private void renderSelectedMarker(GuiGraphics graphics, List<Button> buttons, int viewportTop) {
        int viewportBottom = this.f_97736_ + contentBottom();
        for (Button button : buttons) {
            if (button.f_93624_
                    && button instanceof StageBoxButton row
                    && row.selected
                    && button.m_252907_() >= viewportTop
                    && button.m_252907_() + button.m_93694_() <= viewportBottom) {
                graphics.m_280411_(GUIDE_POINT_DOWN, button.m_252754_() + 6, Math.max(button.m_252907_() - 18, this.f_97736_ + 40), 30, 30, 0.0F, 0.0F, 512, 512, 512, 512);
                return;
            }
        }
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Escape always reaches the superclass. Any other key matched by f_92092_ is consumed
        // here, so the superclass never acts on it.
        if (keyCode != GLFW.GLFW_KEY_ESCAPE && this.f_96541_.f_91066_.f_92092_.m_90832_(keyCode, scanCode)) {
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Shown only in the device list view, and only when there are more control rows than fit. This
     * is what keeps the divisors in the scrollbar math above zero.
     */
    private boolean hasHubScrollbar() {
        return selectedTab == ScreenTab.DEVICES && !hubQuick && !hubDetail && !hubRenameDevice
                && hubControlTotal > hubControlRows();
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0 && hasHubScrollbar()
                && isInside(mouseX, mouseY, this.f_97735_ + this.f_97726_ - 18, this.f_97736_ + HUB_CONTROL_TOP, 4, hubScrollbarTrackHeight())) {
            // Commits the focused slider's value before the control rows move under it.
            if (this.m_7222_() instanceof HubDeviceSlider slider) {
                slider.commit();
            }
            int trackY = this.f_97736_ + HUB_CONTROL_TOP;
            int travel = hubScrollbarTrackHeight() - hubScrollbarThumbHeight();
            // The divisor is positive here because hasHubScrollbar() requires hubControlTotal >
            // hubControlRows().
            int thumbY = trackY + travel * hubControlScroll / (hubControlTotal - hubControlRows());
            // A press on the thumb keeps the cursor's offset into it, so the thumb does not jump.
            // A press elsewhere on the track centres the thumb on the cursor: with a thumb height
            // of 20 the grab offset is 10.
            hubScrollbarGrabY = (int) mouseY - thumbY;
            if (mouseY < thumbY || mouseY >= thumbY + hubScrollbarThumbHeight()) {
                hubScrollbarGrabY = hubScrollbarThumbHeight() / 2;
            }
            draggingHubScrollbar = true;
            dragHubScrollbar(mouseY);
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Once a drag starts, it follows the pointer anywhere until the button is released, even
        // off the track.
        if (button == 0 && draggingHubScrollbar) {
            dragHubScrollbar(mouseY);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0 && draggingHubScrollbar) {
            draggingHubScrollbar = false;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    private void dragHubScrollbar(double mouseY) {
        // Maps the thumb position back to a row offset. With travel 100, maxScroll 7 and
        // thumbOffset 50: 350 / 100 = 3.5, which rounds to 4.
        int travel = hubScrollbarTrackHeight() - hubScrollbarThumbHeight();
        int maxScroll = hubControlTotal - hubControlRows();
        // Guards the division below when the thumb fills the track or all rows fit.
        if (travel <= 0 || maxScroll <= 0) {
            return;
        }
        int thumbOffset = Mth.m_14045_((int) mouseY - this.f_97736_ - HUB_CONTROL_TOP - hubScrollbarGrabY, 0, travel);
        int scroll = Math.round((float) (thumbOffset * maxScroll) / travel);
        // Buttons are rebuilt only when the row offset really changes.
        if (scroll != hubControlScroll) {
            hubControlScroll = scroll;
            updateButtonState();
        }
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Positive delta moves toward the start of a list, any other value toward the end. Only
        // the direction is used, never the size.
        int step = delta > 0 ? -1 : 1;
        int legacyContentHeight = 184;
        boolean insideHub = isInside(mouseX, mouseY, this.f_97735_ + 8, this.f_97736_ + CONTENT_TOP, this.f_97726_ - 16, contentBottom() - CONTENT_TOP);
        // Quick hub: each column scrolls its own list.
        if ((selectedTab == ScreenTab.MANAGER || selectedTab == ScreenTab.DEVICES) && hubQuick) {
            if (!insideHub) {
                return super.m_6050_(mouseX, mouseY, delta);
            }
            // Column borders in the quick hub are at x offsets 143 and 276 from f_97735_.
            if (mouseX < this.f_97735_ + 143) {
                scrollQuickAvailable(step);
            } else if (mouseX < this.f_97735_ + 276) {
                scrollQuickSelected(step);
            } else {
                scrollQuickSettings(step);
            }
            return true;
        }
        // Manager: groups, available devices and members scroll separately.
        if (selectedTab == ScreenTab.MANAGER) {
            if (!insideHub) {
                return super.m_6050_(mouseX, mouseY, delta);
            }
            if (mouseX < this.f_97735_ + 120) {
                scrollHubGroups(step);
            } else if (mouseX < this.f_97735_ + 258) {
                scrollHubAvailable(step);
            } else {
                scrollHubMembers(step);
            }
            return true;
        }
        // Device hub: the middle column scrolls the device list, the right
        // column scrolls the control rows.
        if (selectedTab == ScreenTab.DEVICES) {
            if (!hubDetail) {
                if (!insideHub) {
                    return super.m_6050_(mouseX, mouseY, delta);
                }
                // Inside the hub, a wheel event is consumed even when it falls in no scrollable
                // column.
                if (mouseX >= this.f_97735_ + 120 && mouseX < this.f_97735_ + 258) {
                    scrollHubDevices(step);
                } else if (mouseX >= this.f_97735_ + 258 && mouseY >= this.f_97736_ + HUB_CONTROL_TOP
                        && mouseY < this.f_97736_ + HUB_CONTROL_TOP + hubControlRows() * ROW_STEP
                        && !hubRenameDevice) {
                    if (this.m_7222_() instanceof HubDeviceSlider slider) {
                        slider.commit();
                    }
                    // Math.max keeps the upper bound at 0 when all rows fit, so the scroll stays
                    // at 0.
                    hubControlScroll = Mth.m_14045_(hubControlScroll + step, 0, Math.max(0, hubControlTotal - hubControlRows()));
                    updateButtonState();
                }
                return true;
            }
            // The detail view keeps the older fixed layout with a content height of 184.
            if (isInside(mouseX, mouseY, this.f_97735_ + 8, this.f_97736_ + CONTENT_TOP, SIDEBAR_WIDTH, legacyContentHeight)) {
                scrollDeviceTypes(delta > 0 ? -1 : 1);
                return true;
            }
            if (selectedDeviceType == DeviceType.LED_SCREEN
                    && isInside(mouseX, mouseY, this.f_97735_ + DEVICE_CONTENT_LEFT, this.f_97736_ + CONTENT_TOP, 108, legacyContentHeight)) {
                scrollLedScreens(delta > 0 ? -1 : 1);
                return true;
            }
            if (selectedDeviceType == DeviceType.PIXEL_LIGHT
                    && isInside(mouseX, mouseY, this.f_97735_ + DEVICE_CONTENT_LEFT, this.f_97736_ + CONTENT_TOP, 108, legacyContentHeight)) {
                scrollPixelGroups(delta > 0 ? -1 : 1);
                return true;
            }
            if (selectedDeviceType == DeviceType.TRACKING_SPOTLIGHT
                    && isInside(mouseX, mouseY, this.f_97735_ + DEVICE_CONTENT_LEFT, this.f_97736_ + CONTENT_TOP, 108, legacyContentHeight)) {
                scrollTrackingSpotlights(delta > 0 ? -1 : 1);
                return true;
            }
            if (selectedDeviceType == DeviceType.SMOKE_MACHINE
                    && isInside(mouseX, mouseY, this.f_97735_ + DEVICE_CONTENT_LEFT, this.f_97736_ + CONTENT_TOP, 108, legacyContentHeight)) {
                scrollSmokeMachines(delta > 0 ? -1 : 1);
                return true;
            }
            if (selectedDeviceType == DeviceType.SPARK_FOUNTAIN
                    && isInside(mouseX, mouseY, this.f_97735_ + DEVICE_CONTENT_LEFT, this.f_97736_ + CONTENT_TOP, 108, legacyContentHeight)) {
                scrollSparkFountains(delta > 0 ? -1 : 1);
                return true;
            }
            if (selectedDeviceType == DeviceType.DJ_CONTROLLER
                    && isInside(mouseX, mouseY, this.f_97735_ + DEVICE_CONTENT_LEFT, this.f_97736_ + CONTENT_TOP, 108, legacyContentHeight)) {
                scrollDjControllers(delta > 0 ? -1 : 1);
                return true;
            }
            return super.m_6050_(mouseX, mouseY, delta);
        }
        // Only the music tab reaches this point: playlists on the left, songs to the right.
        if (isInside(mouseX, mouseY, this.f_97735_ + 8, this.f_97736_ + CONTENT_TOP, 122, contentBottom() - CONTENT_TOP)) {
            scrollPlaylists(delta > 0 ? -1 : 1);
            return true;
        }
        if (isInside(mouseX, mouseY, this.f_97735_ + 132, this.f_97736_ + CONTENT_TOP, 174 + musicMiddleExtra(), contentBottom() - CONTENT_TOP)) {
            scrollSongs(delta > 0 ? -1 : 1);
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    private void reloadLibrary() {
        this.musicLibrary = StageBoxMusicLibrary.scanLibrary();
    }

    private void syncStateFromBlockEntity() {
        // The menu's values come first. If the block entity is found at the menu's position, its
        // volume replaces this one.
        this.volumePercent = this.f_97732_.getVolumePercent();
        this.playbackState = this.f_97732_.getPlaybackState();
        if (this.volumeSlider != null && !this.volumeSlider.m_93696_()) {
            this.volumeSlider.setVolumePercent(this.volumePercent);
        }

        if (this.f_96541_ != null
                && this.f_96541_.f_91073_ != null
                && this.f_96541_.f_91073_.m_7702_(this.f_97732_.getBlockPos()) instanceof StageBoxSpeakerBlockEntity blockEntity) {
            this.selectedPlaylistName = blockEntity.getSelectedPlaylistName();
            this.selectedSongPath = blockEntity.getSelectedSongPath();
            this.playingPlaylistName = blockEntity.getPlayingPlaylistName();
            this.playingSongPath = blockEntity.getPlayingSongPath();
            this.volumePercent = blockEntity.getVolumePercent();
            this.autoPaused = blockEntity.isAutoPaused();
            this.durationTicks = resolveDurationTicks(blockEntity.getPlayingDurationTicks(), this.playingSongPath);
            int syncedPlaybackTicks = blockEntity.getPlaybackTicks();
            int syncedPlaybackRevision = blockEntity.getPlaybackRevision();
            // Only take over the server position when it actually changed, so local ticking is not reset.
            if (syncedPlaybackRevision != this.lastSyncedPlaybackRevision || syncedPlaybackTicks != this.lastSyncedPlaybackTicks) {
                this.displayPlaybackTicks = clampPlaybackTicks(syncedPlaybackTicks);
                this.lastSyncedPlaybackTicks = syncedPlaybackTicks;
                this.lastSyncedPlaybackRevision = syncedPlaybackRevision;
            }

            if (this.volumeSlider != null && !this.volumeSlider.m_93696_()) {
                this.volumeSlider.setVolumePercent(this.volumePercent);
            }
            // While the user is seeking, the synced position is not pushed into the progress
            // slider, so the drag is not overwritten.
            if (this.progressSlider != null && !this.progressSlider.isSeeking()) {
                this.progressSlider.setProgressTicks(this.displayPlaybackTicks, this.durationTicks);
            }
        }
    }

    private void tickDisplayProgress() {
        // Advances the local position one step per call, but only while playing, not auto-paused
        // and with a known duration. Syncs from the block entity correct any drift.
        if (!this.playbackState.isPlaying() || this.autoPaused || this.durationTicks <= 0) {
            return;
        }
        if (this.progressSlider != null && this.progressSlider.isSeeking()) {
            return;
        }
        this.displayPlaybackTicks = clampPlaybackTicks(this.displayPlaybackTicks + 1);
        if (this.progressSlider != null) {
            this.progressSlider.setProgressTicks(this.displayPlaybackTicks, this.durationTicks);
        }
    }

    /**
     * Keeps the browsed playlist if it still exists. Otherwise it falls back to the selected
     * playlist, then the first playlist, and finally to "" when the library has none.
     */
    private void ensureBrowsePlaylist() {
        if (!this.browsePlaylistName.isBlank() && this.musicLibrary.findPlaylist(this.browsePlaylistName) != null) {
            return;
        }
        if (!this.selectedPlaylistName.isBlank() && this.musicLibrary.findPlaylist(this.selectedPlaylistName) != null) {
            this.browsePlaylistName = this.selectedPlaylistName;
            return;
        }
        this.browsePlaylistName = this.musicLibrary.playlists().isEmpty() ? "" : this.musicLibrary.playlists().get(0).name();
    }

    private void rebuildSongList() {
        ensureBrowsePlaylist();
        rebuildPlaylistList();
        List<StageBoxMusicLibrary.MusicSong> rebuiltSongs = new ArrayList<>();
        String filter = getSearchFilter();
        for (StageBoxMusicLibrary.MusicSong song : this.musicLibrary.songsForPlaylist(this.browsePlaylistName)) {
            if (matchesSearch(song, filter)) {
                rebuiltSongs.add(song);
            }
        }
        // Sorts case-insensitively by display name with Locale.ROOT, so the order does not depend
        // on the default locale.
        rebuiltSongs.sort(Comparator.comparing(song -> song.displayName().toLowerCase(Locale.ROOT)));
        if (this.shuffleSongs) {
            // Walks from the last index down, swapping each entry with one picked by the screen's
            // random source. This replaces the sorted order, and a new order is drawn on every
            // rebuild.
            for (int i = rebuiltSongs.size() - 1; i > 0; i--) {
                int swapIndex = this.random.m_188503_(i + 1);
                StageBoxMusicLibrary.MusicSong current = rebuiltSongs.get(i);
                rebuiltSongs.set(i, rebuiltSongs.get(swapIndex));
                rebuiltSongs.set(swapIndex, current);
            }
        }
        this.visibleSongs = List.copyOf(rebuiltSongs);
        // Clamps the scroll after the list shrinks. With 12 songs and 8 rows the maximum is 4, and
        // an empty list resets it to 0.
        this.songScroll = Mth.m_14045_(this.songScroll, 0, Math.max(0, this.visibleSongs.size() - this.songRows));
    }

    private void rebuildPlaylistList() {
        String filter = getSearchFilter();
        List<StageBoxMusicLibrary.MusicPlaylist> rebuiltPlaylists = new ArrayList<>();
        for (StageBoxMusicLibrary.MusicPlaylist playlist : this.musicLibrary.playlists()) {
            if (matchesSearch(playlist, filter)) {
                rebuiltPlaylists.add(playlist);
            }
        }
        this.visiblePlaylists = List.copyOf(rebuiltPlaylists);
        // Same clamp as for songs, using playlistRows.
        this.playlistScroll = Mth.m_14045_(this.playlistScroll, 0, Math.max(0, this.visiblePlaylists.size() - this.playlistRows));
    }

    private String getSearchFilter() {
        // With no search box the filter is "". The text is trimmed and lowercased with Locale.ROOT
        // before matching.
        return this.searchBox == null ? "" : this.searchBox.m_94155_().trim().toLowerCase(Locale.ROOT);
    }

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
        boolean connected = f_97732_.hasConnectedSpeaker();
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
        if (!f_97732_.hasConnectedSpeaker()) {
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

    private enum ButtonStyle {
        PRIMARY,
        SECONDARY,
        DANGER,
        LIST,
        SMALL,
        TAB
    }

    private enum GroupIcon {
        CREATE,
        RENAME,
        DELETE,
        QUICK,
        POWER_ON,
        POWER_OFF,
        SYNC_ON,
        SYNC_OFF
    }

    private void initHubWidgets() {
        int left = f_97735_;
        int top = f_97736_;

        addHubRows(hubTypeButtons, StageBoxDeviceId.Kind.values().length + 1, left + 12, top + HUB_CONTROL_TOP, 104, this::selectHubType);
        // Shares the space between row 53 and contentBottom() among the kind buttons plus one
        // extra, with slots never taller than 20. For 5 buttons and 80 pixels that gives 16-pixel
        // slots and 14-pixel buttons.
        int typeSlot = Math.min(ROW_STEP, (contentBottom() - HUB_CONTROL_TOP) / hubTypeButtons.size());
        for (int i = 0; i < hubTypeButtons.size(); i++) {
            hubTypeButtons.get(i).m_253211_(top + HUB_CONTROL_TOP + i * typeSlot);
            // Buttons are 2 pixels shorter than their slot, leaving a gap between rows.
            hubTypeButtons.get(i).setHeight(Math.min(18, typeSlot - 2));
        }
        int rowTop = 59;
        // The nav row sits directly below the last device row, since rows are 20 pixels apart.
        int navY = rowTop + hubDeviceRows() * ROW_STEP;
        addHubRows(hubDeviceButtons, hubDeviceRows(), left + 122, top + rowTop, 130, this::selectHubDevice);
        hubDevicePrevButton = addManagerButton("^", left + 122, top + navY, 30,
                btn -> scrollHubDevices(-1), ButtonStyle.SMALL);
        hubDeviceNextButton = addManagerButton("v", left + 155, top + navY, 30,
                btn -> scrollHubDevices(1), ButtonStyle.SMALL);
        addManagerButton("refresh", left + 188, top + navY, 64, btn -> requestManagerList(), ButtonStyle.SECONDARY);
        hubQuickButton = addManagerButton("quick_adjust", left + 122, top + navY + 19, 130,
                btn -> openQuickAdjust(false), ButtonStyle.PRIMARY);
        // The device controls and sliders below are all created at the same anchor, row 53 beside
        // the device list.
        hubPowerButton = addManagerButton("power_on", left + HUB_CONTROL_X, top + HUB_CONTROL_TOP, hubControlWidth(),
                btn -> changeHubDevice(StageBoxDeviceControl.Command.POWER), ButtonStyle.PRIMARY);
        hubSyncButton = addManagerButton("sync_on", left + HUB_CONTROL_X, top + HUB_CONTROL_TOP, hubControlWidth(),
                btn -> changeHubDevice(StageBoxDeviceControl.Command.SYNC), ButtonStyle.SECONDARY);
        hubColorButton = addManagerButton("color", left + HUB_CONTROL_X, top + HUB_CONTROL_TOP, hubControlWidth(),
                btn -> changeHubDevice(StageBoxDeviceControl.Command.COLOR), ButtonStyle.SECONDARY);
        hubEffectButton = addManagerButton("effect", left + HUB_CONTROL_X, top + HUB_CONTROL_TOP, hubControlWidth(),
                btn -> changeHubDevice(StageBoxDeviceControl.Command.EFFECT), ButtonStyle.SECONDARY);
        hubSpreadButton = addManagerButton("spread_on", left + HUB_CONTROL_X, top + HUB_CONTROL_TOP, hubControlWidth(),
                btn -> changeHubDevice(StageBoxDeviceControl.Command.SPREAD), ButtonStyle.SECONDARY);
        hubSpeedSlider = addHubSlider(StageBoxDeviceControl.Command.SPEED);
        hubBrightnessSlider = addHubSlider(StageBoxDeviceControl.Command.BRIGHTNESS);
        hubBeamSizeSlider = addHubSlider(StageBoxDeviceControl.Command.BEAM_SIZE);
        hubBeamRangeSlider = addHubSlider(StageBoxDeviceControl.Command.BEAM_RANGE);
        hubRenameButton = addManagerButton("rename_device", left + HUB_CONTROL_X, top + hubRenameY(), f_97726_ - 272,
                btn -> beginHubRename(), ButtonStyle.SECONDARY);
        managerNameBox = new EditBox(f_96547_, left + HUB_CONTROL_X, top + HUB_CONTROL_TOP, f_97726_ - 272, 18,
                Component.m_237115_("gui.stagebox.manager.name_hint"));
        managerNameBox.m_94199_(StageBoxDeviceData.MAX_NAME_LENGTH);
        managerNameBox.m_94151_(value -> updateHubButtons());
        managerWidgets.add(m_142416_(managerNameBox));
        hubNameSaveButton = addManagerButton("save", left + HUB_CONTROL_X, top + 75, 72,
                btn -> saveHubRename(), ButtonStyle.PRIMARY);
        // Leaving device rename only clears the mode; nothing is sent.
        hubNameCancelButton = addManagerButton("back", left + 336, top + 75, 72,
                btn -> {
                    hubRenameDevice = false;
                    updateButtonState();
                }, ButtonStyle.SECONDARY);
        int groupActionsY = groupActionTop();
        addHubRows(hubGroupButtons, groupRows(), left + 12, top + HUB_CONTROL_TOP, 106, this::selectHubGroup);
        hubGroupPrevButton = addManagerButton("^", left + 12, top + groupActionsY, 30,
                btn -> scrollHubGroups(-1), ButtonStyle.SMALL);
        hubGroupNextButton = addManagerButton("v", left + 45, top + groupActionsY, 30,
                btn -> scrollHubGroups(1), ButtonStyle.SMALL);
        hubCreateButton = addManagerButton("create_group", left + 12, top + groupActionsY + 22, 106,
                btn -> beginHubGroupName(1), ButtonStyle.PRIMARY);
        hubGroupRenameButton = addManagerButton("rename_short", left + 12, top + groupActionsY + 43, 52,
                btn -> beginHubGroupName(2), ButtonStyle.SECONDARY);
        hubDeleteButton = addManagerButton("delete_group", left + 66, top + groupActionsY + 43, 52,
                btn -> deleteHubGroup(), ButtonStyle.DANGER);
        hubGroupQuickButton = addManagerButton("quick_adjust", left + 12, top + groupActionsY + 63, 106,
                btn -> openQuickAdjust(true), ButtonStyle.PRIMARY);
        managerGroupNameBox = new EditBox(f_96547_, left + 12, top + groupActionsY + 22, 106, 18,
                Component.m_237115_("gui.stagebox.manager.group_name_hint"));
        managerGroupNameBox.m_94199_(StageBoxDeviceData.MAX_NAME_LENGTH);
        managerGroupNameBox.m_257771_(Component.m_237115_("gui.stagebox.manager.group_name_placeholder"));
        managerGroupNameBox.m_94151_(value -> updateHubButtons());
        managerWidgets.add(m_142416_(managerGroupNameBox));
        // Save and back take the same row and width as rename and delete, in the same column.
        hubGroupNameSaveButton = addManagerButton("save", left + 12, top + groupActionsY + 43, 52,
                btn -> saveHubGroupName(), ButtonStyle.PRIMARY);
        hubGroupNameCancelButton = addManagerButton("back", left + 66, top + groupActionsY + 43, 52,
                btn -> {
                    hubGroupNameMode = 0;
                    updateHubButtons();
                }, ButtonStyle.SECONDARY);
        int listY = listNavY(availableRows());
        addHubRows(hubAvailableButtons, availableRows(), left + 124, top + HUB_CONTROL_TOP, 130, this::addHubMember);
        hubAvailablePrevButton = addManagerButton("^", left + 124, top + listY, 30,
                btn -> scrollHubAvailable(-1), ButtonStyle.SMALL);
        hubAvailableNextButton = addManagerButton("v", left + 157, top + listY, 30,
                btn -> scrollHubAvailable(1), ButtonStyle.SMALL);
        int groupControlsY = memberActionTop();
        // Two buttons share the member column with a 2-pixel gap. A width of 130 gives 64 each,
        // with the second at x 262 + 2 + 64.
        int compactControlW = (groupMemberWidth() - 2) / 2;
        boolean stackGroupSyncButtons = stackGroupSyncButtons();
        addHubRows(hubMemberButtons, memberRows(), left + 262, top + HUB_CONTROL_TOP, groupMemberWidth(), this::removeHubMember);
        hubMemberPrevButton = addManagerButton("^", left + 262, top + groupControlsY, 30,
                btn -> scrollHubMembers(-1), ButtonStyle.SMALL);
        hubMemberNextButton = addManagerButton("v", left + 295, top + groupControlsY, 30,
                btn -> scrollHubMembers(1), ButtonStyle.SMALL);
        hubGroupPowerOnButton = addManagerButton("all_power_on", left + 262, top + groupControlsY + 22, compactControlW,
                btn -> commandHubGroup(StageBoxDeviceControl.Command.POWER, 1), ButtonStyle.PRIMARY);
        hubGroupPowerOffButton = addManagerButton("all_power_off", left + 264 + compactControlW, top + groupControlsY + 22, compactControlW,
                btn -> commandHubGroup(StageBoxDeviceControl.Command.POWER, 0), ButtonStyle.DANGER);
        // When stacked, the sync buttons span the full column and sync off moves down one row to
        // 63; otherwise they sit side by side at 43.
        hubGroupSyncOnButton = addManagerButton("sync_on", left + 262, top + groupControlsY + 43,
                stackGroupSyncButtons ? groupMemberWidth() : compactControlW,
                btn -> commandHubGroup(StageBoxDeviceControl.Command.SYNC, 1), ButtonStyle.SECONDARY);
        hubGroupSyncOffButton = addManagerButton("sync_off", stackGroupSyncButtons ? left + 262 : left + 264 + compactControlW,
                top + groupControlsY + (stackGroupSyncButtons ? 63 : 43),
                stackGroupSyncButtons ? groupMemberWidth() : compactControlW,
                btn -> commandHubGroup(StageBoxDeviceControl.Command.SYNC, 0), ButtonStyle.SECONDARY);
        // The group buttons show compact labels and put the full text in the tooltip.
        hubGroupRenameButton.m_93666_(Component.m_237115_("gui.stagebox.manager.rename_compact"));
        hubGroupRenameButton.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.stagebox.manager.rename_short")));
        hubDeleteButton.m_93666_(Component.m_237115_("gui.stagebox.manager.delete_compact"));
        hubDeleteButton.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.stagebox.manager.delete_group")));
        hubGroupQuickButton.m_93666_(Component.m_237115_("gui.stagebox.manager.quick_compact"));
        hubGroupQuickButton.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.stagebox.manager.quick_adjust")));
        hubGroupSyncOnButton.m_93666_(Component.m_237115_("gui.stagebox.manager.sync_enable_compact"));
        hubGroupSyncOnButton.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.stagebox.manager.sync_on")));
        hubGroupSyncOffButton.m_93666_(Component.m_237115_("gui.stagebox.manager.sync_disable_compact"));
        hubGroupSyncOffButton.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.stagebox.manager.sync_off")));
        markGroupButton(hubCreateButton, GroupIcon.CREATE);
        markGroupButton(hubGroupRenameButton, GroupIcon.RENAME);
        markGroupButton(hubDeleteButton, GroupIcon.DELETE);
        markGroupButton(hubGroupQuickButton, GroupIcon.QUICK);
        // A null icon marks these buttons without a group icon.
        markGroupButton(hubGroupNameSaveButton, null);
        markGroupButton(hubGroupNameCancelButton, null);
        markGroupButton(hubGroupPowerOnButton, GroupIcon.POWER_ON);
        markGroupButton(hubGroupPowerOffButton, GroupIcon.POWER_OFF);
        markGroupButton(hubGroupSyncOnButton, GroupIcon.SYNC_ON);
        markGroupButton(hubGroupSyncOffButton, GroupIcon.SYNC_OFF);
        for (Button button : hubAvailableButtons) markGroupButton(button, null);
        for (Button button : hubMemberButtons) markGroupButton(button, null);
        int quickNavY = listNavY(quickRows());
        // Apply and back split the settings column with a 4-pixel gap. A width of 120 gives 58
        // each, with back at x 282 + 58.
        int settingButtonW = (quickSettingWidth() - 4) / 2;
        addHubRows(hubQuickAvailableButtons, quickRows(), left + 12, top + HUB_CONTROL_TOP, 128, this::addQuickDevice);
        addHubRows(hubQuickSelectedButtons, quickRows(), left + 145, top + HUB_CONTROL_TOP, 128, this::removeQuickDevice);
        addHubRows(hubQuickSettingButtons, quickRows(), left + 278, top + HUB_CONTROL_TOP, quickSettingWidth(), this::changeQuickSetting);
        hubQuickAvailablePrevButton = addManagerButton("^", left + 12, top + quickNavY, 30,
                btn -> scrollQuickAvailable(-1), ButtonStyle.SMALL);
        hubQuickAvailableNextButton = addManagerButton("v", left + 45, top + quickNavY, 30,
                btn -> scrollQuickAvailable(1), ButtonStyle.SMALL);
        hubQuickSelectedPrevButton = addManagerButton("^", left + 145, top + quickNavY, 30,
                btn -> scrollQuickSelected(-1), ButtonStyle.SMALL);
        hubQuickSelectedNextButton = addManagerButton("v", left + 178, top + quickNavY, 30,
                btn -> scrollQuickSelected(1), ButtonStyle.SMALL);
        hubQuickSettingPrevButton = addManagerButton("^", left + 278, top + quickNavY, 30,
                btn -> scrollQuickSettings(-1), ButtonStyle.SMALL);
        hubQuickSettingNextButton = addManagerButton("v", left + 311, top + quickNavY, 30,
                btn -> scrollQuickSettings(1), ButtonStyle.SMALL);
        hubQuickApplyButton = addManagerButton("apply", left + 278, top + quickNavY + 22, settingButtonW,
                btn -> applyQuickAdjust(), ButtonStyle.PRIMARY);
        hubQuickBackButton = addManagerButton("back", left + 282 + settingButtonW, top + quickNavY + 22, settingButtonW,
                btn -> {
                    hubQuick = false;
                    // Leaving quick adjust discards pending values but keeps the selected devices.
                    quickDirty.clear();
                    updateButtonState();
                }, ButtonStyle.SECONDARY);
        hubDetailBackButton = addManagerButton("back", left + 12, top + HUB_CONTROL_TOP, 104,
                btn -> {
                    // Leaving the detail view clears its target, asks for a new list, and rebuilds
                    // the page widgets before updating the buttons.
                    hubDetail = false;
                    hubDetailTarget = null;
                    requestManagerList();
                    rebuildPageWidgets();
                    updateButtonState();
                }, ButtonStyle.SECONDARY);
    }

    /**
     * Lays out count list rows 20 pixels apart. Each row's click handler gets its own row index,
     * which is copied into a local so every lambda captures a different value.
     */
    private void addHubRows(List<Button> rows, int count, int x, int y, int width, IntConsumer onRow) {
        for (int i = 0; i < count; i++) {
            int row = i;
            rows.add(addManagerButton("", x, y + i * ROW_STEP, width, btn -> onRow.accept(row), ButtonStyle.LIST));
        }
    }

    /**
     * Only StageBoxButton instances take an icon; other buttons are left unchanged.
     */
    private static void markGroupButton(Button button, GroupIcon icon) {
        if (button instanceof StageBoxButton stageButton) stageButton.setGroupFeedback(icon);
    }

    /**
     * Applies a device list from the server, but only when it is for this screen's speaker
     * position; lists for any other speaker are ignored. Clears any selection that no longer
     * exists and rebuilds every index before refreshing the buttons.
     */
    public void handleManagerList(StageBoxDevicePackets.ListState packet) {
        if (!f_97732_.getBlockPos().equals(packet.speakerPos())) return;
        managerRevision = packet.revision();
        managerTruncated = packet.truncated();
        List<StageBoxDevicePackets.Device> deviceList = new ArrayList<>(packet.devices());
        // Sorts by kind order, then x, y and z, so rows and per-kind numbers stay stable no matter
        // what order the packet lists devices in.
        deviceList.sort(Comparator
                .comparing((StageBoxDevicePackets.Device device) -> device.id().kind().ordinal())
                .thenComparingInt(device -> device.id().pos().m_123341_())
                .thenComparingInt(device -> device.id().pos().m_123342_())
                .thenComparingInt(device -> device.id().pos().m_123343_()));
        // Map.copyOf and List.copyOf reject null entries, so a device with a null id makes this
        // update throw.
        managerDevices = List.copyOf(deviceList);
        // Duplicate ids keep only the last device here, while managerDevices still holds every
        // entry.
        Map<StageBoxDeviceId, StageBoxDevicePackets.Device> deviceIndex = new HashMap<>();
        for (StageBoxDevicePackets.Device device : deviceList) deviceIndex.put(device.id(), device);
        managerDeviceIndex = Map.copyOf(deviceIndex);
        managerGroups = packet.groups();
        if (managerSelectedDevice != null && deviceById(managerSelectedDevice) == null) managerSelectedDevice = null;
        if (managerSelectedGroup != null && selectedManagerGroup() == null) {
            managerSelectedGroup = null;
            hubGroupNameMode = 0;
        }
        // Quick adjust keeps only devices that are still listed and online. If any were dropped,
        // the pending setting changes are discarded rather than applied to a different set.
        boolean quickChanged = quickSelected.removeIf(id -> {
            StageBoxDevicePackets.Device device = deviceById(id);
            return device == null || !device.online();
        });
        if (quickChanged) quickDirty.clear();
        // Numbers each device within its kind, starting at 1 and following the sort order. For
        // three lights and one speaker, the lights get 1, 2 and 3 and the speaker gets 1.
        Map<StageBoxDeviceId, Integer> ordinals = new HashMap<>();
        EnumMap<StageBoxDeviceId.Kind, Integer> counts = new EnumMap<>(StageBoxDeviceId.Kind.class);
        for (StageBoxDevicePackets.Device device : deviceList) {
            int next = counts.merge(device.id().kind(), 1, Integer::sum);
            ordinals.put(device.id(), next);
        }
        managerOrdinals = Map.copyOf(ordinals);
        // Refills the rename boxes with the server's current names only while a rename is active
        // and the box's m_93696_ check is false, so the list update does not overwrite it
        // otherwise.
        if (hubRenameDevice && managerNameBox != null && !managerNameBox.m_93696_() && selectedManagerDevice() != null)
            managerNameBox.m_94144_(managerEditableDeviceName(selectedManagerDevice()));
        if (hubGroupNameMode == 2 && managerGroupNameBox != null && !managerGroupNameBox.m_93696_() && selectedManagerGroup() != null)
            managerGroupNameBox.m_94144_(selectedManagerGroup().name());
        updateButtonState();
    }

    /**
     * Every manager button is 18 pixels tall and is recorded in managerWidgets along with the edit
     * boxes and sliders.
     */
    private Button addManagerButton(String key, int x, int y, int width, Button.OnPress press, ButtonStyle style) {
        // Empty row labels and the arrow glyphs are shown as-is; everything else is a translation key
        Component text = key.isEmpty() || key.equals("^") || key.equals("v")
                ? Component.m_237113_(key) : Component.m_237115_("gui.stagebox.manager." + key);
        Button button = addStageBoxButton(text, x, y, width, 18, press, style);
        managerWidgets.add(button);
        return button;
    }

    /**
     * Sliders start at the same anchor as the device control buttons and are registered in
     * managerWidgets.
     */
    private HubDeviceSlider addHubSlider(StageBoxDeviceControl.Command command) {
        HubDeviceSlider slider = new HubDeviceSlider(f_97735_ + HUB_CONTROL_X, f_97736_ + HUB_CONTROL_TOP, hubControlWidth(), 18, command);
        managerWidgets.add(m_142416_(slider));
        return slider;
    }

    /**
     * Does nothing when no speaker is connected, so the current list stays as it is.
     */
    private void requestManagerList() {
        if (f_97732_.hasConnectedSpeaker()) StageBoxNetwork.sendToServer(StageBoxDevicePackets.Request.list(f_97732_.getBlockPos()));
    }

    /**
     * Drops the request with no feedback when more than 256 members are given or no speaker is
     * connected. Every request carries the last received list revision.
     */
    private void sendHubRequest(StageBoxDevicePackets.Action action, StageBoxDeviceId deviceId,
                                UUID groupId, String name, List<StageBoxDeviceId> members,
                                StageBoxDeviceControl.Command command, int value) {
        if (members.size() > StageBoxDeviceData.MAX_MEMBERS || !f_97732_.hasConnectedSpeaker()) return;
        StageBoxNetwork.sendToServer(new StageBoxDevicePackets.Request(f_97732_.getBlockPos(), action, deviceId,
                groupId, null, name, members, command, value, managerRevision));
    }

    /**
     * A null id returns null instead of reaching the map lookup.
     */
    private StageBoxDevicePackets.Device deviceById(StageBoxDeviceId id) {
        return id == null ? null : managerDeviceIndex.get(id);
    }

    private StageBoxDevicePackets.Device selectedManagerDevice() {
        return deviceById(managerSelectedDevice);
    }

    /**
     * Upper limit on how many devices quick adjust can hold at once.
     */
    private static final int MAX_QUICK_DEVICES = 256;

    /**
     * Resolved by id from the latest group list on every call, so a group that has gone returns
     * null, and callers must check it.
     */
    private StageBoxDevicePackets.Group selectedManagerGroup() {
        if (managerSelectedGroup == null) return null;
        for (StageBoxDevicePackets.Group group : managerGroups)
            if (group.id().equals(managerSelectedGroup)) return group;
        return null;
    }

    /**
     * Every device of the current hubKind, including offline ones.
     */
    private List<StageBoxDevicePackets.Device> hubDevices() {
        List<StageBoxDevicePackets.Device> out = new ArrayList<>();
        for (StageBoxDevicePackets.Device device : managerDevices)
            if (device.id().kind() == hubKind) out.add(device);
        return out;
    }

    /**
     * Only online devices not yet in the selected group. This returns an empty list when no group
     * is selected.
     */
    private List<StageBoxDevicePackets.Device> hubAvailable() {
        StageBoxDevicePackets.Group group = selectedManagerGroup();
        if (group == null) return List.of();
        List<StageBoxDevicePackets.Device> out = new ArrayList<>();
        for (StageBoxDevicePackets.Device device : managerDevices)
            if (device.online() && !group.members().contains(device.id())) out.add(device);
        return out;
    }

    /**
     * Members in managerDevices order, online or not. Ids with no matching device are left out.
     */
    private List<StageBoxDevicePackets.Device> hubMembers() {
        StageBoxDevicePackets.Group group = selectedManagerGroup();
        if (group == null) return List.of();
        List<StageBoxDevicePackets.Device> out = new ArrayList<>();
        for (StageBoxDevicePackets.Device device : managerDevices)
            if (group.members().contains(device.id())) out.add(device);
        return out;
    }

    private List<StageBoxDevicePackets.Device> quickAvailable() {
        List<StageBoxDevicePackets.Device> out = new ArrayList<>();
        for (StageBoxDevicePackets.Device device : managerDevices)
            if (device.online() && !quickSelected.contains(device.id())) out.add(device);
        return out;
    }

    private List<StageBoxDevicePackets.Device> quickChosen() {
        List<StageBoxDevicePackets.Device> out = new ArrayList<>();
        // Walks quickSelected in insertion order. Ids whose device is missing or offline are
        // skipped but stay in the set.
        for (StageBoxDeviceId id : quickSelected) {
            StageBoxDevicePackets.Device device = deviceById(id);
            if (device != null && device.online()) out.add(device);
        }
        return out;
    }
    private static Component managerKindName(StageBoxDeviceId.Kind kind) {
        return Component.m_237115_("gui.stagebox.manager.type_" + kind.name().toLowerCase(Locale.ROOT));
    }

    private static boolean hasDefaultDeviceName(StageBoxDevicePackets.Device device) {
        // A name counts as default only if it equals the kind label, a space and the pos value
        // exactly. A user name that happens to match is treated as default too.
        return device.name().equals(device.id().kind().label() + " " + device.id().pos().m_123344_());
    }

    private static String managerEditableDeviceName(StageBoxDevicePackets.Device device) {
        // Default names open the rename box empty, so the box never shows the generated text as if
        // the user had typed it.
        return hasDefaultDeviceName(device) ? "" : device.name();
    }

    private Component managerDeviceName(StageBoxDevicePackets.Device device) {
        if (hasDefaultDeviceName(device)) {
            return Component.m_237110_("gui.stagebox.manager.default_device_name",
                    managerKindName(device.id().kind()), managerOrdinals.getOrDefault(device.id(), 1));
        }
        return Component.m_237113_(device.name());
    }

    private Component hubDetailName(StageBoxDeviceId.Kind kind, BlockPos pos, Component fallback) {
        StageBoxDevicePackets.Device device = deviceById(new StageBoxDeviceId(kind, pos));
        return device == null ? fallback : managerDeviceName(device);
    }

    private void selectHubType(int row) {
        // Row numbers past the last Kind stand for the DJ controller entry. This test must come
        // before the range check below, which would otherwise reject it.
        if (row == StageBoxDeviceId.Kind.values().length) {
            selectedDeviceType = DeviceType.DJ_CONTROLLER;
            hubDetail = true;
            hubDetailTarget = null;
            requestDjControllerList();
            rebuildPageWidgets();
            updateButtonState();
            return;
        }
        if (row < 0 || row >= StageBoxDeviceId.Kind.values().length) return;
        deviceMarkerOnType = true;
        hubKind = StageBoxDeviceId.Kind.values()[row];
        managerSelectedDevice = null;
        hubDeviceScroll = 0;
        hubControlScroll = 0;
        hubRenameDevice = false;
        rebuildPageWidgets();
        updateButtonState();
    }

    private void selectHubDevice(int row) {
        List<StageBoxDevicePackets.Device> devices = hubDevices();
        int index = hubDeviceScroll + row;
        // Row is relative to the scroll offset. Clicks on empty rows past the list end do nothing.
        if (index < 0 || index >= devices.size()) return;
        deviceMarkerOnType = false;
        managerSelectedDevice = devices.get(index).id();
        hubControlScroll = 0;
        hubRenameDevice = false;
        // Runs after managerSelectedDevice is set, because it reads the selected device.
        selectLegacyEditorDevice();
        rebuildPageWidgets();
        updateButtonState();
    }

    private void scrollHubDevices(int delta) {
        // The upper bound is the list size minus the number of buttons, floored at 0. For example,
        // 3 devices and 5 buttons allow only offset 0.
        hubDeviceScroll = Mth.m_14045_(hubDeviceScroll + delta, 0, Math.max(0, hubDevices().size() - hubDeviceButtons.size()));
        updateHubButtons();
    }

    private void changeHubDevice(StageBoxDeviceControl.Command command) {
        StageBoxDevicePackets.Device device = selectedManagerDevice();
        if (device == null || !device.online() || !StageBoxDeviceControl.supports(device.id(), command)) return;
        // Power is not toggled on a device while sync() is set. The true flag passed below applies
        // only to lasers and disco lights.
        if (command == StageBoxDeviceControl.Command.POWER && device.sync()) return;
        int value = nextHubValue(command, hubValue(device, command), device.id().kind() == StageBoxDeviceId.Kind.LASER || device.id().kind() == StageBoxDeviceId.Kind.DISCO);
        sendHubRequest(StageBoxDevicePackets.Action.DEVICE_COMMAND, device.id(), null, "", List.of(), command, value);
    }

    private void beginHubRename() {
        StageBoxDevicePackets.Device device = selectedManagerDevice();
        if (device == null || !device.online()) return;
        hubRenameDevice = true;
        managerNameBox.m_94144_(managerEditableDeviceName(device));
        updateButtonState();
        m_264313_(managerNameBox);
    }

    private void saveHubRename() {
        StageBoxDevicePackets.Device device = selectedManagerDevice();
        if (device == null || !device.online()) return;
        sendHubRequest(StageBoxDevicePackets.Action.RENAME_DEVICE, device.id(), null, managerNameBox.m_94155_(), List.of(), StageBoxDeviceControl.Command.POWER, 0);
        hubRenameDevice = false;
        updateButtonState();
    }

    private void selectLegacyEditorDevice() {
        StageBoxDevicePackets.Device device = selectedManagerDevice();
        if (device == null || !device.online()) return;
        // Lasers, disco lights and floodlights have no per-type editor. Returning here leaves
        // selectedDeviceType and hubDetailTarget as they were.
        if (device.id().kind() == StageBoxDeviceId.Kind.LASER
                || device.id().kind() == StageBoxDeviceId.Kind.DISCO
                || device.id().kind() == StageBoxDeviceId.Kind.FLOODLIGHT) return;
        selectedDeviceType = switch (device.id().kind()) {
            case LED_SCREEN -> DeviceType.LED_SCREEN;
            case PIXEL_LIGHT -> DeviceType.PIXEL_LIGHT;
            case SPOTLIGHT -> DeviceType.TRACKING_SPOTLIGHT;
            case SMOKE -> DeviceType.SMOKE_MACHINE;
            case SPARK -> DeviceType.SPARK_FOUNTAIN;
            default -> DeviceType.STAGE_LIGHTS;
        };
        // The editor is matched against whatever lists are already cached. The requests below run
        // after the match, so a selection made before a list arrives stays at -1.
        hubDetailTarget = device.id();
        prepareHubDetailSelection();
        if (selectedDeviceType == DeviceType.LED_SCREEN) requestLedScreenList();
        if (selectedDeviceType == DeviceType.PIXEL_LIGHT) requestPixelLightList();
        if (selectedDeviceType == DeviceType.TRACKING_SPOTLIGHT) requestTrackingSpotlightList();
        if (selectedDeviceType == DeviceType.SMOKE_MACHINE) requestSmokeMachineList();
        if (selectedDeviceType == DeviceType.SPARK_FOUNTAIN) requestSparkFountainList();
    }

    private void prepareHubDetailSelection() {
        if (hubDetailTarget == null) return;
        BlockPos pos = hubDetailTarget.pos();
        switch (hubDetailTarget.kind()) {
            case LED_SCREEN -> {
                selectedLedScreenIndex = -1;
                // LED screens and pixel lights are matched by rootPos and the other kinds by pos.
                // No match leaves the index at -1, and that editor is not synced.
                for (int i = 0; i < ledScreens.size(); i++) if (ledScreens.get(i).rootPos().equals(pos)) { selectedLedScreenIndex = i; break; }
                if (selectedLedScreenIndex >= 0) {
                    // Scrolls so the selected row is at the top, but no further than size minus
                    // visible rows. For example, 10 screens, 4 rows and index 8 give at most 6.
                    ledScreenScroll = Mth.m_14045_(selectedLedScreenIndex, 0, Math.max(0, ledScreens.size() - ledScreenRows));
                    syncLedEditorFromSelected();
                }
            }
            case PIXEL_LIGHT -> {
                selectedPixelGroupIndex = -1;
                for (int i = 0; i < pixelLightGroups.size(); i++) if (pixelLightGroups.get(i).rootPos().equals(pos)) { selectedPixelGroupIndex = i; break; }
                if (selectedPixelGroupIndex >= 0) {
                    pixelGroupScroll = Mth.m_14045_(selectedPixelGroupIndex, 0, Math.max(0, pixelLightGroups.size() - pixelGroupRows));
                    pixelEditorDirty = false;
                    syncPixelEditorFromSelected();
                }
            }
            case SPOTLIGHT -> {
                selectedTrackingSpotlightIndex = -1;
                for (int i = 0; i < trackingSpotlights.size(); i++) if (trackingSpotlights.get(i).pos().equals(pos)) { selectedTrackingSpotlightIndex = i; break; }
                if (selectedTrackingSpotlightIndex >= 0) {
                    trackingSpotlightScroll = Mth.m_14045_(selectedTrackingSpotlightIndex, 0, Math.max(0, trackingSpotlights.size() - trackingSpotlightRows));
                    trackingSpotlightEditorDirty = false;
                    syncTrackingSpotlightEditorFromSelected();
                }
            }
            case SMOKE -> {
                selectedSmokeMachineIndex = -1;
                for (int i = 0; i < smokeMachines.size(); i++) if (smokeMachines.get(i).pos().equals(pos)) { selectedSmokeMachineIndex = i; break; }
                if (selectedSmokeMachineIndex >= 0) {
                    smokeMachineScroll = Mth.m_14045_(selectedSmokeMachineIndex, 0, Math.max(0, smokeMachines.size() - smokeMachineRows));
                    smokeMachineEditorDirty = false;
                    syncSmokeMachineEditorFromSelected();
                }
            }
            case SPARK -> {
                selectedSparkFountainIndex = -1;
                for (int i = 0; i < sparkFountains.size(); i++) if (sparkFountains.get(i).pos().equals(pos)) { selectedSparkFountainIndex = i; break; }
                if (selectedSparkFountainIndex >= 0) {
                    sparkFountainScroll = Mth.m_14045_(selectedSparkFountainIndex, 0, Math.max(0, sparkFountains.size() - sparkFountainRows));
                    sparkFountainEditorDirty = false;
                    syncSparkFountainEditorFromSelected();
                }
            }
            default -> {
            }
        }
    }

    private void selectHubGroup(int row) {
        int index = hubGroupScroll + row;
        if (index < 0 || index >= managerGroups.size()) return;
        managerSelectedGroup = managerGroups.get(index).id();
        hubAvailableScroll = 0;
        hubMemberScroll = 0;
        // Switching groups drops any group name edit in progress.
        hubGroupNameMode = 0;
        updateHubButtons();
    }

    private void scrollHubGroups(int delta) {
        hubGroupScroll = Mth.m_14045_(hubGroupScroll + delta, 0, Math.max(0, managerGroups.size() - hubGroupButtons.size()));
        updateHubButtons();
    }

    private void scrollHubAvailable(int delta) {
        hubAvailableScroll = Mth.m_14045_(hubAvailableScroll + delta, 0, Math.max(0, hubAvailable().size() - hubAvailableButtons.size()));
        updateHubButtons();
    }

    private void scrollHubMembers(int delta) {
        hubMemberScroll = Mth.m_14045_(hubMemberScroll + delta, 0, Math.max(0, hubMembers().size() - hubMemberButtons.size()));
        updateHubButtons();
    }

    private void addHubMember(int row) {
        List<StageBoxDevicePackets.Device> available = hubAvailable();
        StageBoxDevicePackets.Group group = selectedManagerGroup();
        int index = hubAvailableScroll + row;
        if (group == null || index < 0 || index >= available.size()) return;
        // Sends the full member list, not a delta. LinkedHashSet keeps the group's order and drops
        // a duplicate add. The local group is left unchanged here.
        Set<StageBoxDeviceId> members = new LinkedHashSet<>(group.members());
        members.add(available.get(index).id());
        sendHubRequest(StageBoxDevicePackets.Action.UPDATE_GROUP, null, group.id(), group.name(), List.copyOf(members), StageBoxDeviceControl.Command.POWER, 0);
    }

    private void removeHubMember(int row) {
        // Rows index into hubMembers, which includes offline members, while hubAvailable only
        // lists online ones.
        List<StageBoxDevicePackets.Device> membersShown = hubMembers();
        StageBoxDevicePackets.Group group = selectedManagerGroup();
        int index = hubMemberScroll + row;
        if (group == null || index < 0 || index >= membersShown.size()) return;
        Set<StageBoxDeviceId> members = new LinkedHashSet<>(group.members());
        members.remove(membersShown.get(index).id());
        sendHubRequest(StageBoxDevicePackets.Action.UPDATE_GROUP, null, group.id(), group.name(), List.copyOf(members), StageBoxDeviceControl.Command.POWER, 0);
    }

    private void beginHubGroupName(int mode) {
        // Mode 1 creates and starts with an empty name. Mode 2 renames, so it needs a selected
        // group before its name is read.
        if (mode == 2 && selectedManagerGroup() == null) return;
        hubGroupNameMode = mode;
        managerGroupNameBox.m_94144_(mode == 2 ? selectedManagerGroup().name() : "");
        updateHubButtons();
        m_264313_(managerGroupNameBox);
    }

    private void saveHubGroupName() {
        // Any other mode sends nothing. The mode is still reset to 0 either way.
        if (hubGroupNameMode == 1) {
            sendHubRequest(StageBoxDevicePackets.Action.CREATE_GROUP, null, null, managerGroupNameBox.m_94155_(), List.of(), StageBoxDeviceControl.Command.POWER, 0);
        } else if (hubGroupNameMode == 2) {
            StageBoxDevicePackets.Group group = selectedManagerGroup();
            if (group != null) {
                sendHubRequest(StageBoxDevicePackets.Action.UPDATE_GROUP, null, group.id(), managerGroupNameBox.m_94155_(), group.members(), StageBoxDeviceControl.Command.POWER, 0);
            }
        }
        hubGroupNameMode = 0;
        updateHubButtons();
    }

    private void deleteHubGroup() {
        StageBoxDevicePackets.Group group = selectedManagerGroup();
        if (group != null)
            sendHubRequest(StageBoxDevicePackets.Action.DELETE_GROUP, null, group.id(), "", List.of(), StageBoxDeviceControl.Command.POWER, 0);
    }

    private void commandHubGroup(StageBoxDeviceControl.Command command, int value) {
        StageBoxDevicePackets.Group group = selectedManagerGroup();
        // Only POWER and SYNC are sent as group commands. Anything else is silently ignored.
        if (group == null || (command != StageBoxDeviceControl.Command.POWER && command != StageBoxDeviceControl.Command.SYNC)) return;
        sendHubRequest(StageBoxDevicePackets.Action.GROUP_COMMAND, null, group.id(), "", List.of(), command, value);
    }

    private void openQuickAdjust(boolean fromGroup) {
        hubQuick = true;
        quickSelected.clear();
        // Opening without a group starts with an empty selection. Opening from a group seeds it
        // with only the members that exist and are online.
        if (fromGroup) {
            StageBoxDevicePackets.Group group = selectedManagerGroup();
            if (group != null) {
                for (StageBoxDeviceId id : group.members()) {
                    StageBoxDevicePackets.Device device = deviceById(id);
                    // 分组可能引用不存在或离线的设备，只把在线的设备带进临时多选。
                    if (device != null && device.online()) quickSelected.add(id);
                }
            }
        }
        quickDirty.clear();
        hubQuickAvailableScroll = 0;
        hubQuickSelectedScroll = 0;
        hubQuickSettingScroll = 0;
        updateButtonState();
    }

    private void addQuickDevice(int row) {
        List<StageBoxDevicePackets.Device> available = quickAvailable();
        int index = hubQuickAvailableScroll + row;
        // The cap counts every stored id, including ones that have since gone offline or vanished.
        // quickChosen hides those, but they still take up room.
        if (index < 0 || index >= available.size() || quickSelected.size() >= MAX_QUICK_DEVICES) return;
        quickSelected.add(available.get(index).id());
        // Any change to the selection clears the pending per-command values, so they never carry
        // over to a different device set.
        quickDirty.clear();
        updateHubButtons();
    }

    private void removeQuickDevice(int row) {
        List<StageBoxDevicePackets.Device> selected = quickChosen();
        int index = hubQuickSelectedScroll + row;
        if (index < 0 || index >= selected.size()) return;
        // The index is taken from the filtered quickChosen list, which is the same list the
        // buttons show, not from the raw set.
        quickSelected.remove(selected.get(index).id());
        quickDirty.clear();
        updateHubButtons();
    }

    private void scrollQuickAvailable(int delta) {
        hubQuickAvailableScroll = Mth.m_14045_(hubQuickAvailableScroll + delta, 0, Math.max(0, quickAvailable().size() - hubQuickAvailableButtons.size()));
        updateHubButtons();
    }

    private void scrollQuickSelected(int delta) {
        hubQuickSelectedScroll = Mth.m_14045_(hubQuickSelectedScroll + delta, 0, Math.max(0, quickChosen().size() - hubQuickSelectedButtons.size()));
        updateHubButtons();
    }

    private void scrollQuickSettings(int delta){
        // Clamps the scroll so the last page still fills every row. For example, 7 commands and 4
        // buttons allow offsets 0 to 3.
        hubQuickSettingScroll = Mth.m_14045_(hubQuickSettingScroll + delta, 0,Math.max(0, quickCommands().size() - hubQuickSettingButtons.size()));
        updateHubButtons();
    }

    /**
     * Returns the capability bits shared by every selected device. An empty selection yields 0, so
     * no quick commands are offered.
     */
    private int commonHubCapabilities() {
        List<StageBoxDevicePackets.Device> selected = quickChosen();
        if (selected.isEmpty()) {
            return 0;
        }

        int capabilities = selected.get(0).capabilities();
        for (int i = 1; i < selected.size(); i++) {
            capabilities &= selected.get(i).capabilities();
        }
        return capabilities;
    }

    /**
     * Each command maps to one distinct bit. These bits must match the layout of capabilities(),
     * because they are ANDed with it.
     */
    private static int hubCapability(StageBoxDeviceControl.Command command) {
        return switch (command) {
            case POWER -> StageBoxDeviceId.POWER;
            case SYNC -> StageBoxDeviceId.SYNC;
            case COLOR -> StageBoxDeviceId.COLOR;
            case BRIGHTNESS -> StageBoxDeviceId.BRIGHTNESS;
            case SPEED -> StageBoxDeviceId.SPEED;
            case BEAM_SIZE -> StageBoxDeviceId.BEAM_SIZE;
            case BEAM_RANGE -> StageBoxDeviceId.BEAM_RANGE;
            case EFFECT -> StageBoxDeviceId.EFFECT;
            case SPREAD -> StageBoxDeviceId.SPREAD;
            case YAW -> StageBoxDeviceId.YAW;
            case PITCH -> StageBoxDeviceId.PITCH;
        };
    }

    private List<StageBoxDeviceControl.Command> quickCommands() {
        int common = commonHubCapabilities();
        List<StageBoxDeviceControl.Command> commands = new ArrayList<>();
        for (StageBoxDeviceControl.Command command : HUB_COMMANDS) {
            if ((common & hubCapability(command)) != 0) {
                commands.add(command);
            }
        }
        return commands;
    }

    private static int hubValue(StageBoxDevicePackets.Device device, StageBoxDeviceControl.Command command) {
        return switch (command) {
            case POWER -> device.active() ? 1 : 0;
            case SYNC -> device.sync() ? 1 : 0;
            case COLOR -> device.color();
            case BRIGHTNESS -> device.brightness();
            case SPEED -> device.speed();
            case BEAM_SIZE -> device.beamSize();
            case BEAM_RANGE -> device.beamRange();
            case EFFECT -> device.effect();
            case SPREAD -> device.spread() ? 1 : 0;
            case YAW -> device.yaw();
            case PITCH -> device.pitch();
        };
    }

    /**
     * Returns -1 when nothing is selected or when the selected devices disagree. The cycling
     * helpers then start from their first option.
     */
    private int quickSnapshotValue(StageBoxDeviceControl.Command command) {
        List<StageBoxDevicePackets.Device> selected = quickChosen();
        if (selected.isEmpty()) {
            return -1;
        }
        int value = hubValue(selected.get(0), command);
        for (int i = 1; i < selected.size(); i++) {
            if (hubValue(selected.get(i), command) != value) {
                return -1;
            }
        }
        return value;
    }

    private int quickValue(StageBoxDeviceControl.Command command) {
        // A pending value takes precedence over the shared value from the selection.
        return quickDirty.getOrDefault(command, quickSnapshotValue(command));
    }

    /**
     * A mixed sync state (-1) also counts as locked, because only an agreed 0 unlocks power.
     */
    private boolean quickPowerLocked() {
        return !quickSelected.isEmpty() && quickValue(StageBoxDeviceControl.Command.SYNC) != 0;
    }

    /**
     * Returns the first option strictly greater than current, wrapping to the first option. With
     * {0, 25, 50, 75, 100}, 60 gives 75, 100 gives 0 and -1 gives 0.
     */
    private static int nextOption(int current, int[] options) {
        for (int option : options) {
            if (option > current) {
                return option;
            }
        }
        return options[0];
    }

    /**
     * From a mixed value of -1, toggles give 1, EFFECT gives 0 and an unknown colour gives the
     * palette's first entry. YAW and PITCH are never changed here.
     */
    private static int nextHubValue(StageBoxDeviceControl.Command command, int current, boolean stageColors) {
        return switch (command) {
            case POWER, SYNC, SPREAD -> current == 1 ? 0 : 1;
            case COLOR -> {
                int[] palette = stageColors ? HUB_STAGE_COLORS : TRACKING_SPOTLIGHT_COLORS;
                int index = -1;
                for (int i = 0; i < palette.length; i++) {
                    if (palette[i] == current) {
                        index = i;
                        break;
                    }
                }
                yield palette[(index + 1) % palette.length];
            }
            case BRIGHTNESS -> nextOption(current, new int[]{0, 25, 50, 75, 100});
            case SPEED -> nextOption(current, new int[]{25, 50, 75, 100});
            case BEAM_SIZE -> nextOption(current, new int[]{25, 50, 75, 100});
            case BEAM_RANGE -> nextOption(current, new int[]{32, 64, 128, 192, 256});
            case EFFECT -> (current + 1) % StageLightBlockEntity.EFFECT_MODE_COUNT;
            case YAW, PITCH -> current;
        };
    }

    private void changeQuickSetting(int row) {
        List<StageBoxDeviceControl.Command> commands = quickCommands();
        // Row is relative to the visible window, so the scroll offset is added to get the command
        // index.
        int index = hubQuickSettingScroll + row;
        if (index < 0 || index >= commands.size()) {
            return;
        }

        StageBoxDeviceControl.Command command = commands.get(index);
        if (command == StageBoxDeviceControl.Command.POWER && quickPowerLocked()) {
            return;
        }
        // The stage palette applies only when every selected device is a laser or disco unit.
        boolean stageColors = command == StageBoxDeviceControl.Command.COLOR && !quickSelected.isEmpty()
                && quickSelected.stream().allMatch(id -> id.kind() == StageBoxDeviceId.Kind.LASER
                || id.kind() == StageBoxDeviceId.Kind.DISCO);
        // These same device kinds get an extended speed range that goes up to 300.
        boolean stageSpeed = command == StageBoxDeviceControl.Command.SPEED && !quickSelected.isEmpty()
                && quickSelected.stream().allMatch(id -> id.kind() == StageBoxDeviceId.Kind.LASER
                || id.kind() == StageBoxDeviceId.Kind.DISCO);
        int value = stageSpeed
                ? nextOption(quickValue(command), new int[]{25, 50, 75, 100, 150, 200, 250, 300})
                : nextHubValue(command, quickValue(command), stageColors);
        // Cycling back to the shared value drops the pending entry, so nothing is sent for it. A
        // mixed snapshot of -1 is never matched, so the value stays pending.
        if (value == quickSnapshotValue(command)) {
            quickDirty.remove(command);
        } else {
            quickDirty.put(command, value);
        }
        // Turning sync on locks power, so any pending power change is discarded.
        if (command == StageBoxDeviceControl.Command.SYNC && quickPowerLocked()) {
            quickDirty.remove(StageBoxDeviceControl.Command.POWER);
        }
        updateHubButtons();
    }

    private void applyQuickAdjust() {
        // The lock is checked again here, because the selection may have changed since the power
        // value was set.
        if (quickPowerLocked()) {
            quickDirty.remove(StageBoxDeviceControl.Command.POWER);
        }
        if (quickSelected.isEmpty() || quickDirty.isEmpty()) return;
        // The member list is copied once, so every request below targets the same set of devices.
        List<StageBoxDeviceId> members = List.copyOf(quickSelected);
        // Turning sync off is sent before the other changes and skipped in the loop below.
        Integer syncChange = quickDirty.get(StageBoxDeviceControl.Command.SYNC);
        // Sync is sent first only when every selected device supports it.
        boolean syncOffFirst = syncChange != null && syncChange == 0
                && (commonHubCapabilities() & hubCapability(StageBoxDeviceControl.Command.SYNC)) != 0;
        if (syncOffFirst) {
            sendHubRequest(StageBoxDevicePackets.Action.SELECTION_COMMAND, null, null, "", members, StageBoxDeviceControl.Command.SYNC, 0);
        }
        for (Map.Entry<StageBoxDeviceControl.Command, Integer> field : quickDirty.entrySet()) {
            if (field.getKey() == StageBoxDeviceControl.Command.SYNC && syncOffFirst) continue;
            // Commands that the current selection no longer supports in common are dropped without
            // being sent.
            if ((commonHubCapabilities() & hubCapability(field.getKey())) == 0) continue;
            sendHubRequest(StageBoxDevicePackets.Action.SELECTION_COMMAND, null, null, "", members, field.getKey(), field.getValue());
        }
        // All pending values are cleared, including the ones skipped above.
        quickDirty.clear();
        updateHubButtons();
    }

    private void showHubButton(Button button, boolean visible, boolean active) {
        button.f_93624_ = visible;
        // Buttons stay inactive whenever no speaker is connected. A hidden button also loses its
        // selected highlight.
        button.f_93623_ = visible && active && f_97732_.hasConnectedSpeaker();
        if (!visible) {
            setButtonSelected(button, false);
        }
    }

    private void updateHubButtons() {
        // Returns early until the type buttons have been created.
        if (hubTypeButtons.isEmpty()) return;
        // All manager widgets are hidden first, and the branches below show only the ones for the
        // current mode.
        for (AbstractWidget widget : managerWidgets) {
            widget.f_93624_ = false;
            widget.f_93623_ = false;
        }
        boolean devicesTab = selectedTab == ScreenTab.DEVICES;
        boolean groupsTab = selectedTab == ScreenTab.MANAGER;
        if (!devicesTab && !groupsTab) return;
        // In detail mode on the devices tab, only the back button is shown.
        if (hubDetail && devicesTab) {
            showHubButton(hubDetailBackButton, true, true);
            return;
        }
        if (hubQuick) updateQuickButtons();
        else if (devicesTab) updateHubDeviceButtons();
        else updateHubGroupButtons();
    }

    private void updateHubDeviceButtons() {
        for (int i = 0; i < hubTypeButtons.size(); i++) {
            Button button = hubTypeButtons.get(i);
            // One extra button past the last Kind stands for DJ controllers. It is never marked
            // selected.
            boolean dj = i == StageBoxDeviceId.Kind.values().length;
            boolean selected = !dj && hubKind == StageBoxDeviceId.Kind.values()[i];
            Component label = dj ? Component.m_237115_("gui.stagebox.dj_controllers")
                    : managerKindName(StageBoxDeviceId.Kind.values()[i]);
            button.m_93666_(label);
            button.m_257544_(Tooltip.m_257550_(label));
            showHubButton(button, true, !selected);
            setButtonSelected(button, selected);
        }
        List<StageBoxDevicePackets.Device> devices = hubDevices();
        // The scroll is re-clamped because the device list may have shrunk since the last update.
        hubDeviceScroll = Mth.m_14045_(hubDeviceScroll, 0, Math.max(0, devices.size() - hubDeviceButtons.size()));
        for (int i = 0; i < hubDeviceButtons.size(); i++) {
            Button button = hubDeviceButtons.get(i);
            int index = hubDeviceScroll + i;
            boolean shown = index < devices.size();
            // The button for the device that is already selected stays visible but inactive.
            showHubButton(button, shown, shown && !devices.get(index).id().equals(managerSelectedDevice));
            if (shown) {
                StageBoxDevicePackets.Device device = devices.get(index);
                button.m_93666_(device.online() ? managerDeviceName(device)
                        : Component.m_237110_("gui.stagebox.manager.device_offline", managerDeviceName(device)));
                button.m_257544_(Tooltip.m_257550_(managerDeviceName(device)));
                setButtonSelected(button, device.id().equals(managerSelectedDevice));
            }
        }
        showHubButton(hubDevicePrevButton, true, hubDeviceScroll > 0);
        showHubButton(hubDeviceNextButton, true, hubDeviceScroll + hubDeviceButtons.size() < devices.size());
        showHubButton(hubQuickButton, true, true);
        StageBoxDevicePackets.Device selected = selectedManagerDevice();
        boolean online = selected != null && selected.online();
        if (hubRenameDevice) {
            managerNameBox.f_93624_ = true;
            managerNameBox.f_93623_ = true;
            showHubButton(hubNameSaveButton, true, online);
            showHubButton(hubNameCancelButton, true, true);
            return;
        }
        // Laser, disco and floodlight devices use the shared hub controls. Other online kinds use
        // their own editor widgets.
        if (online && (selected.id().kind() == StageBoxDeviceId.Kind.LASER
                || selected.id().kind() == StageBoxDeviceId.Kind.DISCO
                || selected.id().kind() == StageBoxDeviceId.Kind.FLOODLIGHT)) {
            List<AbstractWidget> controls = new ArrayList<>();
            addHubControl(controls, selected, StageBoxDeviceControl.Command.POWER, hubPowerButton);
            addHubControl(controls, selected, StageBoxDeviceControl.Command.SYNC, hubSyncButton);
            addHubControl(controls, selected, StageBoxDeviceControl.Command.SPEED, hubSpeedSlider);
            addHubControl(controls, selected, StageBoxDeviceControl.Command.BRIGHTNESS, hubBrightnessSlider);
            addHubControl(controls, selected, StageBoxDeviceControl.Command.BEAM_SIZE, hubBeamSizeSlider);
            addHubControl(controls, selected, StageBoxDeviceControl.Command.BEAM_RANGE, hubBeamRangeSlider);
            addHubControl(controls, selected, StageBoxDeviceControl.Command.COLOR, hubColorButton);
            addHubControl(controls, selected, StageBoxDeviceControl.Command.EFFECT, hubEffectButton);
            addHubControl(controls, selected, StageBoxDeviceControl.Command.SPREAD, hubSpreadButton);
            layoutHubControls(controls, false);
            // This overrides the state set by addHubControl. Power cannot be used while the device
            // is synced.
            hubPowerButton.f_93623_ = hubPowerButton.f_93624_
                    && f_97732_.hasConnectedSpeaker() && !selected.sync();
            setPowerLockTooltip(hubPowerButton, selected.sync());
        } else if (online) {
            refreshLegacyEditorVisuals();
            layoutHubControls(hubLegacyEditorWidgets(), true);
            Button apply = hubLegacyApplyButton();
            if (apply != null) {
                // The apply button is shown only if it was already visible and hubControlTotal is
                // positive. It is moved onto the rename row.
                boolean ready = apply.f_93624_ && hubControlTotal > 0;
                apply.m_252865_(f_97735_ + 336);
                apply.m_253211_(f_97736_ + hubRenameY());
                apply.m_93674_(72);
                apply.f_93624_ = ready;
                apply.f_93623_ = ready && apply.f_93623_;
            }
        } else {
            hubControlTotal = 0;
        }
        // For editor-based kinds, the rename button is narrowed to 72 so that it shares its row
        // with the apply button.
        hubRenameButton.m_93674_(online && selected.id().kind() != StageBoxDeviceId.Kind.LASER
                && selected.id().kind() != StageBoxDeviceId.Kind.DISCO
                && selected.id().kind() != StageBoxDeviceId.Kind.FLOODLIGHT ? 72 : f_97726_ - 272);
        showHubButton(hubRenameButton, online, online);
    }

    private Button hubLegacyApplyButton() {
        return switch (hubKind) {
            case LED_SCREEN -> ledApplyButton;
            case PIXEL_LIGHT -> pixelApplyButton;
            case SPOTLIGHT -> trackingSpotlightApplyButton;
            case SMOKE -> smokeMachineApplyButton;
            case SPARK -> sparkFountainApplyButton;
            default -> null;
        };
    }

    private void addHubControl(List<AbstractWidget> controls,
                               StageBoxDevicePackets.Device device,
                               StageBoxDeviceControl.Command command,
                               AbstractWidget widget) {
        // Unsupported commands add no widget, so the layout closes the gap they would leave.
        if (!StageBoxDeviceControl.supports(device.id(), command)) return;
        if (widget instanceof Button button) {
            int value = hubValue(device, command);
            if (command == StageBoxDeviceControl.Command.EFFECT) {
                // Effect names come from the disco ball type for disco devices and from the laser
                // type for everything else.
                StageLightType type = device.id().kind() == StageBoxDeviceId.Kind.DISCO
                        ? StageLightType.DISCO_BALL : StageLightType.LASER;
                button.m_93666_(Component.m_237110_("gui.stagebox.manager.effect",
                        getStageLightEffectName(type, value)));
            } else if (command == StageBoxDeviceControl.Command.SPREAD) {
                button.m_93666_(Component.m_237110_("gui.stagebox.light_spread",
                        Component.m_237115_(value == 1 ? "gui.stagebox.light_spread_360"
                                : "gui.stagebox.light_spread_directional")));
            } else {
                button.m_93666_(hubSettingLabel(command, value));
            }
            setHubVisual(button, command, value);
            button.m_257544_(Tooltip.m_257550_(button.m_6035_()));
        } else if (widget instanceof HubDeviceSlider slider) {
            slider.syncFromDevice(device);
        }
        controls.add(widget);
    }

    private List<AbstractWidget> hubLegacyEditorWidgets() {
        List<AbstractWidget> source = switch (hubKind) {
            case LED_SCREEN -> ledWidgets;
            case PIXEL_LIGHT -> pixelWidgets;
            case SPOTLIGHT -> trackingSpotlightWidgets;
            case SMOKE -> smokeMachineWidgets;
            case SPARK -> sparkFountainWidgets;
            default -> List.of();
        };
        List<AbstractWidget> result = new ArrayList<>();
        for (AbstractWidget widget : source) {
            // The apply button is placed separately by updateHubDeviceButtons.
            if (widget == hubLegacyApplyButton()) continue;
            // Only widgets whose x is at least 244 right of the panel's left edge are laid out.
            // Anything further left is hidden and disabled.
            if (widget.m_252754_() >= f_97735_ + DEVICE_CONTENT_LEFT + 120) result.add(widget);
            else {
                widget.f_93624_ = false;
                widget.f_93623_ = false;
            }
        }
        return result;
    }

    /**
     * Only the editor for the current hubKind is refreshed; buttons of other kinds keep whatever
     * state they last had.
     */
    private void refreshLegacyEditorVisuals() {
        switch (hubKind) {
            case LED_SCREEN -> {
                setLegacyToggle(ledPowerButton, ledScreenOn);
                setLegacyToggle(ledSyncButton, ledSyncWithSpeaker);
                setPowerLockTooltip(ledPowerButton, ledSyncWithSpeaker);
                // 0x1000000 is the rainbow value (see hubColorName), so the LED swatch switches to
                // rainbow instead of drawing that number as RGB.
                setLegacySwatch(ledColorButton, ledColorRgb, ledColorRgb == StageLedScreenBlockEntity.RAINBOW_COLOR);
            }
            case PIXEL_LIGHT -> {
                setLegacyToggle(pixelPowerButton, pixelActive);
                setLegacyToggle(pixelSyncButton, pixelSyncWithSpeaker);
                setPowerLockTooltip(pixelPowerButton, pixelSyncWithSpeaker);
                setLegacyToggle(pixelDirectionButton, pixelReverse);
                setLegacySwatch(pixelMainColorButton, pixelMainColorRgb, PixelLightColor.isRainbow(pixelMainColorRgb));
                setLegacySwatch(pixelSecondaryColorButton, pixelSecondaryColorRgb, PixelLightColor.isRainbow(pixelSecondaryColorRgb));
            }
            case SPOTLIGHT -> {
                setLegacyToggle(trackingSpotlightPowerButton, trackingSpotlightActive);
                setLegacyToggle(trackingSpotlightSyncButton, trackingSpotlightSync);
                setPowerLockTooltip(trackingSpotlightPowerButton, trackingSpotlightSync);
                // Spotlight colours are never drawn as rainbow.
                setLegacySwatch(trackingSpotlightColorButton, trackingSpotlightColor, false);
            }
            case SMOKE -> {
                setLegacyToggle(smokeMachinePowerButton, smokeMachineActive);
                setLegacyToggle(smokeMachineSyncButton, smokeMachineSync);
                setPowerLockTooltip(smokeMachinePowerButton, smokeMachineSync);
            }
            case SPARK -> {
                setLegacyToggle(sparkFountainPowerButton, sparkFountainActive);
                setLegacyToggle(sparkFountainSyncButton, sparkFountainSync);
                setPowerLockTooltip(sparkFountainPowerButton, sparkFountainSync);
                SparkFountainColor color = SparkFountainColor.byId(sparkFountainColor);
                setLegacySwatch(sparkFountainColorButton, color.rgb(), color == SparkFountainColor.RAINBOW);
            }
            default -> {
            }
        }
    }

    private static void setLegacyToggle(Button button, boolean on) {
        if (button instanceof StageBoxButton stageButton) {
            stageButton.setToggleState(on);
        }
    }

    /**
     * A synced device's power follows the speaker, so the power button gets f_93623_ cleared and a
     * lock tooltip. This method never sets f_93623_ back to true when unsynced.
     */
    private static void setPowerLockTooltip(Button button, boolean synced) {
        if (button == null) {
            return;
        }
        if (synced) {
            button.f_93623_ = false;
        }
        button.m_257544_(Tooltip.m_257550_(synced
                ? Component.m_237115_("gui.stagebox.power_sync_locked")
                : button.m_6035_()));
    }

    private static void setLegacySwatch(Button button, int rgb, boolean rainbow) {
        if (button instanceof StageBoxButton stageButton) {
            // The mask drops bits above 24, so a rainbow sentinel can never reach the swatch as a
            // colour.
            stageButton.setSwatchColor(rainbow ? null : rgb & 0xFFFFFF);
            stageButton.setRainbowSwatch(rainbow);
            button.m_257544_(Tooltip.m_257550_(button.m_6035_()));
        }
    }

    /**
     * Places editor rows in one scrolling column, 20 px apart, starting 53 px below the top and
     * 260 px from the left. With preserveEditorState set, a widget stays visible or active only if
     * it already was.
     */
    private void layoutHubControls(List<AbstractWidget> controls, boolean preserveEditorState) {
        // When every control is already hidden, the editor is left alone and counts as empty, so
        // no scroll range is kept for it.
        if (preserveEditorState && controls.stream().noneMatch(widget -> widget.f_93624_)) {
            hubControlTotal = 0;
            return;
        }
        hubControlTotal = controls.size();
        // The upper bound keeps the last page full: with 9 controls and 6 rows the scroll tops out
        // at 3.
        hubControlScroll = Mth.m_14045_(hubControlScroll, 0, Math.max(0, hubControlTotal - hubControlRows()));
        for (int i = 0; i < controls.size(); i++) {
            AbstractWidget widget = controls.get(i);
            boolean inView = i >= hubControlScroll && i < hubControlScroll + hubControlRows();
            boolean wasVisible = widget.f_93624_;
            boolean wasActive = widget.f_93623_;
            widget.m_252865_(f_97735_ + HUB_CONTROL_X);
            // Rows above the scroll offset get negative offsets, but those rows are also outside
            // the view and so hidden.
            widget.m_253211_(f_97736_ + HUB_CONTROL_TOP + (i - hubControlScroll) * ROW_STEP);
            widget.m_93674_(hubControlWidth());
            widget.f_93624_ = inView && (!preserveEditorState || wasVisible);
            // Controls also need a connected speaker to be usable; without one they are shown but
            // inert.
            widget.f_93623_ = widget.f_93624_
                    && f_97732_.hasConnectedSpeaker()
                    && (!preserveEditorState || wasActive);
            // Focus is dropped from a hidden widget so it cannot keep taking key input.
            if (!widget.f_93624_ && m_7222_() == widget) {
                m_7522_(null);
            }
        }
    }

    private void updateHubGroupButtons() {
        // Clamp again here because groups can be removed while the list is scrolled past its new
        // end.
        hubGroupScroll = Mth.m_14045_(hubGroupScroll, 0, Math.max(0, managerGroups.size() - hubGroupButtons.size()));
        for (int i = 0; i < hubGroupButtons.size(); i++) {
            Button button = hubGroupButtons.get(i);
            int index = hubGroupScroll + i;
            boolean shown = index < managerGroups.size();
            // The selected group's button stays shown but inactive, so clicking it again does
            // nothing.
            showHubButton(button, shown, shown && !managerGroups.get(index).id().equals(managerSelectedGroup));
            if (shown) {
                StageBoxDevicePackets.Group group = managerGroups.get(index);
                button.m_93666_(Component.m_237110_("gui.stagebox.manager.group_entry", group.name(), group.members().size()));
                button.m_257544_(Tooltip.m_257550_(Component.m_237113_(group.name())));
                setButtonSelected(button, group.id().equals(managerSelectedGroup));
            }
        }
        showHubButton(hubGroupPrevButton, true, hubGroupScroll > 0);
        showHubButton(hubGroupNextButton, true, hubGroupScroll + hubGroupButtons.size() < managerGroups.size());
        StageBoxDevicePackets.Group group = selectedManagerGroup();
        boolean chosen = group != null;
        if (hubGroupNameMode != 0) {
            managerGroupNameBox.f_93624_ = true;
            managerGroupNameBox.f_93623_ = true;
            String clean = StageBoxDeviceData.cleanName(managerGroupNameBox.m_94155_());
            // Save needs a name that is still non-empty after cleanName, so a blank name cannot be
            // saved.
            showHubButton(hubGroupNameSaveButton, true, clean != null && !clean.isEmpty());
            showHubButton(hubGroupNameCancelButton, true, true);
        } else {
            showHubButton(hubCreateButton, true, true);
            showHubButton(hubGroupRenameButton, true, chosen);
            showHubButton(hubDeleteButton, true, chosen);
            showHubButton(hubGroupQuickButton, true, chosen);
        }
        List<StageBoxDevicePackets.Device> available = hubAvailable();
        List<StageBoxDevicePackets.Device> members = hubMembers();
        hubAvailableScroll = Mth.m_14045_(hubAvailableScroll, 0, Math.max(0, available.size() - hubAvailableButtons.size()));
        hubMemberScroll = Mth.m_14045_(hubMemberScroll, 0, Math.max(0, members.size() - hubMemberButtons.size()));
        // Prev and Next sit just under the last occupied row, so they move up when the list is
        // short.
        int availableNavY = f_97736_ + listNavY(occupiedRows(available.size(), hubAvailableButtons.size()));
        hubAvailablePrevButton.m_253211_(availableNavY);
        hubAvailableNextButton.m_253211_(availableNavY);
        updateHubDeviceRows(hubAvailableButtons, available, hubAvailableScroll, '+');
        updateHubDeviceRows(hubMemberButtons, members, hubMemberScroll, '-');
        // Device lists and their paging only matter once a group is chosen.
        showHubButton(hubAvailablePrevButton, chosen, hubAvailableScroll > 0);
        showHubButton(hubAvailableNextButton, chosen, hubAvailableScroll + hubAvailableButtons.size() < available.size());
        showHubButton(hubMemberPrevButton, chosen, hubMemberScroll > 0);
        showHubButton(hubMemberNextButton, chosen, hubMemberScroll + hubMemberButtons.size() < members.size());
        // Group power and sync are offered only if at least one online member supports the
        // command; offline members do not count.
        boolean canPower = members.stream().anyMatch(device -> device.online()
                && StageBoxDeviceControl.supports(device.id(), StageBoxDeviceControl.Command.POWER));
        boolean canSync = members.stream().anyMatch(device -> device.online()
                && StageBoxDeviceControl.supports(device.id(), StageBoxDeviceControl.Command.SYNC));
        showHubButton(hubGroupPowerOnButton, chosen, canPower);
        showHubButton(hubGroupPowerOffButton, chosen, canPower);
        showHubButton(hubGroupSyncOnButton, chosen, canSync);
        showHubButton(hubGroupSyncOffButton, chosen, canSync);
    }

    /**
     * Buttons passed here must be StageBoxButton, because the cast below throws on any other
     * Button. A '+' row adds its device and a '-' row removes it.
     */
    private void updateHubDeviceRows(
            List<Button> buttons,
            List<StageBoxDevicePackets.Device> devices,
            int scroll,
            char action
    ) {
        for (int i = 0; i < buttons.size(); i++) {
            Button button = buttons.get(i);
            int index = scroll + i;
            boolean shown = index < devices.size();
            showHubButton(button, shown, shown);
            if (shown) {
                StageBoxDevicePackets.Device device = devices.get(index);
                button.m_93666_(device.online()
                        ? managerDeviceName(device)
                        : Component.m_237110_(
                                "gui.stagebox.manager.device_offline",
                                managerDeviceName(device)));
                ((StageBoxButton) button).setActionSymbol(action);
                button.m_257544_(Tooltip.m_257550_(Component.m_237110_(
                        action == '+'
                                ? "gui.stagebox.manager.add_device"
                                : "gui.stagebox.manager.remove_device",
                        managerDeviceName(device))));
            }
        }
    }

    private void updateQuickButtons() {
        List<StageBoxDevicePackets.Device> available = quickAvailable();
        List<StageBoxDevicePackets.Device> selected = quickChosen();
        hubQuickAvailableScroll = Mth.m_14045_(
                hubQuickAvailableScroll,
                0,
                Math.max(0, available.size() - hubQuickAvailableButtons.size()));
        hubQuickSelectedScroll = Mth.m_14045_(
                hubQuickSelectedScroll,
                0,
                Math.max(0, selected.size() - hubQuickSelectedButtons.size()));
        int availableNavY =
                f_97736_ + listNavY(occupiedRows(available.size(), hubQuickAvailableButtons.size()));
        hubQuickAvailablePrevButton.m_253211_(availableNavY);
        hubQuickAvailableNextButton.m_253211_(availableNavY);
        int selectedNavY =
                f_97736_ + listNavY(occupiedRows(selected.size(), hubQuickSelectedButtons.size()));
        hubQuickSelectedPrevButton.m_253211_(selectedNavY);
        hubQuickSelectedNextButton.m_253211_(selectedNavY);
        updateHubDeviceRows(hubQuickAvailableButtons, available, hubQuickAvailableScroll, '+');
        updateHubDeviceRows(hubQuickSelectedButtons, selected, hubQuickSelectedScroll, '-');
        showHubButton(hubQuickAvailablePrevButton, true, hubQuickAvailableScroll > 0);
        showHubButton(hubQuickAvailableNextButton, true,
                hubQuickAvailableScroll + hubQuickAvailableButtons.size() < available.size());
        showHubButton(hubQuickSelectedPrevButton, true, hubQuickSelectedScroll > 0);
        showHubButton(hubQuickSelectedNextButton, true,
                hubQuickSelectedScroll + hubQuickSelectedButtons.size() < selected.size());

        List<StageBoxDeviceControl.Command> commands = quickCommands();
        // While power is locked by sync, any pending POWER change is dropped so Apply cannot send
        // it.
        boolean powerLocked = quickPowerLocked();
        if (powerLocked) {
            quickDirty.remove(StageBoxDeviceControl.Command.POWER);
        }
        hubQuickSettingScroll = Mth.m_14045_(
                hubQuickSettingScroll, 0, Math.max(0, commands.size() - hubQuickSettingButtons.size()));
        int settingsNavY =
                f_97736_ + listNavY(occupiedRows(commands.size(), hubQuickSettingButtons.size()));
        hubQuickSettingPrevButton.m_253211_(settingsNavY);
        hubQuickSettingNextButton.m_253211_(settingsNavY);
        // Apply and Back sit 22 px below the settings pager.
        hubQuickApplyButton.m_253211_(settingsNavY + 22);
        hubQuickBackButton.m_253211_(settingsNavY + 22);
        for (int i = 0; i < hubQuickSettingButtons.size(); i++) {
            Button button = hubQuickSettingButtons.get(i);
            int index = hubQuickSettingScroll + i;
            boolean shown = index < commands.size();
            StageBoxDeviceControl.Command command = shown ? commands.get(index) : null;
            showHubButton(button, shown,
                    shown && !(command == StageBoxDeviceControl.Command.POWER && powerLocked));
            if (shown) {
                int value = quickValue(command);
                button.m_93666_(hubSettingLabel(command, value));
                setButtonSelected(button, quickDirty.containsKey(command));
                setHubVisual(button, command, value);
                if (command == StageBoxDeviceControl.Command.POWER) {
                    button.m_257544_(Tooltip.m_257550_(powerLocked
                            ? Component.m_237115_("gui.stagebox.power_sync_locked")
                            : button.m_6035_()));
                }
            }
        }
        showHubButton(hubQuickSettingPrevButton, true, hubQuickSettingScroll > 0);
        showHubButton(hubQuickSettingNextButton, true,
                hubQuickSettingScroll + hubQuickSettingButtons.size() < commands.size());
        // Apply needs both a pending change and at least one chosen device.
        showHubButton(hubQuickApplyButton, true, !quickDirty.isEmpty() && !selected.isEmpty());
        showHubButton(hubQuickBackButton, true, true);
    }

    private Component hubSettingLabel(StageBoxDeviceControl.Command command, int value) {
        Component display;
        // Integer.MIN_VALUE marks a setting none of the chosen devices has. -1 marks differing
        // values, except for yaw and pitch, where -1 is a real angle.
        if (value == Integer.MIN_VALUE) {
            display = Component.m_237115_("gui.stagebox.manager.unavailable");
        } else if (value == -1 && command != StageBoxDeviceControl.Command.YAW
                && command != StageBoxDeviceControl.Command.PITCH) {
            display = Component.m_237115_("gui.stagebox.manager.mixed");
        } else {
            display = switch (command) {
                case POWER, SYNC, SPREAD -> Component.m_237115_(value == 1
                        ? "gui.stagebox.manager.state_on"
                        : "gui.stagebox.manager.state_off");
                case COLOR -> hubColorName(value);
                // For example BRIGHTNESS 75 shows as "75%" inside
                // gui.stagebox.manager.brightness_value.
                case BRIGHTNESS, SPEED, BEAM_SIZE -> Component.m_237113_(value + "%");
                case YAW, PITCH -> Component.m_237113_(value + "\u00B0");
                default -> Component.m_237113_(Integer.toString(value));
            };
        }
        // This switch has no default, so every Command constant needs a key here; a new constant
        // will not compile until one is added.
        String key = switch (command) {
            case POWER -> "power_state";
            case SYNC -> "sync_state";
            case COLOR -> "color_value";
            case BRIGHTNESS -> "brightness_value";
            case SPEED -> "speed_value";
            case BEAM_SIZE -> "beam_size";
            case BEAM_RANGE -> "beam_range";
            case EFFECT -> "effect";
            case SPREAD -> "spread_state";
            case YAW -> "yaw_value";
            case PITCH -> "pitch_value";
        };
        return Component.m_237110_("gui.stagebox.manager." + key, display);
    }

    /**
     * 0x1000000 is rainbow and 0x1000001 is cycle; both lie above the RGB range. Unnamed colours
     * show as hex, for example 0x12AB34 as "#12AB34".
     */
    private static Component hubColorName(int color) {
        String key = switch (color) {
            case StageLightBlockEntity.RAINBOW_COLOR -> "rainbow";
            case StageLightBlockEntity.CYCLE_COLOR -> "cycle";
            case 0xFF4141 -> "red";
            case 0xFF4FA3 -> "pink";
            case 0xFF9A32 -> "orange";
            case 0xFFD966 -> "yellow";
            case 0x62FF9A -> "green";
            case 0x32F6FF -> "cyan";
            case 0x42D9FF -> "blue";
            case 0xB077FF -> "purple";
            case 0xFFFFFF -> "white";
            default -> null;
        };
        return key == null
                ? Component.m_237113_(String.format(Locale.ROOT, "#%06X", color & 0xFFFFFF))
                : Component.m_237115_("gui.stagebox.light_color_" + key);
    }

    private void setHubVisual(Button button, StageBoxDeviceControl.Command command, int value) {
        if (button instanceof StageBoxButton stageButton) {
            // On/off commands get a toggle state only for 0 or 1; mixed or unavailable values pass
            // null so neither state is drawn.
            stageButton.setToggleState(command == StageBoxDeviceControl.Command.POWER
                    || command == StageBoxDeviceControl.Command.SYNC
                    || command == StageBoxDeviceControl.Command.SPREAD
                    ? value == 0 || value == 1 ? value == 1 : null
                    : null);
            // The range check keeps the -1 and Integer.MIN_VALUE markers and the rainbow values
            // out of the swatch.
            stageButton.setSwatchColor(command == StageBoxDeviceControl.Command.COLOR
                    && value >= 0 && value <= 0xFFFFFF ? value : null);
            // Cycle is drawn with the same rainbow swatch as rainbow.
            stageButton.setRainbowSwatch(command == StageBoxDeviceControl.Command.COLOR
                    && (value == StageLightBlockEntity.RAINBOW_COLOR || value == StageLightBlockEntity.CYCLE_COLOR));
        }
    }

    private boolean isLightTabVisible() {
        return false;
    }

    /**
     * A per-kind editor shows only on the devices tab, when no quick, detail or rename view is
     * open, and when the selected device is online and of that kind.
     */
    private boolean isHubLegacyEditor(StageBoxDeviceId.Kind kind) {
        StageBoxDevicePackets.Device device = selectedManagerDevice();
        return selectedTab == ScreenTab.DEVICES && !hubQuick && !hubDetail && !hubRenameDevice
                && device != null && device.online() && device.id().kind() == kind;
    }

    private boolean isLedScreensTabVisible() {
        return isHubLegacyEditor(StageBoxDeviceId.Kind.LED_SCREEN);
    }

    private boolean isPixelLightTabVisible() {
        return isHubLegacyEditor(StageBoxDeviceId.Kind.PIXEL_LIGHT);
    }

    private boolean isTrackingSpotlightTabVisible() {
        return isHubLegacyEditor(StageBoxDeviceId.Kind.SPOTLIGHT);
    }

    private boolean isSmokeMachineTabVisible() {
        return isHubLegacyEditor(StageBoxDeviceId.Kind.SMOKE);
    }

    private boolean isSparkFountainTabVisible() {
        return isHubLegacyEditor(StageBoxDeviceId.Kind.SPARK);
    }

    /**
     * The DJ controller panel needs all three: the devices tab, hubDetail, and DJ_CONTROLLER as
     * the selected type.
     */
    private boolean isDjControllerTabVisible() {
        return selectedTab == ScreenTab.DEVICES && hubDetail && selectedDeviceType == DeviceType.DJ_CONTROLLER;
    }

    /**
     * Tab buttons keep f_93624_ true at all times. Only the button of the current tab has f_93623_
     * cleared.
     */
    private void updateTabVisibility() {
        boolean showMusicTab = selectedTab == ScreenTab.MUSIC;
        boolean showDeviceTab = selectedTab == ScreenTab.DEVICES;
        boolean showLightTab = isLightTabVisible();
        boolean showLedScreensTab = isLedScreensTabVisible();
        boolean showPixelLightTab = isPixelLightTabVisible();
        boolean showTrackingSpotlightTab = isTrackingSpotlightTabVisible();
        boolean showSmokeMachineTab = isSmokeMachineTabVisible();
        boolean showSparkFountainTab = isSparkFountainTabVisible();
        boolean showDjControllerTab = isDjControllerTabVisible();
        if (musicTabButton != null) {
            musicTabButton.f_93624_ = true;
            musicTabButton.f_93623_ = !showMusicTab;
        }
        if (devicesTabButton != null) {
            devicesTabButton.f_93624_ = true;
            devicesTabButton.f_93623_ = !showDeviceTab;
        }
        if (managerTabButton != null) {
            managerTabButton.f_93624_ = true;
            managerTabButton.f_93623_ = selectedTab != ScreenTab.MANAGER;
        }
        setWidgetGroupVisible(musicWidgets, showMusicTab);
        // The device sidebar group is hidden on every tab.
        setWidgetGroupVisible(deviceSidebarWidgets, false);
        setWidgetGroupVisible(lightWidgets, showLightTab);
        setWidgetGroupVisible(ledWidgets, showLedScreensTab);
        setWidgetGroupVisible(pixelWidgets, showPixelLightTab);
        setWidgetGroupVisible(trackingSpotlightWidgets, showTrackingSpotlightTab);
        setWidgetGroupVisible(smokeMachineWidgets, showSmokeMachineTab);
        setWidgetGroupVisible(sparkFountainWidgets, showSparkFountainTab);
        setWidgetGroupVisible(djControllerWidgets, showDjControllerTab);
        // Manager widgets are shown on both the manager tab and the devices tab.
        setWidgetGroupVisible(managerWidgets, selectedTab == ScreenTab.MANAGER || showDeviceTab);
    }

    private void updateDeviceTypeButtonState() {
        DeviceType[] deviceTypes = DeviceType.values();
        // The device type sidebar is always hidden, so its buttons are never shown.
        boolean showDeviceTab = false;
        // Clamps deviceTypeScroll to the range 0 to (type count minus deviceTypeRows), never below
        // zero. With 7 types and 4 rows the scroll runs 0 to 3. When the rows cover every type,
        // the upper bound is 0 and the list cannot scroll.
        deviceTypeScroll = Mth.m_14045_(deviceTypeScroll, 0, Math.max(0, deviceTypes.length - deviceTypeRows));
        for (int i = 0; i < deviceTypeButtons.size(); i++) {
            Button button = deviceTypeButtons.get(i);
            int index = deviceTypeScroll + i;
            if (showDeviceTab && index < deviceTypes.length) {
                DeviceType deviceType = deviceTypes[index];
                boolean selected = deviceType == selectedDeviceType;
                button.f_93624_ = true;
                button.f_93623_ = !selected;
                setButtonSelected(button, selected);
                button.m_93666_(Component.m_237113_(selected ? "> " : "  ")
                        .m_7220_(Component.m_237115_(deviceType.translationKey)));
            } else {
                button.f_93624_ = false;
                button.f_93623_ = false;
                setButtonSelected(button, false);
                button.m_93666_(Component.m_237119_());
            }
        }
        if (devicePrevButton != null) {
            devicePrevButton.f_93624_ = showDeviceTab;
            devicePrevButton.f_93623_ = showDeviceTab && deviceTypeScroll > 0;
        }
        if (deviceNextButton != null) {
            deviceNextButton.f_93624_ = showDeviceTab;
            deviceNextButton.f_93623_ = showDeviceTab && deviceTypeScroll + deviceTypeRows < deviceTypes.length;
        }
    }

    /**
     * Lasers and disco balls go through the same updateLightGroup call and are both gated on the
     * same light-tab check. Each group's controls also depend on whether that light type is
     * present.
     */
    private void updateLightButtonState() {
        boolean showLightTab = isLightTabVisible();
        updateLightGroup(
                showLightTab,
                f_97732_.hasLaserLights(),
                f_97732_.isLaserActive(),
                f_97732_.isLaserSynced(),
                f_97732_.getLaserSpeedPercent(),
                f_97732_.getLaserColorRgb(),
                f_97732_.getLaserEffectMode(),
                f_97732_.getLaserBrightnessPercent(),
                f_97732_.getLaserBeamSizePercent(),
                f_97732_.getLaserBeamRangeBlocks(),
                StageLightType.LASER,
                laserPowerButton,
                laserSyncButton,
                laserColorButton,
                laserEffectButton,
                laserSpeedSlider,
                laserBrightnessSlider,
                laserBeamSizeSlider,
                laserBeamRangeSlider);
        updateLightGroup(
                showLightTab,
                f_97732_.hasDiscoBallLights(),
                f_97732_.isDiscoBallActive(),
                f_97732_.isDiscoBallSynced(),
                f_97732_.getDiscoBallSpeedPercent(),
                f_97732_.getDiscoBallColorRgb(),
                f_97732_.getDiscoBallEffectMode(),
                f_97732_.getDiscoBallBrightnessPercent(),
                f_97732_.getDiscoBallBeamSizePercent(),
                f_97732_.getDiscoBallBeamRangeBlocks(),
                StageLightType.DISCO_BALL,
                discoPowerButton,
                discoSyncButton,
                discoColorButton,
                discoEffectButton,
                discoSpeedSlider,
                discoBrightnessSlider,
                discoBeamSizeSlider,
                discoBeamRangeSlider);
        if (discoSpreadButton != null) {
            discoSpreadButton.f_93624_ = showLightTab;
            // The spread button's f_93623_ is set only when disco ball lights exist. Its label
            // shows the current spread either way.
            discoSpreadButton.f_93623_ = showLightTab && f_97732_.hasDiscoBallLights();
            discoSpreadButton.m_93666_(Component.m_237110_("gui.stagebox.light_spread", Component.m_237115_(
                    f_97732_.isDiscoBallWideSpread() ? "gui.stagebox.light_spread_360" : "gui.stagebox.light_spread_directional")));
        }
    }

    /**
     * Fills each list row from ledScreens at scroll + row index. Rows past the end of the list are
     * cleared and given an empty message.
     */
    private void updateLedScreenButtonState() {
        boolean showLedTab = isLedScreensTabVisible();
        // Re-clamps the scroll each time the list may have shrunk after a refresh. With 10 screens
        // and 4 rows the scroll stays within 0 to 6. With 3 screens and 4 rows it is forced to 0.
        ledScreenScroll = Mth.m_14045_(ledScreenScroll, 0, Math.max(0, ledScreens.size() - ledScreenRows));
        boolean showEditor = showLedTab && getSelectedLedScreen() != null;
        for (int i = 0; i < ledScreenButtons.size(); i++) {
            Button button = ledScreenButtons.get(i);
            int index = ledScreenScroll + i;
            if (showLedTab && index < ledScreens.size()) {
                // The selected row's f_93623_ is cleared, so the current screen cannot be picked
                // again.
                boolean selected = index == selectedLedScreenIndex;
                button.f_93624_ = true;
                button.f_93623_ = !selected;
                setButtonSelected(button, selected);
                // Entry numbers are one-based: the first screen in the list is labelled 1.
                button.m_93666_(hubDetailName(
                        StageBoxDeviceId.Kind.LED_SCREEN,
                        ledScreens.get(index).rootPos(),
                        Component.m_237110_("gui.stagebox.led_screen_entry", index + 1)));
            } else {
                button.f_93624_ = false;
                button.f_93623_ = false;
                setButtonSelected(button, false);
                button.m_93666_(Component.m_237119_());
            }
        }
        if (ledPrevPageButton != null) {
            ledPrevPageButton.f_93624_ = showLedTab;
            ledPrevPageButton.f_93623_ = showLedTab && ledScreenScroll > 0;
        }
        if (ledNextPageButton != null) {
            ledNextPageButton.f_93624_ = showLedTab;
            // Next page is only enabled while entries remain past the last row. With scroll 6, 4
            // rows and 10 screens, 6 + 4 < 10 is false, so paging stops on the final full page.
            ledNextPageButton.f_93623_ = showLedTab && ledScreenScroll + ledScreenRows < ledScreens.size();
        }
        if (ledRefreshButton != null) {
            ledRefreshButton.f_93624_ = showLedTab;
            ledRefreshButton.f_93623_ = showLedTab;
        }
        // The editor depends on both the tab being shown and a selected entry existing. Its
        // messages are only rebuilt while it is shown.
        setLedEditorVisible(showEditor);
        if (showEditor) {
            updateLedEditorMessages();
        }
    }

    private void setLedEditorVisible(boolean visible) {
        if (ledTextBox != null) {
            ledTextBox.f_93624_ = visible;
            ledTextBox.f_93623_ = visible;
            ledTextBox.m_94186_(visible);
        }
        if (ledPowerButton != null) {
            ledPowerButton.f_93624_ = visible;
            // The power button's f_93623_ stays false while ledSyncWithSpeaker is set, so power
            // cannot be toggled by hand while the screen follows the speaker.
            ledPowerButton.f_93623_ = visible && !ledSyncWithSpeaker;
        }
        if (ledSyncButton != null) {
            ledSyncButton.f_93624_ = visible;
            ledSyncButton.f_93623_ = visible;
        }
        if (ledColorButton != null) {
            ledColorButton.f_93624_ = visible;
            ledColorButton.f_93623_ = visible;
        }
        if (ledModeButton != null) {
            ledModeButton.f_93624_ = visible;
            ledModeButton.f_93623_ = visible;
        }
        if (ledApplyButton != null) {
            ledApplyButton.f_93624_ = visible;
            ledApplyButton.f_93623_ = visible;
        }
        if (ledSpeedSlider != null) {
            ledSpeedSlider.f_93624_ = visible;
            ledSpeedSlider.f_93623_ = visible;
        }
        if (ledBrightnessSlider != null) {
            ledBrightnessSlider.f_93624_ = visible;
            ledBrightnessSlider.f_93623_ = visible;
        }
        if (ledTextScaleSlider != null) {
            ledTextScaleSlider.f_93624_ = visible;
            ledTextScaleSlider.f_93623_ = visible;
        }
    }

    /**
     * Mirrors updateLedScreenButtonState for pixel light groups. Each row label also carries the
     * group's block count.
     */
    private void updatePixelLightButtonState() {
        boolean showPixelTab = isPixelLightTabVisible();
        pixelGroupScroll = Mth.m_14045_(pixelGroupScroll, 0, Math.max(0, pixelLightGroups.size() - pixelGroupRows));
        boolean showEditor = showPixelTab && getSelectedPixelGroup() != null;
        for (int i = 0; i < pixelGroupButtons.size(); i++) {
            Button button = pixelGroupButtons.get(i);
            int index = pixelGroupScroll + i;
            if (showPixelTab && index < pixelLightGroups.size()) {
                SpeakerPixelLightListPacket.PixelLightSnapshot group = pixelLightGroups.get(index);
                boolean selected = index == selectedPixelGroupIndex;
                button.f_93624_ = true;
                button.f_93623_ = !selected;
                setButtonSelected(button, selected);
                button.m_93666_(hubDetailName(
                        StageBoxDeviceId.Kind.PIXEL_LIGHT,
                        group.rootPos(),
                        Component.m_237110_("gui.stagebox.pixel_group_row", index + 1, group.blockCount())));
            } else {
                button.f_93624_ = false;
                button.f_93623_ = false;
                setButtonSelected(button, false);
                button.m_93666_(Component.m_237119_());
            }
        }
        if (pixelPrevPageButton != null) {
            pixelPrevPageButton.f_93624_ = showPixelTab;
            pixelPrevPageButton.f_93623_ = showPixelTab && pixelGroupScroll > 0;
        }
        if (pixelNextPageButton != null) {
            pixelNextPageButton.f_93624_ = showPixelTab;
            pixelNextPageButton.f_93623_ = showPixelTab && pixelGroupScroll + pixelGroupRows < pixelLightGroups.size();
        }
        if (pixelRefreshButton != null) {
            pixelRefreshButton.f_93624_ = showPixelTab;
            pixelRefreshButton.f_93623_ = showPixelTab;
        }
        setPixelEditorVisible(showEditor);
        if (showEditor) {
            updatePixelEditorMessages();
        }
    }

    private void setPixelEditorVisible(boolean visible) {
        if (pixelPowerButton != null) {
            pixelPowerButton.f_93624_ = visible;
            // Same rule as the LED editor: no manual power toggle while the group is synced with
            // the speaker.
            pixelPowerButton.f_93623_ = visible && !pixelSyncWithSpeaker;
        }
        if (pixelApplyButton != null) {
            pixelApplyButton.f_93624_ = visible;
            pixelApplyButton.f_93623_ = visible;
        }
        if (pixelSyncButton != null) {
            pixelSyncButton.f_93624_ = visible;
            pixelSyncButton.f_93623_ = visible;
        }
        if (pixelModeButton != null) {
            pixelModeButton.f_93624_ = visible;
            pixelModeButton.f_93623_ = visible;
        }
        if (pixelMainColorButton != null) {
            pixelMainColorButton.f_93624_ = visible;
            pixelMainColorButton.f_93623_ = visible;
        }
        // The secondary color button gets no f_93623_ value here. updatePixelEditorMessages sets
        // it from whether the current mode uses a secondary color.
        if (pixelSecondaryColorButton != null) {
            pixelSecondaryColorButton.f_93624_ = visible;
        }
        if (pixelSpeedSlider != null) {
            pixelSpeedSlider.f_93624_ = visible;
            pixelSpeedSlider.f_93623_ = visible;
        }
        if (pixelBrightnessSlider != null) {
            pixelBrightnessSlider.f_93624_ = visible;
            pixelBrightnessSlider.f_93623_ = visible;
        }
        if (pixelDirectionButton != null) {
            pixelDirectionButton.f_93624_ = visible;
            pixelDirectionButton.f_93623_ = visible;
        }
        // Like the secondary color button, the tail slider's f_93623_ is set in
        // updatePixelEditorMessages from the mode.
        if (pixelTailSlider != null) {
            pixelTailSlider.f_93624_ = visible;
        }
    }

    /**
     * Rebuilds every pixel editor label from the cached fields. It also re-derives the controls
     * that depend on the mode, so it must run after any change to pixelMode.
     */
    private void updatePixelEditorMessages() {
        PixelLightMode mode = PixelLightMode.byId(pixelMode);
        if (pixelPowerButton != null) {
            pixelPowerButton.m_93666_(Component.m_237115_(pixelActive ? "gui.stagebox.pixel_power_on" : "gui.stagebox.pixel_power_off"));
            pixelPowerButton.f_93623_ = pixelPowerButton.f_93624_ && !pixelSyncWithSpeaker;
        }
        if (pixelSyncButton != null) {
            pixelSyncButton.m_93666_(Component.m_237115_(pixelSyncWithSpeaker ? "gui.stagebox.pixel_sync_on" : "gui.stagebox.pixel_sync_off"));
        }
        if (pixelModeButton != null) {
            pixelModeButton.m_93666_(Component.m_237110_("gui.stagebox.pixel_mode", Component.m_237115_(mode.translationKey())));
        }
        if (pixelMainColorButton != null) {
            pixelMainColorButton.m_93666_(Component.m_237110_("gui.stagebox.pixel_main_color", getPixelColorName(pixelMainColorRgb)));
        }
        if (pixelSecondaryColorButton != null) {
            pixelSecondaryColorButton.m_93666_(Component.m_237110_("gui.stagebox.pixel_secondary_color", getPixelColorName(pixelSecondaryColorRgb)));
            // Only modes that use a secondary color leave this button's f_93623_ set, and only
            // while its f_93624_ is set.
            pixelSecondaryColorButton.f_93623_ = pixelSecondaryColorButton.f_93624_ && mode.usesSecondaryColor();
        }
        if (pixelDirectionButton != null) {
            pixelDirectionButton.m_93666_(Component.m_237110_(
                    "gui.stagebox.pixel_direction",
                    Component.m_237115_(pixelReverse ? "gui.stagebox.pixel_reverse" : "gui.stagebox.pixel_forward")));
            // The direction button follows the same rule, keyed on the mode's direction use.
            pixelDirectionButton.f_93623_ = pixelDirectionButton.f_93624_ && mode.usesDirection();
        }
        // A slider whose m_93696_ returns true keeps its own value rather than being overwritten
        // by syncValue.
        if (pixelSpeedSlider != null && !pixelSpeedSlider.m_93696_()) {
            pixelSpeedSlider.syncValue();
        }
        if (pixelBrightnessSlider != null && !pixelBrightnessSlider.m_93696_()) {
            pixelBrightnessSlider.syncValue();
        }
        if (pixelTailSlider != null && !pixelTailSlider.m_93696_()) {
            pixelTailSlider.syncValue();
        }
        // Runs after the sync, so the tail slider's f_93623_ always reflects the current mode.
        if (pixelTailSlider != null) {
            pixelTailSlider.f_93623_ = pixelTailSlider.f_93624_ && mode.usesTailLength();
        }
    }

    /**
     * Rebuilds the spotlight rows, the paging buttons and the editor from the current list, scroll
     * and selection. It is safe to call repeatedly.
     */
    private void updateTrackingSpotlightButtonState() {
        boolean showTab = isTrackingSpotlightTabVisible();
        // The upper bound never drops below 0, so an empty list or fewer spotlights than rows pins
        // the scroll at 0. For example, 5 spotlights and 3 rows give a bound of 2.
        trackingSpotlightScroll = Mth.m_14045_(trackingSpotlightScroll, 0, Math.max(0, trackingSpotlights.size() - trackingSpotlightRows));
        boolean showEditor = showTab && getSelectedTrackingSpotlight() != null;
        for (int i = 0; i < trackingSpotlightButtons.size(); i++) {
            Button button = trackingSpotlightButtons.get(i);
            // Row i shows list entry scroll + i. With scroll 2, button 0 shows entry 2 and is
            // labelled row 3, since labels are 1-based.
            int index = trackingSpotlightScroll + i;
            if (showTab && index < trackingSpotlights.size()) {
                boolean selected = index == selectedTrackingSpotlightIndex;
                button.f_93624_ = true;
                // The selected row gets f_93623_ false and every other filled row gets true.
                button.f_93623_ = !selected;
                setButtonSelected(button, selected);
                button.m_93666_(hubDetailName(StageBoxDeviceId.Kind.SPOTLIGHT,
                        trackingSpotlights.get(index).pos(), Component.m_237110_("gui.stagebox.tracking_spotlight_row", index + 1)));
            } else {
                // Rows past the end of the list, or every row while the tab is hidden, get both
                // flags cleared and an empty label.
                button.f_93624_ = false;
                button.f_93623_ = false;
                setButtonSelected(button, false);
                button.m_93666_(Component.m_237119_());
            }
        }
        if (trackingSpotlightPrevButton != null) {
            trackingSpotlightPrevButton.f_93624_ = showTab;
            trackingSpotlightPrevButton.f_93623_ = showTab && trackingSpotlightScroll > 0;
        }
        if (trackingSpotlightNextButton != null) {
            trackingSpotlightNextButton.f_93624_ = showTab;
            // Next is only live while entries remain below the last row. With 5 spotlights, 3 rows
            // and scroll 2, 2 + 3 < 5 is false.
            trackingSpotlightNextButton.f_93623_ = showTab && trackingSpotlightScroll + trackingSpotlightRows < trackingSpotlights.size();
        }
        if (trackingSpotlightRefreshButton != null) {
            trackingSpotlightRefreshButton.f_93624_ = showTab;
            trackingSpotlightRefreshButton.f_93623_ = showTab;
        }

        // This runs after the row and paging buttons are set. The editor method skips those
        // buttons, so their state from above is kept.
        setTrackingSpotlightEditorVisible(showEditor);
        if (showEditor) {
            updateTrackingSpotlightEditorMessages();
        }
    }

    /**
     * Sets both flags on every editor widget except the list, refresh, prev and next buttons,
     * which are managed by the caller.
     */
    private void setTrackingSpotlightEditorVisible(boolean visible) {
        for (AbstractWidget widget : trackingSpotlightWidgets) {
            if (widget == trackingSpotlightRefreshButton || widget == trackingSpotlightPrevButton || widget == trackingSpotlightNextButton
                    || trackingSpotlightButtons.contains(widget)) {
                continue;
            }
            widget.f_93624_ = visible;
            widget.f_93623_ = visible;
        }
        if (trackingSpotlightPowerButton != null) {
            // While sync is on, the power button stays visible but its f_93623_ is false, so the
            // power toggle cannot be used.
            trackingSpotlightPowerButton.f_93623_ = visible && !trackingSpotlightSync;
        }
    }

    /**
     * Refreshes the editor labels from the locally held state. Power, target and frequency
     * controls derive f_93623_ from their current f_93624_, so this must run after the visibility
     * pass.
     */
    private void updateTrackingSpotlightEditorMessages() {
        TrackingSpotlightMode mode = TrackingSpotlightMode.byId(trackingSpotlightMode);
        if (trackingSpotlightPowerButton != null) {
            trackingSpotlightPowerButton.m_93666_(Component.m_237115_(trackingSpotlightActive
                    ? "gui.stagebox.tracking_spotlight_power_on" : "gui.stagebox.tracking_spotlight_power_off"));
            trackingSpotlightPowerButton.f_93623_ = trackingSpotlightPowerButton.f_93624_ && !trackingSpotlightSync;
        }
        if (trackingSpotlightSyncButton != null) {
            trackingSpotlightSyncButton.m_93666_(Component.m_237115_(trackingSpotlightSync
                    ? "gui.stagebox.tracking_spotlight_sync_on" : "gui.stagebox.tracking_spotlight_sync_off"));
        }
        if (trackingSpotlightModeButton != null) {
            trackingSpotlightModeButton.m_93666_(Component.m_237110_("gui.stagebox.tracking_spotlight_mode_short",
                    Component.m_237115_(mode.translationKey())));
        }
        if (trackingSpotlightTargetButton != null) {
            String targetName;
            // In SELECTED_PLAYER mode the label shows the name chosen on this screen. In other
            // modes it shows the target the device reports in its snapshot. A blank name falls
            // back to the translated "none" text in both cases.
            if (mode == TrackingSpotlightMode.SELECTED_PLAYER) {
                targetName = trackingSpotlightSelectedTargetName.isBlank()
                        ? Component.m_237115_("gui.stagebox.tracking_spotlight_target_none").getString()
                        : trackingSpotlightSelectedTargetName;
            } else {
                SpeakerTrackingSpotlightListPacket.SpotlightSnapshot selected = getSelectedTrackingSpotlight();
                targetName = selected != null && !selected.resolvedTargetName().isBlank()
                        ? selected.resolvedTargetName()
                        : Component.m_237115_("gui.stagebox.tracking_spotlight_target_none").getString();
            }
            trackingSpotlightTargetButton.m_93666_(Component.m_237110_("gui.stagebox.tracking_spotlight_target", targetName));
            // A target can only be picked in SELECTED_PLAYER mode. In other modes the button stays
            // visible with f_93623_ false.
            trackingSpotlightTargetButton.f_93623_ = trackingSpotlightTargetButton.f_93624_ && mode == TrackingSpotlightMode.SELECTED_PLAYER;
        }
        if (trackingSpotlightColorButton != null) {
            trackingSpotlightColorButton.m_93666_(Component.m_237110_("gui.stagebox.tracking_spotlight_color",
                    getTrackingSpotlightColorName(trackingSpotlightColor)));
        }
        syncTrackingSpotlightSliders();
    }

    /**
     * Reloads slider values from the screen state. Sliders whose m_93696_() is true are skipped,
     * so an in-progress value is not overwritten by syncValue.
     */
    private void syncTrackingSpotlightSliders() {
        TrackingSpotlightSlider[] sliders = new TrackingSpotlightSlider[] {
                trackingSpotlightRangeSlider, trackingSpotlightRotationSlider, trackingSpotlightBrightnessSlider,
                trackingSpotlightBeamSizeSlider, trackingSpotlightBeamRangeSlider, trackingSpotlightPanSlider, trackingSpotlightTiltSlider
        };
        for (TrackingSpotlightSlider slider : sliders) {
            if (slider != null && !slider.m_93696_()) {
                slider.syncValue();
            }
        }
    }

    /**
     * Same row, paging and editor rules as the spotlight tab, applied to smoke machines.
     */
    private void updateSmokeMachineButtonState() {
        boolean showTab = isSmokeMachineTabVisible();
        // The bound is never below 0, so an empty list keeps the scroll at 0.
        smokeMachineScroll = Mth.m_14045_(smokeMachineScroll, 0, Math.max(0, smokeMachines.size() - smokeMachineRows));
        boolean showEditor = showTab && getSelectedSmokeMachine() != null;
        for (int i = 0; i < smokeMachineButtons.size(); i++) {
            Button button = smokeMachineButtons.get(i);
            int index = smokeMachineScroll + i;
            if (showTab && index < smokeMachines.size()) {
                boolean selected = index == selectedSmokeMachineIndex;
                button.f_93624_ = true;
                button.f_93623_ = !selected;
                setButtonSelected(button, selected);
                button.m_93666_(hubDetailName(StageBoxDeviceId.Kind.SMOKE,
                        smokeMachines.get(index).pos(), Component.m_237110_("gui.stagebox.smoke_machine_row", index + 1)));
            } else {
                button.f_93624_ = false;
                button.f_93623_ = false;
                setButtonSelected(button, false);
                button.m_93666_(Component.m_237119_());
            }
        }
        if (smokeMachinePrevButton != null) {
            smokeMachinePrevButton.f_93624_ = showTab;
            smokeMachinePrevButton.f_93623_ = showTab && smokeMachineScroll > 0;
        }
        if (smokeMachineNextButton != null) {
            smokeMachineNextButton.f_93624_ = showTab;
            smokeMachineNextButton.f_93623_ = showTab && smokeMachineScroll + smokeMachineRows < smokeMachines.size();
        }
        if (smokeMachineRefreshButton != null) {
            smokeMachineRefreshButton.f_93624_ = showTab;
            smokeMachineRefreshButton.f_93623_ = showTab;
        }

        // This must follow the row and paging updates. The editor pass leaves those buttons alone.
        setSmokeMachineEditorVisible(showEditor);
        if (showEditor) {
            updateSmokeMachineEditorMessages();
        }
    }

    /**
     * Sets both flags on every smoke editor widget except the list and paging buttons.
     */
    private void setSmokeMachineEditorVisible(boolean visible) {
        for (AbstractWidget widget : smokeMachineWidgets) {
            if (widget == smokeMachineRefreshButton || widget == smokeMachinePrevButton || widget == smokeMachineNextButton
                    || smokeMachineButtons.contains(widget)) {
                continue;
            }
            widget.f_93624_ = visible;
            widget.f_93623_ = visible;
        }
        if (smokeMachinePowerButton != null) {
            // Power cannot be toggled while sync is on.
            smokeMachinePowerButton.f_93623_ = visible && !smokeMachineSync;
        }
    }

    /**
     * Refreshes the smoke editor labels and sliders. The frequency check comes last so it
     * overrides the f_93623_ set by the visibility pass.
     */
    private void updateSmokeMachineEditorMessages() {
        SmokeMachineMode mode = SmokeMachineMode.byId(smokeMachineMode);
        if (smokeMachinePowerButton != null) {
            smokeMachinePowerButton.m_93666_(Component.m_237115_(smokeMachineActive
                    ? "gui.stagebox.smoke_power_on" : "gui.stagebox.smoke_power_off"));
            smokeMachinePowerButton.f_93623_ = smokeMachinePowerButton.f_93624_ && !smokeMachineSync;
        }
        if (smokeMachineSyncButton != null) {
            smokeMachineSyncButton.m_93666_(Component.m_237115_(smokeMachineSync
                    ? "gui.stagebox.smoke_sync_on" : "gui.stagebox.smoke_sync_off"));
        }
        if (smokeMachineModeButton != null) {
            smokeMachineModeButton.m_93666_(Component.m_237110_("gui.stagebox.smoke_mode",
                    Component.m_237115_(mode.translationKey())));
        }
        SmokeMachineSlider[] sliders = new SmokeMachineSlider[] {
                smokeMachineDensitySlider, smokeMachineOutputSpeedSlider, smokeMachineSpreadSlider,
                smokeMachineRiseSlider, smokeMachineLifetimeSlider, smokeMachineFrequencySlider
        };
        for (SmokeMachineSlider slider : sliders) {
            if (slider != null && !slider.m_93696_()) {
                slider.syncValue();
            }
        }
        if (smokeMachineFrequencySlider != null) {
            // The frequency slider is only live in modes whose usesFrequency() is true. Otherwise
            // it stays visible but with f_93623_ false.
            smokeMachineFrequencySlider.f_93623_ = smokeMachineFrequencySlider.f_93624_ && mode.usesFrequency();
        }
    }

    /**
     * Same row, paging and editor rules as the spotlight tab, applied to spark fountains.
     */
    private void updateSparkFountainButtonState() {
        boolean showTab = isSparkFountainTabVisible();
        // The bound is never below 0, so an empty list keeps the scroll at 0.
        sparkFountainScroll = Mth.m_14045_(sparkFountainScroll, 0, Math.max(0, sparkFountains.size() - sparkFountainRows));
        boolean showEditor = showTab && getSelectedSparkFountain() != null;
        for (int i = 0; i < sparkFountainButtons.size(); i++) {
            Button button = sparkFountainButtons.get(i);
            int index = sparkFountainScroll + i;
            if (showTab && index < sparkFountains.size()) {
                boolean selected = index == selectedSparkFountainIndex;
                button.f_93624_ = true;
                button.f_93623_ = !selected;
                setButtonSelected(button, selected);
                button.m_93666_(hubDetailName(StageBoxDeviceId.Kind.SPARK,
                        sparkFountains.get(index).pos(), Component.m_237110_("gui.stagebox.spark_fountain_row", index + 1)));
            } else {
                button.f_93624_ = false;
                button.f_93623_ = false;
                setButtonSelected(button, false);
                button.m_93666_(Component.m_237119_());
            }
        }
        if (sparkFountainPrevButton != null) {
            sparkFountainPrevButton.f_93624_ = showTab;
            sparkFountainPrevButton.f_93623_ = showTab && sparkFountainScroll > 0;
        }
        if (sparkFountainNextButton != null) {
            sparkFountainNextButton.f_93624_ = showTab;
            sparkFountainNextButton.f_93623_ = showTab && sparkFountainScroll + sparkFountainRows < sparkFountains.size();
        }
        if (sparkFountainRefreshButton != null) {
            sparkFountainRefreshButton.f_93624_ = showTab;
            sparkFountainRefreshButton.f_93623_ = showTab;
        }

        // This must follow the row and paging updates. The editor pass leaves those buttons alone.
        setSparkFountainEditorVisible(showEditor);
        if (showEditor) {
            updateSparkFountainEditorMessages();
        }
    }

    /**
     * Sets both flags on every spark editor widget except the list and paging buttons.
     */
    private void setSparkFountainEditorVisible(boolean visible) {
        for (AbstractWidget widget : sparkFountainWidgets) {
            if (widget == sparkFountainRefreshButton || widget == sparkFountainPrevButton || widget == sparkFountainNextButton
                    || sparkFountainButtons.contains(widget)) {
                continue;
            }
            widget.f_93624_ = visible;
            widget.f_93623_ = visible;
        }
        if (sparkFountainPowerButton != null) {
            // Power cannot be toggled while sync is on.
            sparkFountainPowerButton.f_93623_ = visible && !sparkFountainSync;
        }
    }

    /**
     * The DJ tab has only rows and paging, with no editor, so selection changes only the row
     * labels and flags.
     */
    private void updateDjControllerButtonState() {
        boolean showTab = isDjControllerTabVisible();
        // The bound is never below 0, so an empty list keeps the scroll at 0.
        djControllerScroll = Mth.m_14045_(djControllerScroll, 0, Math.max(0, djControllers.size() - djControllerRows));
        for (int i = 0; i < djControllerButtons.size(); i++) {
            Button button = djControllerButtons.get(i);
            int index = djControllerScroll + i;
            if (showTab && index < djControllers.size()) {
                boolean selected = index == selectedDjControllerIndex;
                button.f_93624_ = true;
                button.f_93623_ = !selected;
                setButtonSelected(button, selected);
                // The selected row is prefixed with "> " and the others with two spaces, so all
                // labels line up.
                button.m_93666_(Component.m_237113_(selected ? "> " : "  ").m_7220_(
                        Component.m_237110_("gui.stagebox.dj_controller_entry", index + 1)));
            } else {
                button.f_93624_ = false;
                button.f_93623_ = false;
                setButtonSelected(button, false);
                button.m_93666_(Component.m_237119_());
            }
        }
        if (djControllerPrevButton != null) {
            djControllerPrevButton.f_93624_ = showTab;
            djControllerPrevButton.f_93623_ = showTab && djControllerScroll > 0;
        }
        if (djControllerNextButton != null) {
            djControllerNextButton.f_93624_ = showTab;
            // Next is only live while entries remain below the last row.
            djControllerNextButton.f_93623_ = showTab && djControllerScroll + djControllerRows < djControllers.size();
        }
        if (djControllerRefreshButton != null) {
            djControllerRefreshButton.f_93624_ = showTab;
            djControllerRefreshButton.f_93623_ = showTab;
        }
    }

    /**
     * Refreshes the spark editor labels and sliders. The colour label is rebuilt from the stored
     * ordinal through byId.
     */
    private void updateSparkFountainEditorMessages() {
        SparkFountainMode mode = SparkFountainMode.byId(sparkFountainMode);
        if (sparkFountainPowerButton != null) {
            sparkFountainPowerButton.m_93666_(Component.m_237115_(sparkFountainActive
                    ? "gui.stagebox.spark_power_on" : "gui.stagebox.spark_power_off"));
            sparkFountainPowerButton.f_93623_ = sparkFountainPowerButton.f_93624_ && !sparkFountainSync;
        }
        if (sparkFountainSyncButton != null) {
            sparkFountainSyncButton.m_93666_(Component.m_237115_(sparkFountainSync
                    ? "gui.stagebox.spark_sync_on" : "gui.stagebox.spark_sync_off"));
        }
        if (sparkFountainModeButton != null) {
            sparkFountainModeButton.m_93666_(Component.m_237110_("gui.stagebox.spark_mode",
                    Component.m_237115_(mode.translationKey())));
        }
        if (sparkFountainColorButton != null) {
            sparkFountainColorButton.m_93666_(Component.m_237110_("gui.stagebox.spark_color",
                    Component.m_237115_(SparkFountainColor.byId(sparkFountainColor).translationKey())));
        }
        SparkFountainSlider[] sliders = new SparkFountainSlider[] {
                sparkFountainHeightSlider, sparkFountainWidthSlider, sparkFountainIntensitySlider,
                sparkFountainDensitySlider, sparkFountainDurationSlider, sparkFountainFrequencySlider,
                sparkFountainSparkleSlider
        };
        for (SparkFountainSlider slider : sliders) {
            if (slider != null && !slider.m_93696_()) {
                slider.syncValue();
            }
        }
        // Applied after the slider loop. The frequency slider is only live in modes whose
        // usesFrequency() is true.
        if (sparkFountainFrequencySlider != null) {
            sparkFountainFrequencySlider.f_93623_ = sparkFountainFrequencySlider.f_93624_ && mode.usesFrequency();
        }
    }

    /** Refresh LED editor labels and unfocused sliders from the current editor state */
    private void updateLedEditorMessages() {
        if (ledPowerButton != null) {
            ledPowerButton.m_93666_(Component.m_237115_(ledScreenOn
                    ? "gui.stagebox.led_screen_on"
                    : "gui.stagebox.led_screen_off"));
            // The power button follows f_93624_ but is held off while the LED screen syncs with
            // the speaker.
            ledPowerButton.f_93623_ = ledPowerButton.f_93624_ && !ledSyncWithSpeaker;
        }
        if (ledSyncButton != null) {
            ledSyncButton.m_93666_(Component.m_237115_(ledSyncWithSpeaker
                    ? "gui.stagebox.led_sync_on"
                    : "gui.stagebox.led_sync_off"));
        }
        if (ledColorButton != null) {
            ledColorButton.m_93666_(Component.m_237110_(
                    "gui.stagebox.led_color", getLedTextColorName(ledColorRgb)));
        }
        if (ledModeButton != null) {
            ledModeButton.m_93666_(Component.m_237110_(
                    "gui.stagebox.led_mode", getLedModeName(ledMode)));
        }
        // Sliders that report m_93696_ keep their position rather than being reset from the editor
        // state.
        if (ledSpeedSlider != null && !ledSpeedSlider.m_93696_()) {
            ledSpeedSlider.syncValue();
        }
        if (ledBrightnessSlider != null && !ledBrightnessSlider.m_93696_()) {
            ledBrightnessSlider.syncValue();
        }
        if (ledTextScaleSlider != null && !ledTextScaleSlider.m_93696_()) {
            ledTextScaleSlider.syncValue();
        }
    }

    /** Update visibility, availability and labels of one stage-light control group */
    private void updateLightGroup(boolean visible, boolean available, boolean enabled,
            boolean synced, int speedPercent, int colorRgb, int effectMode, int brightnessPercent,
            int beamSizePercent, int beamRangeBlocks, StageLightType lightType,
            Button toggle, Button sync, Button color, Button effect,
            StageLightSpeedSlider speed, StageLightBrightnessSlider brightness,
            StageLightBeamSizeSlider beamSize, StageLightBeamRangeSlider beamRange) {
        if (toggle != null) {
            toggle.f_93624_ = visible;
            // The power toggle is held off while the group is synced. The sync button stays usable
            // so sync can be turned off.
            toggle.f_93623_ = visible && available && !synced;
            toggle.m_93666_(Component.m_237115_(enabled
                    ? "gui.stagebox.light_power_on"
                    : "gui.stagebox.light_power_off"));
        }
        if (sync != null) {
            sync.f_93624_ = visible;
            sync.f_93623_ = visible && available;
            sync.m_93666_(Component.m_237115_(synced
                    ? "gui.stagebox.light_sync_on"
                    : "gui.stagebox.light_sync_off"));
        }
        if (color != null) {
            color.f_93624_ = visible;
            color.f_93623_ = visible && available;
            color.m_93666_(Component.m_237110_(
                    "gui.stagebox.light_color", getStageLightColorName(colorRgb)));
        }
        if (effect != null) {
            effect.f_93624_ = visible;
            effect.f_93623_ = visible && available;
            effect.m_93666_(Component.m_237110_(
                    "gui.stagebox.light_effect",
                    getStageLightEffectName(lightType, effectMode)));
        }
        if (speed != null) {
            speed.f_93624_ = visible;
            speed.f_93623_ = visible && available;
            // Sliders that report m_93696_ are not overwritten with the incoming value.
            if (!speed.m_93696_()) {
                speed.setSpeedPercent(speedPercent);
            }
        }
        if (brightness != null) {
            brightness.f_93624_ = visible;
            brightness.f_93623_ = visible && available;
            if (!brightness.m_93696_()) {
                brightness.setBrightnessPercent(brightnessPercent);
            }
        }
        if (beamSize != null) {
            beamSize.f_93624_ = visible;
            beamSize.f_93623_ = visible && available;
            if (!beamSize.m_93696_()) {
                beamSize.setBeamSizePercent(beamSizePercent);
            }
        }
        if (beamRange != null) {
            beamRange.f_93624_ = visible;
            beamRange.f_93623_ = visible && available;
            if (!beamRange.m_93696_()) {
                beamRange.setBeamRangeBlocks(beamRangeBlocks);
            }
        }
    }

    private void selectVisibleDeviceType(int visibleSlot) {
        // The slot is relative to the scrolled sidebar. Indexes outside the enum are ignored.
        int actualIndex = deviceTypeScroll + visibleSlot;
        DeviceType[] types = DeviceType.values();
        if (actualIndex < 0 || actualIndex >= types.length) {
            return;
        }

        selectDeviceType(types[actualIndex]);
    }

    /** Switch device families and fetch peripheral lists when needed */
    private void selectDeviceType(DeviceType selected) {
        // Reselecting the current type does nothing, so repeated clicks neither refetch lists nor
        // reset focus.
        if (selectedDeviceType == selected) {
            return;
        }

        // Focus is dropped before the page changes, for all three edit boxes whichever page owns
        // them.
        clearPageFocus();
        selectedDeviceType = selected;
        // Peripheral types reset their refresh counter and request their list right away. Stage
        // lights and LED screens request nothing here.
        if (selected == DeviceType.PIXEL_LIGHT) {
            pixelListRefreshTicks = 0;
            requestPixelLightList();
        } else if (selected == DeviceType.TRACKING_SPOTLIGHT) {
            trackingSpotlightListRefreshTicks = 0;
            requestTrackingSpotlightList();
        } else if (selected == DeviceType.SMOKE_MACHINE) {
            smokeMachineListRefreshTicks = 0;
            requestSmokeMachineList();
        } else if (selected == DeviceType.SPARK_FOUNTAIN) {
            sparkFountainListRefreshTicks = 0;
            requestSparkFountainList();
        } else if (selected == DeviceType.DJ_CONTROLLER) {
            djControllerListRefreshTicks = 0;
            requestDjControllerList();
        }
        rebuildPageWidgets();
        updateButtonState();
    }

    private void clearPageFocus() {
        if (searchBox != null) {
            searchBox.m_93692_(false);
        }
        if (ledTextBox != null) {
            ledTextBox.m_93692_(false);
        }
        if (managerNameBox != null) {
            managerNameBox.m_93692_(false);
        }
        m_7522_(null);
    }

    /**
     * Both flags take the same value, so a group is shown and usable together or not at all.
     */
    private static void setWidgetGroupVisible(List<AbstractWidget> widgets, boolean visible) {
        for (AbstractWidget widget : widgets) {
            widget.f_93624_ = visible;
            widget.f_93623_ = visible;
        }
    }

    private void rebuildPageWidgets() {
        // Every group is removed first, so only the groups mounted below stay on screen.
        clearPageWidgets();
        if (selectedTab == ScreenTab.MUSIC) {
            mountWidgetGroup(musicWidgets);
            return;
        }

        if (selectedTab == ScreenTab.MANAGER) {
            mountWidgetGroup(managerWidgets);
            return;
        }

        // The devices tab mounts managerWidgets too, below the page for the chosen device.
        mountWidgetGroup(managerWidgets);
        if (hubDetail) {
            if (selectedDeviceType == DeviceType.STAGE_LIGHTS) {
                mountWidgetGroup(lightWidgets);
            } else if (selectedDeviceType == DeviceType.LED_SCREEN) {
                mountWidgetGroup(ledWidgets);
            } else if (selectedDeviceType == DeviceType.PIXEL_LIGHT) {
                mountWidgetGroup(pixelWidgets);
            } else if (selectedDeviceType == DeviceType.TRACKING_SPOTLIGHT) {
                mountWidgetGroup(trackingSpotlightWidgets);
            } else if (selectedDeviceType == DeviceType.SMOKE_MACHINE) {
                mountWidgetGroup(smokeMachineWidgets);
            } else if (selectedDeviceType == DeviceType.SPARK_FOUNTAIN) {
                mountWidgetGroup(sparkFountainWidgets);
            } else {
                mountWidgetGroup(djControllerWidgets);
            }
            return;
        }

        // Outside hub detail, the page follows the kind of the selected manager device. Nothing
        // extra is mounted when no device is selected, when it is offline, or when its kind has no
        // page here.
        StageBoxDevicePackets.Device selected = selectedManagerDevice();
        if (selected == null || !selected.online()) {
            return;
        }
        switch (selected.id().kind()) {
            case LED_SCREEN -> mountWidgetGroup(ledWidgets);
            case PIXEL_LIGHT -> mountWidgetGroup(pixelWidgets);
            case SPOTLIGHT -> mountWidgetGroup(trackingSpotlightWidgets);
            case SMOKE -> mountWidgetGroup(smokeMachineWidgets);
            case SPARK -> mountWidgetGroup(sparkFountainWidgets);
            default -> { }
        }
    }

    /** Remove the widgets of every page before the active one is mounted again */
    private void clearPageWidgets() {
        removeWidgetGroup(musicWidgets);
        removeWidgetGroup(deviceSidebarWidgets);
        removeWidgetGroup(lightWidgets);
        removeWidgetGroup(ledWidgets);
        removeWidgetGroup(pixelWidgets);
        removeWidgetGroup(trackingSpotlightWidgets);
        removeWidgetGroup(smokeMachineWidgets);
        removeWidgetGroup(sparkFountainWidgets);
        removeWidgetGroup(djControllerWidgets);
        removeWidgetGroup(managerWidgets);
    }

    private void removeWidgetGroup(List<AbstractWidget> widgets) {
        for (AbstractWidget widget : widgets) {
            m_169411_(widget);
        }
    }

    private void mountWidgetGroup(List<AbstractWidget> widgets) {
        for (AbstractWidget widget : widgets) {
            m_142416_(widget);
        }
    }

    /**
     * Rows are 20 pixels high, with 2 pixels of slack, and there is always at least one. For
     * example, top 40 and bottom 118 give (78 + 2) / 20 = 4. Bottom above top gives 1.
     */
    private static int calculateVisibleRows(int top, int bottom) {
        return Math.max(1, (Math.max(0, bottom - top) + ROW_GAP) / ROW_STEP);
    }

    private void selectVisiblePlaylist(int visibleRow) {
        int index = playlistScroll + visibleRow;
        if (index < 0 || index >= visiblePlaylists.size()) {
            return;
        }
        musicMarkerOnSong = false;
        browsePlaylistName = visiblePlaylists.get(index).name();
        songScroll = 0;
        rebuildSongList();
        updateButtonState();
    }

    private void selectVisibleSong(int visibleRow) {
        int index = songScroll + visibleRow;
        if (index < 0 || index >= visibleSongs.size()) {
            return;
        }

        musicMarkerOnSong = true;
        StageBoxMusicLibrary.MusicSong song = visibleSongs.get(index);
        // While music plays, clicking a song switches playback to it. Otherwise the song is only
        // selected on the speaker.
        if (playbackState.isPlaying()) {
            playSong(song);
        } else {
            applyLocalSongSelection(song);
            sendSpeakerAction(SpeakerActionPacket.Action.SELECT, song, volumePercent);
        }
    }

    private void playSelectedSong() {
        StageBoxMusicLibrary.MusicSong selected = getSelectedSong();
        // With nothing selected, this falls back to the first visible song. With no songs,
        // playSong receives null and returns.
        if (selected == null && !visibleSongs.isEmpty()) {
            selected = visibleSongs.get(0);
        }
        playSong(selected);
    }

    private void playNextSong() {
        if (visibleSongs.isEmpty()) {
            return;
        }

        // The playing song is the anchor when there is one; otherwise the selection is used.
        String anchor = playingSongPath.isBlank() ? selectedSongPath : playingSongPath;
        int currentIndex = findSongIndex(visibleSongs, anchor);
        // Wraps to the first song after the last. An anchor missing from the list, such as a song
        // from another playlist, starts at index 0.
        int nextIndex = currentIndex < 0 ? 0 : (currentIndex + 1) % visibleSongs.size();
        playSong(visibleSongs.get(nextIndex));
    }

    private void playPreviousSong() {
        if (visibleSongs.isEmpty()) {
            return;
        }

        String anchor = playingSongPath.isBlank() ? selectedSongPath : playingSongPath;
        int currentIndex = findSongIndex(visibleSongs, anchor);
        // Adding the size before the modulo keeps the index non-negative. For example, index 0 of
        // 5 songs gives (0 - 1 + 5) % 5 = 4.
        int previousIndex = currentIndex < 0
                ? 0
                : (currentIndex - 1 + visibleSongs.size()) % visibleSongs.size();
        playSong(visibleSongs.get(previousIndex));
    }

    private void togglePauseResume() {
        if (!f_97732_.hasConnectedSpeaker()) {
            return;
        }

        // A stopped speaker is neither playing nor paused, so nothing is sent.
        if (playbackState.isPlaying()) {
            StageBoxNetwork.sendToServer(new SpeakerActionPacket(f_97732_.getBlockPos(),
                    SpeakerActionPacket.Action.PAUSE, "", "", volumePercent, displayPlaybackTicks,
                    durationTicks));
        } else if (playbackState.isPaused()) {
            StageBoxNetwork.sendToServer(new SpeakerActionPacket(f_97732_.getBlockPos(),
                    SpeakerActionPacket.Action.RESUME, "", "", volumePercent, displayPlaybackTicks,
                    durationTicks));
        }
    }

    private void playSong(StageBoxMusicLibrary.MusicSong song) {
        if (song == null || !f_97732_.hasConnectedSpeaker()) {
            return;
        }

        // The browsed playlist switches to the song's own playlist, so the rebuilt list contains
        // the song before it is marked.
        browsePlaylistName = song.playlistName();
        rebuildSongList();
        applyLocalSongSelection(song);
        // Playback always starts at tick 0.
        sendSpeakerAction(SpeakerActionPacket.Action.PLAY, song, volumePercent, 0,
                resolveDurationTicks(0, song.relativePath()));
    }

    private void stopPlaying() {
        if (!f_97732_.hasConnectedSpeaker()) {
            return;
        }

        StageBoxNetwork.sendToServer(new SpeakerActionPacket(f_97732_.getBlockPos(),
                SpeakerActionPacket.Action.STOP, "", "", volumePercent, 0, durationTicks));
    }

    /** Clamp and send a volume change to the connected speaker */
    private void sendVolumeUpdate(int volumePercent) {
        // Without a speaker, the local volume is left unchanged as well.
        if (!f_97732_.hasConnectedSpeaker()) {
            return;
        }

        // The volume is limited to 0..100; for example, 130 is sent as 100.
        this.volumePercent = Mth.m_14045_(volumePercent, 0, 100);
        StageBoxNetwork.sendToServer(new SpeakerActionPacket(f_97732_.getBlockPos(),
                SpeakerActionPacket.Action.VOLUME, "", "", this.volumePercent,
                displayPlaybackTicks, durationTicks));
    }

    /** Clamp and send a seek position for the playing song */
    private void sendSeekUpdate(int ticks) {
        // Seeking needs a playing song path, because the packet names that song.
        if (playingSongPath.isBlank() || !f_97732_.hasConnectedSpeaker()) {
            return;
        }

        displayPlaybackTicks = clampPlaybackTicks(ticks);
        StageBoxNetwork.sendToServer(new SpeakerActionPacket(f_97732_.getBlockPos(),
                SpeakerActionPacket.Action.SEEK, playingPlaylistName, playingSongPath, volumePercent,
                displayPlaybackTicks, durationTicks));
    }

    private void sendSpeakerAction(SpeakerActionPacket.Action action,
            StageBoxMusicLibrary.MusicSong song, int volumePercent) {
        // Sends tick 0, with the duration resolved for that song from tick 0.
        sendSpeakerAction(action, song, volumePercent, 0,
                resolveDurationTicks(0, song.relativePath()));
    }

    /** Send a speaker action for a song to the server */
    private void sendSpeakerAction(SpeakerActionPacket.Action action,
            StageBoxMusicLibrary.MusicSong song, int volumePercent, int playbackTicks,
            int durationTicks) {
        if (!f_97732_.hasConnectedSpeaker()) {
            return;
        }

        StageBoxNetwork.sendToServer(new SpeakerActionPacket(f_97732_.getBlockPos(), action,
                song.playlistName(), song.relativePath(), volumePercent, playbackTicks,
                durationTicks));
    }

    private void sendLightControl(StageLightType lightType,
            StageLightControlPacket.Action action, int value) {
        // LASER checks for laser lights; every other light type checks for disco ball lights.
        boolean connected = lightType == StageLightType.LASER
                ? f_97732_.hasLaserLights()
                : f_97732_.hasDiscoBallLights();
        // Nothing is sent unless the light tab is visible and the matching lights are connected.
        if (!isLightTabVisible() || !connected) {
            return;
        }

        StageBoxNetwork.sendToServer(new StageLightControlPacket(f_97732_.getBlockPos(),
                lightType, action, value));
    }

    public void handleLedScreenList(BlockPos speakerPos,
            List<SpeakerLedScreenListPacket.LedScreenSnapshot> ledScreens) {
        // Lists addressed to another speaker are ignored, because this screen edits only its own
        // block position.
        if (!f_97732_.getBlockPos().equals(speakerPos)) {
            return;
        }

        // A pending hub target's position takes precedence over the current selection, so an LED
        // screen picked on the manager page can be found again after the list is replaced. When
        // the target exists, previousRoot is its non-null position, which the equals check below
        // relies on.
        BlockPos previousRoot = hubDetailTarget != null
                && hubDetailTarget.kind() == StageBoxDeviceId.Kind.LED_SCREEN
                ? hubDetailTarget.pos()
                : getSelectedLedScreenRoot();
        boolean preserveEditor = hubDetailTarget == null && ledEditorDirty && previousRoot != null;
        this.ledScreens = List.copyOf(ledScreens);
        selectedLedScreenIndex = resolveSelectedLedScreenIndex(previousRoot);
        // If the pending target is not in the new list, the selection is cleared rather than left
        // on another screen. The target stays set, so a later list can still match it.
        if (hubDetailTarget != null
                && hubDetailTarget.kind() == StageBoxDeviceId.Kind.LED_SCREEN
                && !hubDetailTarget.pos().equals(getSelectedLedScreenRoot())) {
            selectedLedScreenIndex = -1;
        }
        // The scroll is clamped to the new list size. For example, 10 screens with 4 rows allow
        // 0..6, and a list shorter than the rows forces 0.
        ledScreenScroll = Mth.m_14045_(ledScreenScroll, 0,
                Math.max(0, this.ledScreens.size() - ledScreenRows));
        // The editor reloads only after the index is resolved, so it reflects the screen now
        // selected or the cleared state, unless the same screen is still selected with unsent edits.
        if (!preserveEditor || !previousRoot.equals(getSelectedLedScreenRoot())) {
            syncLedEditorFromSelected();
        }
        // The target is consumed only once it matched. The list then scrolls to it, clamped so the
        // last page stays full. For example, index 8 with 10 screens and 4 rows scrolls to 6.
        if (hubDetailTarget != null
                && hubDetailTarget.kind() == StageBoxDeviceId.Kind.LED_SCREEN
                && previousRoot.equals(getSelectedLedScreenRoot())) {
            ledScreenScroll = Mth.m_14045_(selectedLedScreenIndex, 0,
                    Math.max(0, this.ledScreens.size() - ledScreenRows));
            hubDetailTarget = null;
        }
        updateButtonState();
    }

    private void requestLedScreenList() {
        StageBoxNetwork.sendToServer(
                new SpeakerLedScreenListRequestPacket(f_97732_.getBlockPos()));
    }

    private void selectVisibleLedScreen(int visibleRow) {
        int index = ledScreenScroll + visibleRow;
        if (index < 0 || index >= ledScreens.size()) {
            return;
        }

        // Dropping the pending hub target keeps a later list refresh from moving the selection
        // back to it.
        hubDetailTarget = null;
        selectedLedScreenIndex = index;
        syncLedEditorFromSelected();
        updateButtonState();
    }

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
            ledEditorDirty = false;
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
        ledEditorDirty = false;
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
        ledEditorDirty = false;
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
        ledEditorDirty = true;
        updateLedEditorMessages();
    }

    private void toggleSelectedLedScreenSync() {
        if (!isLedScreensTabVisible() || getSelectedLedScreen() == null) {
            return;
        }
        ledSyncWithSpeaker = !ledSyncWithSpeaker;
        ledEditorDirty = true;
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

    /**
     * The row is relative to the current scroll, and rows past the end of the list are ignored.
     * Clearing the hub target stops a pending hub jump from overriding this pick, and resetting
     * the dirty flag discards unsent edits.
     */
    private void selectVisibleSmokeMachine(int row) {
        int index = this.smokeMachineScroll + row;
        if (index < 0 || index >= this.smokeMachines.size()) {
            return;
        }

        this.hubDetailTarget = null;
        this.selectedSmokeMachineIndex = index;
        this.smokeMachineEditorDirty = false;
        this.syncSmokeMachineEditorFromSelected();
        this.updateButtonState();
    }

    /**
     * With no selection only active, sync and dirty are reset. The other editor fields keep their
     * last values and the messages are not refreshed.
     */
    private void syncSmokeMachineEditorFromSelected() {
        SpeakerSmokeMachineListPacket.SmokeMachineSnapshot machine = this.getSelectedSmokeMachine();
        if (machine == null) {
            this.smokeMachineActive = false;
            this.smokeMachineSync = false;
            this.smokeMachineEditorDirty = false;
            return;
        }

        SmokeMachineSettings settings = machine.settings();
        this.smokeMachineActive = settings.active();
        this.smokeMachineSync = settings.syncWithSpeaker();
        this.smokeMachineMode = settings.mode();
        this.smokeMachineDensity = settings.densityPercent();
        this.smokeMachineOutputSpeed = settings.outputSpeedPercent();
        this.smokeMachineSpread = settings.spreadPercent();
        this.smokeMachineRise = settings.risePercent();
        this.smokeMachineLifetime = settings.lifetimeTicks();
        this.smokeMachineFrequency = settings.frequencyPercent();
        this.smokeMachineEditorDirty = false;
        this.updateSmokeMachineEditorMessages();
    }

    /**
     * Settings are built from the editor fields in constructor order; changing that order sends
     * values into the wrong slots. The packet carries both the speaker position and the machine
     * position.
     */
    private void sendSmokeMachineControl() {
        if (!this.isSmokeMachineTabVisible()) {
            return;
        }
        SpeakerSmokeMachineListPacket.SmokeMachineSnapshot machine = this.getSelectedSmokeMachine();
        if (machine == null) {
            return;
        }

        SmokeMachineSettings settings = new SmokeMachineSettings(
                this.smokeMachineActive,
                this.smokeMachineSync,
                this.smokeMachineMode,
                this.smokeMachineDensity,
                this.smokeMachineOutputSpeed,
                this.smokeMachineSpread,
                this.smokeMachineRise,
                this.smokeMachineLifetime,
                this.smokeMachineFrequency);
        StageBoxNetwork.sendToServer(new SpeakerSmokeMachineControlPacket(
                this.f_97732_.getBlockPos(),
                machine.pos(),
                settings));
        // Clearing the dirty flag after sending lets the next list refresh overwrite the editor
        // again.
        this.smokeMachineEditorDirty = false;
    }

    /**
     * Power cannot be toggled while the machine follows the speaker. The toggle is sent at once,
     * unlike the sync toggle.
     */
    private void toggleSmokeMachinePower() {
        if (!this.isSmokeMachineTabVisible() || this.getSelectedSmokeMachine() == null || this.smokeMachineSync) {
            return;
        }

        this.smokeMachineActive = !this.smokeMachineActive;
        this.smokeMachineEditorDirty = true;
        this.updateSmokeMachineEditorMessages();
        this.sendSmokeMachineControl();
    }

    private void toggleSmokeMachineSync() {
        if (!this.isSmokeMachineTabVisible() || this.getSelectedSmokeMachine() == null) {
            return;
        }

        // This only marks the editor dirty; nothing is sent here, so the change stays local until
        // a control packet goes out.
        this.smokeMachineSync = !this.smokeMachineSync;
        this.smokeMachineEditorDirty = true;
        this.updateSmokeMachineEditorMessages();
    }

    private SpeakerSmokeMachineListPacket.SmokeMachineSnapshot getSelectedSmokeMachine() {
        if (this.selectedSmokeMachineIndex < 0 || this.selectedSmokeMachineIndex >= this.smokeMachines.size()) {
            return null;
        }
        return this.smokeMachines.get(this.selectedSmokeMachineIndex);
    }

    private BlockPos getSelectedSmokeMachinePos() {
        SpeakerSmokeMachineListPacket.SmokeMachineSnapshot machine = this.getSelectedSmokeMachine();
        return machine == null ? null : machine.pos();
    }

    /**
     * Same resolution as for spark fountains: an empty list gives -1, a position match wins, and
     * otherwise the old index falls back between 0 and size - 1.
     */
    private int resolveSelectedSmokeMachineIndex(BlockPos previousPos) {
        if (this.smokeMachines.isEmpty()) {
            return -1;
        }

        if (previousPos != null) {
            for (int i = 0; i < this.smokeMachines.size(); i++) {
                if (this.smokeMachines.get(i).pos().equals(previousPos)) {
                    return i;
                }
            }
        }

        return Mth.m_14045_(this.selectedSmokeMachineIndex, 0, this.smokeMachines.size() - 1);
    }

    public void handleSparkFountainList(BlockPos speakerPos, List<SpeakerSparkFountainListPacket.SparkFountainSnapshot> fountains) {
        // Lists addressed to another speaker are ignored, so a late reply cannot overwrite this
        // screen.
        if (!this.f_97732_.getBlockPos().equals(speakerPos)) {
            return;
        }

        // While a spark-kind hub detail target is pending, its position takes precedence over the
        // current selection, so the refreshed list settles on the device picked from the hub.
        BlockPos previousPos = this.hubDetailTarget != null
                && this.hubDetailTarget.kind() == StageBoxDeviceId.Kind.SPARK ? this.hubDetailTarget.pos()
                : this.getSelectedSparkFountainPos();
        // Unsent local edits survive a refresh only when no hub target is pending, the editor is
        // dirty and a fountain was selected before the refresh.
        boolean preserveEditor = this.hubDetailTarget == null && this.sparkFountainEditorDirty && previousPos != null;
        // The incoming list is copied, so later changes by the caller cannot alter what this
        // screen shows; List.copyOf also rejects null elements.
        this.sparkFountains = List.copyOf(fountains);
        this.selectedSparkFountainIndex = this.resolveSelectedSparkFountainIndex(previousPos);
        // If the hub target is absent from the new list, the selection is cleared instead of
        // keeping the fallback index, so the editor never shows a different fountain.
        if (this.hubDetailTarget != null && this.hubDetailTarget.kind() == StageBoxDeviceId.Kind.SPARK
                && !this.hubDetailTarget.pos().equals(this.getSelectedSparkFountainPos())) {
            this.selectedSparkFountainIndex = -1;
        }
        // Scroll is re-bounded because the list may have shrunk. Math.max keeps the upper bound at
        // 0 when the list is shorter than the visible rows; 10 fountains in 4 rows give 6, 3
        // fountains give 0.
        this.sparkFountainScroll = Mth.m_14045_(this.sparkFountainScroll, 0, Math.max(0, this.sparkFountains.size() - this.sparkFountainRows));
        SpeakerSparkFountainListPacket.SparkFountainSnapshot selected = this.getSelectedSparkFountain();
        // The editor reloads from the snapshot unless edits are being kept and the same fountain,
        // matched by position, is still selected; an index shift alone does not discard edits.
        if (!preserveEditor || selected == null || !selected.pos().equals(previousPos)) {
            this.syncSparkFountainEditorFromSelected();
        }
        // Once the hub target is found, its row is scrolled to the top and the target is cleared.
        // If it is not found, selected is null, the target stays set and each later refresh tries
        // again.
        if (this.hubDetailTarget != null && selected != null && selected.pos().equals(this.hubDetailTarget.pos())) {
            this.sparkFountainScroll = Mth.m_14045_(this.selectedSparkFountainIndex, 0,
                    Math.max(0, this.sparkFountains.size() - this.sparkFountainRows));
            this.hubDetailTarget = null;
        }
        this.updateButtonState();
    }

    /**
     * Sent without checking for a connected speaker, unlike requestDjControllerList.
     */
    private void requestSparkFountainList() {
        StageBoxNetwork.sendToServer(new SpeakerSparkFountainListRequestPacket(this.f_97732_.getBlockPos()));
    }

    /**
     * Same rules as selectVisibleSmokeMachine: the row is relative to the scroll, any pending hub
     * jump is cancelled and unsent edits are dropped.
     */
    private void selectVisibleSparkFountain(int row) {
        int index = this.sparkFountainScroll + row;
        if (index < 0 || index >= this.sparkFountains.size()) {
            return;
        }

        this.hubDetailTarget = null;
        this.selectedSparkFountainIndex = index;
        this.sparkFountainEditorDirty = false;
        this.syncSparkFountainEditorFromSelected();
        this.updateButtonState();
    }

    /**
     * With no selection only active, sync and dirty are reset. The other fields keep their last
     * values.
     */
    private void syncSparkFountainEditorFromSelected() {
        SpeakerSparkFountainListPacket.SparkFountainSnapshot fountain = this.getSelectedSparkFountain();
        if (fountain == null) {
            this.sparkFountainActive = false;
            this.sparkFountainSync = false;
            this.sparkFountainEditorDirty = false;
            return;
        }

        SparkFountainSettings settings = fountain.settings();
        this.sparkFountainActive = settings.active();
        this.sparkFountainSync = settings.syncWithSpeaker();
        this.sparkFountainMode = settings.mode();
        this.sparkFountainHeight = settings.heightBlocks();
        this.sparkFountainWidth = settings.widthPercent();
        this.sparkFountainIntensity = settings.intensityPercent();
        this.sparkFountainDensity = settings.densityPercent();
        this.sparkFountainDuration = settings.durationTicks();
        this.sparkFountainFrequency = settings.frequencyPercent();
        this.sparkFountainSparkle = settings.sparklePercent();
        this.sparkFountainColor = settings.color();
        this.sparkFountainEditorDirty = false;
        this.updateSparkFountainEditorMessages();
    }

    private void sendSparkFountainControl() {
        if (!this.isSparkFountainTabVisible()) {
            return;
        }
        SpeakerSparkFountainListPacket.SparkFountainSnapshot fountain = this.getSelectedSparkFountain();
        if (fountain == null) {
            return;
        }

        SparkFountainSettings settings = new SparkFountainSettings(
                this.sparkFountainActive,
                this.sparkFountainSync,
                this.sparkFountainMode,
                this.sparkFountainHeight,
                this.sparkFountainWidth,
                this.sparkFountainIntensity,
                this.sparkFountainDensity,
                this.sparkFountainDuration,
                this.sparkFountainFrequency,
                this.sparkFountainSparkle,
                this.sparkFountainColor);
        StageBoxNetwork.sendToServer(new SpeakerSparkFountainControlPacket(
                this.f_97732_.getBlockPos(),
                fountain.pos(),
                settings));
        this.sparkFountainEditorDirty = false;
    }

    /**
     * Ignored while sync with the speaker is on; the toggle is sent immediately.
     */
    private void toggleSparkFountainPower() {
        if (!this.isSparkFountainTabVisible() || this.getSelectedSparkFountain() == null || this.sparkFountainSync) {
            return;
        }

        this.sparkFountainActive = !this.sparkFountainActive;
        this.sparkFountainEditorDirty = true;
        this.updateSparkFountainEditorMessages();
        this.sendSparkFountainControl();
    }

    private void toggleSparkFountainSync() {
        if (!this.isSparkFountainTabVisible() || this.getSelectedSparkFountain() == null) {
            return;
        }

        // Local change only; nothing is sent from here.
        this.sparkFountainSync = !this.sparkFountainSync;
        this.sparkFountainEditorDirty = true;
        this.updateSparkFountainEditorMessages();
    }

    private SpeakerSparkFountainListPacket.SparkFountainSnapshot getSelectedSparkFountain() {
        if (this.selectedSparkFountainIndex < 0 || this.selectedSparkFountainIndex >= this.sparkFountains.size()) {
            return null;
        }
        return this.sparkFountains.get(this.selectedSparkFountainIndex);
    }

    private BlockPos getSelectedSparkFountainPos() {
        SpeakerSparkFountainListPacket.SparkFountainSnapshot fountain = this.getSelectedSparkFountain();
        return fountain == null ? null : fountain.pos();
    }

    /**
     * Returns -1 for an empty list. Otherwise it returns the row matching the previous position,
     * or it falls back to the old index with bounds 0 and size - 1; with 3 fountains the bounds
     * are 0 and 2.
     */
    private int resolveSelectedSparkFountainIndex(BlockPos previousPos) {
        if (this.sparkFountains.isEmpty()) {
            return -1;
        }

        if (previousPos != null) {
            for (int i = 0; i < this.sparkFountains.size(); i++) {
                if (this.sparkFountains.get(i).pos().equals(previousPos)) {
                    return i;
                }
            }
        }

        return Mth.m_14045_(this.selectedSparkFountainIndex, 0, this.sparkFountains.size() - 1);
    }

    public void handleDjControllerList(BlockPos speakerPos, List<SpeakerDjControllerListPacket.DjControllerSnapshot> controllers) {
        if (!this.f_97732_.getBlockPos().equals(speakerPos)) {
            return;
        }

        // DJ controllers keep their selection by position only; there is no hub target or editor
        // to preserve.
        BlockPos previousPos = this.getSelectedDjControllerPos();
        this.djControllers = List.copyOf(controllers);
        this.selectedDjControllerIndex = this.resolveSelectedDjControllerIndex(previousPos);
        this.djControllerScroll = Mth.m_14045_(this.djControllerScroll, 0, Math.max(0, this.djControllers.size() - this.djControllerRows));
        this.updateButtonState();
    }

    private void requestDjControllerList() {
        // No request is sent unless the menu reports a connected speaker.
        if (!this.f_97732_.hasConnectedSpeaker()) {
            return;
        }

        StageBoxNetwork.sendToServer(new SpeakerDjControllerListRequestPacket(this.f_97732_.getBlockPos()));
    }

    private void selectVisibleDjController(int row) {
        int index = this.djControllerScroll + row;
        if (index < 0 || index >= this.djControllers.size()) {
            return;
        }

        this.selectedDjControllerIndex = index;
        this.updateButtonState();
    }

    private SpeakerDjControllerListPacket.DjControllerSnapshot getSelectedDjController() {
        if (this.selectedDjControllerIndex < 0 || this.selectedDjControllerIndex >= this.djControllers.size()) {
            return null;
        }
        return this.djControllers.get(this.selectedDjControllerIndex);
    }

    private BlockPos getSelectedDjControllerPos() {
        SpeakerDjControllerListPacket.DjControllerSnapshot dj = this.getSelectedDjController();
        return dj == null ? null : dj.pos();
    }

    /**
     * Same resolution as for spark fountains, by position first and then by the old index.
     */
    private int resolveSelectedDjControllerIndex(BlockPos previousPos) {
        if (this.djControllers.isEmpty()) {
            return -1;
        }

        if (previousPos != null) {
            for (int i = 0; i < this.djControllers.size(); i++) {
                if (this.djControllers.get(i).pos().equals(previousPos)) {
                    return i;
                }
            }
        }

        return Mth.m_14045_(this.selectedDjControllerIndex, 0, this.djControllers.size() - 1);
    }

    private void applyLocalSongSelection(StageBoxMusicLibrary.MusicSong song) {
        this.selectedPlaylistName = song.playlistName();
        this.selectedSongPath = song.relativePath();
    }

    /**
     * Falls back to the first visible song when the stored path is not in the library. Returns
     * null only when no songs are visible.
     */
    private StageBoxMusicLibrary.MusicSong getSelectedSong() {
        StageBoxMusicLibrary.MusicSong selectedSong = this.musicLibrary.findSong(this.selectedSongPath);
        if (selectedSong != null) {
            return selectedSong;
        }
        return this.visibleSongs.isEmpty() ? null : this.visibleSongs.get(0);
    }

    private static int findSongIndex(List<StageBoxMusicLibrary.MusicSong> songs, String songPath) {
        for (int i = 0; i < songs.size(); i++) {
            // Paths match case-insensitively; no match gives -1.
            if (songs.get(i).relativePath().equalsIgnoreCase(songPath)) {
                return i;
            }
        }
        return -1;
    }

    private void scrollPlaylists(int delta) {
        this.playlistScroll = Mth.m_14045_(this.playlistScroll + delta, 0, Math.max(0, this.visiblePlaylists.size() - this.playlistRows));
        this.updateButtonState();
    }

    private void scrollSongs(int delta) {
        this.songScroll = Mth.m_14045_(this.songScroll + delta, 0, Math.max(0, this.visibleSongs.size() - this.songRows));
        this.updateButtonState();
    }

    private void scrollDeviceTypes(int delta) {
        // The bound comes from the number of enum constants, so adding a DeviceType lengthens this
        // scroll range.
        this.deviceTypeScroll = Mth.m_14045_(this.deviceTypeScroll + delta, 0, Math.max(0, DeviceType.values().length - this.deviceTypeRows));
        this.updateButtonState();
    }

    private void scrollLedScreens(int delta) {
        this.ledScreenScroll = Mth.m_14045_(this.ledScreenScroll + delta, 0, Math.max(0, this.ledScreens.size() - this.ledScreenRows));
        this.updateButtonState();
    }

    private void scrollPixelGroups(int delta) {
        this.pixelGroupScroll = Mth.m_14045_(this.pixelGroupScroll + delta, 0, Math.max(0, this.pixelLightGroups.size() - this.pixelGroupRows));
        this.updateButtonState();
    }

    private void scrollTrackingSpotlights(int delta) {
        this.trackingSpotlightScroll = Mth.m_14045_(this.trackingSpotlightScroll + delta, 0, Math.max(0, this.trackingSpotlights.size() - this.trackingSpotlightRows));
        this.updateButtonState();
    }

    private void scrollSmokeMachines(int delta) {
        this.smokeMachineScroll = Mth.m_14045_(this.smokeMachineScroll + delta, 0, Math.max(0, this.smokeMachines.size() - this.smokeMachineRows));
        this.updateButtonState();
    }

    private void scrollSparkFountains(int delta) {
        this.sparkFountainScroll = Mth.m_14045_(this.sparkFountainScroll + delta, 0, Math.max(0, this.sparkFountains.size() - this.sparkFountainRows));
        this.updateButtonState();
    }

    private void scrollDjControllers(int delta) {
        this.djControllerScroll = Mth.m_14045_(this.djControllerScroll + delta, 0, Math.max(0, this.djControllers.size() - this.djControllerRows));
        this.updateButtonState();
    }

    private String getPlayingSongLabel() {
        if (this.playingSongPath.isBlank()) {
            return "-";
        }
        // An automatic pause shows the same marker as a real pause; a blank path shows "-".
        String prefix = this.playbackState.isPaused() || this.autoPaused ? "|| " : this.playbackState.isPlaying() ? "> " : "[] ";
        // A 15-character name becomes its first 9 characters plus "...", 12 in total.
        return prefix + trimText(StageBoxMusicLibrary.getSongDisplayName(this.playingSongPath), 12);
    }

    private int getPlayingTextColor() {
        // Auto-pause uses the paused colour, the same value used for PAUSED in
        // getPlaybackStateColor.
        if (this.playbackState.isPaused() || this.autoPaused) {
            return 0xFFD966;
        }
        return this.playbackState.isPlaying() ? 0x59FF8F : 0xBBBBBB;
    }

    private String getPlaybackStateTranslationKey() {
        // The switch expression has no default, so adding a playback state breaks compilation
        // until a case is added here and in getPlaybackStateColor.
        return switch (this.playbackState) {
            case PLAYING -> "gui.stagebox.playback_playing";
            case PAUSED -> "gui.stagebox.playback_paused";
            case STOPPED -> "gui.stagebox.playback_stopped";
        };
    }

    private int getPlaybackStateColor() {
        return switch (this.playbackState) {
            case PLAYING -> COLOR_NEON_GREEN;
            case PAUSED -> 0xFFD966;
            case STOPPED -> COLOR_TEXT_MUTED;
        };
    }

    private int resolveDurationTicks(int syncedDurationTicks, String songPath) {
        // A positive synced duration wins; otherwise the duration comes from the local audio cache
        // for the path.
        if (syncedDurationTicks > 0) {
            return syncedDurationTicks;
        }
        return StageBoxOggAudioCache.getDurationTicks(songPath);
    }

    private int clampPlaybackTicks(int playbackTicks) {
        // With a known duration the bounds are 0 and duration - 1 (2400 ticks give 2399). An
        // unknown duration of 0 or less only keeps the value non-negative.
        if (this.durationTicks > 0) {
            return Mth.m_14045_(playbackTicks, 0, Math.max(0, this.durationTicks - 1));
        }
        return Math.max(0, playbackTicks);
    }

    private static String trimText(String text, int maxLength) {
        if (text.length() <= maxLength) {
            return text;
        }
        // Below a maxLength of 3 the result is just "...", which is longer than maxLength; "abcd"
        // with 2 gives "...".
        return text.substring(0, Math.max(0, maxLength - 3)) + "...";
    }

    private Component fitComponentToWidth(Component component, int maxWidth) {
        if (this.f_96547_.m_92852_(component) <= maxWidth) {
            return component;
        }

        String ellipsis = "...";
        // The ellipsis width is reserved before cutting the text. Math.max keeps the available
        // width at 0 when maxWidth is narrower than the ellipsis.
        int availableWidth = Math.max(0, maxWidth - this.f_96547_.m_92895_(ellipsis));
        return Component.m_237113_(this.f_96547_.m_92834_(component.getString(), availableWidth) + ellipsis);
    }

	private static int nextStageLightColor(int currentColor) {
		// The two values above 0xFFFFFF mean rainbow and cycle, and they must bypass the mask.
		// Masked, 0x1000000 becomes 0x000000, which is not in the table, so the button would jump
		// back to white.
		int normalizedColor = currentColor == StageLightBlockEntity.RAINBOW_COLOR || currentColor == StageLightBlockEntity.CYCLE_COLOR
			? currentColor
			: currentColor & 0xFFFFFF;

		for (int i = 0; i < STAGE_LIGHT_COLORS.length; i++) {
			if (STAGE_LIGHT_COLORS[i] == normalizedColor) {
				return STAGE_LIGHT_COLORS[(i + 1) % STAGE_LIGHT_COLORS.length];
			}
		}

		// Any color not in the table, including one set elsewhere, restarts the sequence at white.
		return STAGE_LIGHT_COLORS[0];
	}

	private static int nextLedTextColor(int currentColor) {
		// Only rainbow is special here. A stage-light cycle value would mask to 0x000001, miss the
		// table and reset to white.
		int normalizedColor = currentColor == StageLedScreenBlockEntity.RAINBOW_COLOR
			? currentColor
			: currentColor & 0xFFFFFF;

		for (int i = 0; i < LED_TEXT_COLORS.length; i++) {
			if (LED_TEXT_COLORS[i] == normalizedColor) {
				return LED_TEXT_COLORS[(i + 1) % LED_TEXT_COLORS.length];
			}
		}

		return LED_TEXT_COLORS[0];
	}

	private static int nextTrackingSpotlightColor(int currentColor) {
		// This table has no special values, so rainbow or cycle masks to a near-black value that
		// misses and resets to white.
		int normalized = currentColor & 0xFFFFFF;

		for (int i = 0; i < TRACKING_SPOTLIGHT_COLORS.length; i++) {
			if (TRACKING_SPOTLIGHT_COLORS[i] == normalized) {
				return TRACKING_SPOTLIGHT_COLORS[(i + 1) % TRACKING_SPOTLIGHT_COLORS.length];
			}
		}

		return TRACKING_SPOTLIGHT_COLORS[0];
	}

	private static Component getTrackingSpotlightColorName(int colorRgb) {
		MutableComponent component;
		switch (colorRgb & 0xFFFFFF) {
			case 0x32F6FF:
				component = Component.m_237115_("gui.stagebox.tracking_spotlight_color_cyan");
				break;
			case 0x42D9FF:
				component = Component.m_237115_("gui.stagebox.tracking_spotlight_color_blue");
				break;
			case 0x62FF9A:
				component = Component.m_237115_("gui.stagebox.tracking_spotlight_color_green");
				break;
			case 0xB077FF:
				component = Component.m_237115_("gui.stagebox.tracking_spotlight_color_purple");
				break;
			case 0xFF4141:
				component = Component.m_237115_("gui.stagebox.tracking_spotlight_color_red");
				break;
			case 0xFF4FA3:
				component = Component.m_237115_("gui.stagebox.tracking_spotlight_color_pink");
				break;
			case 0xFF9A32:
				component = Component.m_237115_("gui.stagebox.tracking_spotlight_color_orange");
				break;
			case 0xFFD966:
				component = Component.m_237115_("gui.stagebox.tracking_spotlight_color_yellow");
				break;
			case 0xFFFFFF:
				component = Component.m_237115_("gui.stagebox.tracking_spotlight_color_white");
				break;
			default:
				// An unnamed color shows as six-digit hex. For example, 0x123456 shows as
				// "#123456". Locale.ROOT keeps the digits ASCII.
				component = Component.m_237113_("#" + String.format(Locale.ROOT, "%06X", colorRgb & 0xFFFFFF));
				break;
		}
		return component;
	}

	private static Component getPixelColorName(int colorRgb) {
		int normalized = colorRgb & 0xFFFFFF;

		// The first enum constant with a matching rgb wins, and alpha is ignored.
		for (PixelLightColor color : PixelLightColor.values()) {
			if (color.rgb() == normalized) {
				return Component.m_237115_(color.translationKey());
			}
		}

		return Component.m_237113_(String.format(Locale.ROOT, "#%06X", normalized));
	}

	private static Component getLedTextColorName(int colorRgb) {
		// Rainbow is checked before masking. Otherwise it would show as "#000000".
		if (colorRgb == StageLedScreenBlockEntity.RAINBOW_COLOR) {
			return Component.m_237115_("gui.stagebox.led_color_rainbow");
		}

		MutableComponent component;
		switch (colorRgb & 0xFFFFFF) {
			case 0x32F6FF:
				component = Component.m_237115_("gui.stagebox.led_color_cyan");
				break;
			case 0x42D9FF:
				component = Component.m_237115_("gui.stagebox.led_color_blue");
				break;
			case 0x62FF9A:
				component = Component.m_237115_("gui.stagebox.led_color_green");
				break;
			case 0xB077FF:
				component = Component.m_237115_("gui.stagebox.led_color_purple");
				break;
			case 0xFF4141:
				component = Component.m_237115_("gui.stagebox.led_color_red");
				break;
			case 0xFFD966:
				component = Component.m_237115_("gui.stagebox.led_color_yellow");
				break;
			case 0xFFFFFF:
				component = Component.m_237115_("gui.stagebox.led_color_white");
				break;
			default:
				component = Component.m_237113_("#" + String.format(Locale.ROOT, "%06X", colorRgb & 0xFFFFFF));
				break;
		}
		return component;
	}

	private static Component getLedModeName(int mode) {
		String key;
		switch (StageLedScreenBlockEntity.clampMode(mode)) {
			case StageLedScreenBlockEntity.MODE_LEFT_TO_RIGHT:
				key = "gui.stagebox.led_mode_left_to_right";
				break;
			case StageLedScreenBlockEntity.MODE_STILL:
				key = "gui.stagebox.led_mode_still";
				break;
			case StageLedScreenBlockEntity.MODE_BLINK:
				key = "gui.stagebox.led_mode_blink";
				break;
			case StageLedScreenBlockEntity.MODE_BOUNCE:
				key = "gui.stagebox.led_mode_bounce";
				break;
			case StageLedScreenBlockEntity.MODE_RAINBOW:
				key = "gui.stagebox.led_mode_rainbow";
				break;
			case StageLedScreenBlockEntity.MODE_UP:
				key = "gui.stagebox.led_mode_up";
				break;
			case StageLedScreenBlockEntity.MODE_DOWN:
				key = "gui.stagebox.led_mode_down";
				break;
			case StageLedScreenBlockEntity.MODE_VERTICAL_BOUNCE:
				key = "gui.stagebox.led_mode_vertical_bounce";
				break;
			case StageLedScreenBlockEntity.MODE_DIAGONAL_BOUNCE:
				key = "gui.stagebox.led_mode_diagonal_bounce";
				break;
			case StageLedScreenBlockEntity.MODE_TYPEWRITER:
				key = "gui.stagebox.led_mode_typewriter";
				break;
			case StageLedScreenBlockEntity.MODE_WAVE:
				key = "gui.stagebox.led_mode_wave";
				break;
			// Mode 0 and any value outside 1..11 after clampMode read as right to left.
			default:
				key = "gui.stagebox.led_mode_right_to_left";
				break;
		}
		return Component.m_237115_(key);
	}

	private static int nextEffectMode(int currentMode) {
		// This steps 0 → 1 → 2 → 0. Effect names and modes assume exactly three modes.
		return (Mth.m_14045_(currentMode, 0, StageLightBlockEntity.EFFECT_MODE_COUNT - 1) + 1) % StageLightBlockEntity.EFFECT_MODE_COUNT;
	}

	private static Component getStageLightColorName(int colorRgb) {
		// Both special values are checked before masking. Otherwise 0x1000001 would show as
		// "#000001" instead of the cycle name.
		if (colorRgb == StageLightBlockEntity.RAINBOW_COLOR) {
			return Component.m_237115_("gui.stagebox.light_color_rainbow");
		}

		if (colorRgb == StageLightBlockEntity.CYCLE_COLOR) {
			return Component.m_237115_("gui.stagebox.light_color_cycle");
		}

		MutableComponent component;
		switch (colorRgb & 0xFFFFFF) {
			case 0x32F6FF:
				component = Component.m_237115_("gui.stagebox.light_color_cyan");
				break;
			case 0x42D9FF:
				component = Component.m_237115_("gui.stagebox.light_color_blue");
				break;
			case 0x62FF9A:
				component = Component.m_237115_("gui.stagebox.light_color_green");
				break;
			case 0xB077FF:
				component = Component.m_237115_("gui.stagebox.light_color_purple");
				break;
			case 0xFF4141:
				component = Component.m_237115_("gui.stagebox.light_color_red");
				break;
			case 0xFF4FA3:
				component = Component.m_237115_("gui.stagebox.light_color_pink");
				break;
			case 0xFF9A32:
				component = Component.m_237115_("gui.stagebox.light_color_orange");
				break;
			case 0xFFD966:
				component = Component.m_237115_("gui.stagebox.light_color_yellow");
				break;
			case 0xFFFFFF:
				component = Component.m_237115_("gui.stagebox.light_color_white");
				break;
			default:
				component = Component.m_237113_("#" + String.format(Locale.ROOT, "%06X", colorRgb & 0xFFFFFF));
				break;
		}
		return component;
	}

	private static Component getStageLightEffectName(StageLightType lightType, int effectMode) {
		int clampedMode = Mth.m_14045_(effectMode, 0, StageLightBlockEntity.EFFECT_MODE_COUNT - 1);

		// The same mode number names a different effect for disco balls: 0 is spin or sweep, 1 is
		// sparkle or pulse, 2 is orbit or fan.
		if (lightType == StageLightType.DISCO_BALL) {
			MutableComponent component;
			switch (clampedMode) {
				case 1:
					component = Component.m_237115_("gui.stagebox.light_effect_sparkle");
					break;
				case 2:
					component = Component.m_237115_("gui.stagebox.light_effect_orbit");
					break;
				default:
					component = Component.m_237115_("gui.stagebox.light_effect_spin");
					break;
			}
			return component;
		}

		MutableComponent component;
		switch (clampedMode) {
			case 1:
				component = Component.m_237115_("gui.stagebox.light_effect_pulse");
				break;
			case 2:
				component = Component.m_237115_("gui.stagebox.light_effect_fan");
				break;
			default:
				component = Component.m_237115_("gui.stagebox.light_effect_sweep");
				break;
		}
		return component;
	}

	// 色相取相位的小数部分
	private static int rainbowColor(float phase) {
		// The result is cut to 24 bits so callers can OR in their own alpha. A phase of -0.25 also
		// lands at 0.75.
		return Mth.m_14169_(phase - Mth.m_14143_(phase), 0.85F, 1.0F) & 0xFFFFFF;
	}

	private static boolean isInside(double mouseX, double mouseY, int x, int y, int width, int height) {
		// The box is half-open: a point on the right or bottom edge is outside, so touching boxes
		// never both claim it.
		return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
	}

	private <T extends AbstractWidget> T addMusicWidget(T widget) {
		// The widget is registered with the screen, and the returned instance is also kept in this
		// section's list.
		T added = this.m_142416_(widget);
		this.musicWidgets.add(added);
		return added;
	}

	private <T extends AbstractWidget> T addDeviceSidebarWidget(T widget) {
		T added = this.m_142416_(widget);
		this.deviceSidebarWidgets.add(added);
		return added;
	}

	private <T extends AbstractWidget> T addLightWidget(T widget) {
		T added = this.m_142416_(widget);
		this.lightWidgets.add(added);
		return added;
	}

	private <T extends AbstractWidget> T addLedWidget(T widget) {
		T added = this.m_142416_(widget);
		this.ledWidgets.add(added);
		return added;
	}

	private <T extends AbstractWidget> T addPixelWidget(T widget) {
		T added = this.m_142416_(widget);
		this.pixelWidgets.add(added);
		return added;
	}

	private <T extends AbstractWidget> T addTrackingSpotlightWidget(T widget) {
		T added = this.m_142416_(widget);
		this.trackingSpotlightWidgets.add(added);
		return added;
	}

	private <T extends AbstractWidget> T addSmokeMachineWidget(T widget) {
		T added = this.m_142416_(widget);
		this.smokeMachineWidgets.add(added);
		return added;
	}

	private <T extends AbstractWidget> T addSparkFountainWidget(T widget) {
		T added = this.m_142416_(widget);
		this.sparkFountainWidgets.add(added);
		return added;
	}

	private <T extends AbstractWidget> T addDjControllerWidget(T widget) {
		T added = this.m_142416_(widget);
		this.djControllerWidgets.add(added);
		return added;
	}

	private Button addMusicStageBoxButton(Component message, int x, int y, int width, int height, Button.OnPress onPress, ButtonStyle style) {
		// addStageBoxButton already registers the button, so only the section list is updated
		// here.
		Button button = this.addStageBoxButton(message, x, y, width, height, onPress, style);
		this.musicWidgets.add(button);
		return button;
	}

	private Button addDeviceSidebarStageBoxButton(Component message, int x, int y, int width, int height, Button.OnPress onPress, ButtonStyle style) {
		Button button = this.addStageBoxButton(message, x, y, width, height, onPress, style);
		this.deviceSidebarWidgets.add(button);
		return button;
	}

	private Button addLightStageBoxButton(Component message, int x, int y, int width, int height, Button.OnPress onPress, ButtonStyle style) {
		Button button = this.addStageBoxButton(message, x, y, width, height, onPress, style);
		this.lightWidgets.add(button);
		return button;
	}

	private Button addLedStageBoxButton(Component message, int x, int y, int width, int height, Button.OnPress onPress, ButtonStyle style) {
		Button button = this.addStageBoxButton(message, x, y, width, height, onPress, style);
		this.ledWidgets.add(button);
		return button;
	}

	private Button addPixelStageBoxButton(Component message, int x, int y, int width, int height, Button.OnPress onPress, ButtonStyle style) {
		Button button = this.addStageBoxButton(message, x, y, width, height, onPress, style);
		this.pixelWidgets.add(button);
		return button;
	}

	private Button addTrackingSpotlightStageBoxButton(Component message, int x, int y, int width, int height, Button.OnPress onPress, ButtonStyle style) {
		Button button = this.addStageBoxButton(message, x, y, width, height, onPress, style);
		this.trackingSpotlightWidgets.add(button);
		return button;
	}

	private Button addSmokeMachineStageBoxButton(Component message, int x, int y, int width, int height, Button.OnPress onPress, ButtonStyle style) {
		Button button = this.addStageBoxButton(message, x, y, width, height, onPress, style);
		this.smokeMachineWidgets.add(button);
		return button;
	}

	private Button addSparkFountainStageBoxButton(Component message, int x, int y, int width, int height, Button.OnPress onPress, ButtonStyle style) {
		Button button = this.addStageBoxButton(message, x, y, width, height, onPress, style);
		this.sparkFountainWidgets.add(button);
		return button;
	}

	private Button addDjControllerStageBoxButton(Component message, int x, int y, int width, int height, Button.OnPress onPress, ButtonStyle style) {
		Button button = this.addStageBoxButton(message, x, y, width, height, onPress, style);
		this.djControllerWidgets.add(button);
		return button;
	}

	private Button addStageBoxButton(Component message, int x, int y, int width, int height, Button.OnPress onPress, ButtonStyle style) {
		return this.m_142416_(new StageBoxButton(x, y, width, height, message, onPress, style));
	}

	private void setButtonSelected(Button button, boolean selected) {
		// Buttons that are not StageBoxButton ignore the selected state.
		if (button instanceof StageBoxButton stageBoxButton) {
			stageBoxButton.setSelected(selected);
		}
	}

	/**
	 * This must stay the inverse of sliderValueToBeamRange. 224 is the span 256 - 32, so 32 blocks
	 * maps to 0.0, 144 to 0.5 and 256 to 1.0. Changing either bound means changing both methods.
	 */
	private static double beamRangeToSliderValue(int beamRangeBlocks) {
		int clampedRange = Mth.m_14045_(beamRangeBlocks, 32, 256);
		return (clampedRange - 32) / 224.0D;
	}

	private static int sliderValueToBeamRange(double value) {
		// Rounding puts a slider value of 0.5 at 32 + 112 = 144 blocks, and a value of 0.001 at
		// 32.
		int range = 32 + (int) Math.round(Mth.m_14008_(value, 0.0D, 1.0D) * 224.0D);
		return Mth.m_14045_(range, 32, 256);
	}

	private float getVisualTime(float partialTick) {
		// Adding partialTick to the world tick count keeps animations smooth between ticks.
		// Without a level, time is just partialTick, so rainbow and pulse effects barely move.
		if (this.f_96541_ != null && this.f_96541_.f_91073_ != null) {
			return this.f_96541_.f_91073_.m_46467_() + partialTick;
		}

		return partialTick;
	}

	private void drawStageLightsBackground(GuiGraphics guiGraphics, int x, int y, float time) {
		int contentHeight = this.contentBottom() - CONTENT_TOP;
		this.drawPanel(guiGraphics, x + DEVICE_CONTENT_LEFT, y + CONTENT_TOP, 141, contentHeight, COLOR_PANEL, 0xFF253246);
		// Two 141-wide panels 147 apart leave a 6-pixel gap. The glow strips below follow those
		// bounds.
		this.drawPanel(guiGraphics, x + DEVICE_CONTENT_LEFT + 147, y + CONTENT_TOP, 141, contentHeight, COLOR_PANEL_SOFT, 0xFF314258);

		// The glow takes the live device color with a fixed 0x66 alpha, or a faint default when no
		// such lights are present.
		int laserGlow = this.f_97732_.hasLaserLights()
			? 0x66000000 | resolveGuiStageLightColor(this.f_97732_.getLaserColorRgb(), time, true)
			: 0x2232F6FF;
		int discoGlow = this.f_97732_.hasDiscoBallLights()
			? 0x66000000 | resolveGuiStageLightColor(this.f_97732_.getDiscoBallColorRgb(), time, false)
			: 0x22FF4FA3;

		guiGraphics.m_280509_(x + DEVICE_CONTENT_LEFT + 2, y + CONTENT_TOP + 2, x + DEVICE_CONTENT_LEFT + 139, y + CONTENT_TOP + 4, laserGlow);
		guiGraphics.m_280509_(x + DEVICE_CONTENT_LEFT + 149, y + CONTENT_TOP + 2, x + DEVICE_CONTENT_LEFT + 286, y + CONTENT_TOP + 4, discoGlow);
	}

	private void drawLedScreensBackground(GuiGraphics guiGraphics, int x, int y, float time) {
		int contentHeight = this.contentBottom() - CONTENT_TOP;
		this.drawPanel(guiGraphics, x + DEVICE_CONTENT_LEFT, y + CONTENT_TOP, 108, contentHeight, COLOR_PANEL, 0xFF253246);
		this.drawPanel(guiGraphics, x + DEVICE_CONTENT_LEFT + 114, y + CONTENT_TOP, 174, contentHeight, COLOR_PANEL_SOFT, 0xFF314258);
		guiGraphics.m_280509_(x + DEVICE_CONTENT_LEFT + 120, y + 52, x + DEVICE_CONTENT_LEFT + 282, y + 210, 0x3305070A);

		int glow = this.ledScreens.isEmpty() ? 0x2232F6FF : 0x6632F6FF;
		guiGraphics.m_280509_(x + DEVICE_CONTENT_LEFT + 116, y + CONTENT_TOP + 2, x + DEVICE_CONTENT_LEFT + 286, y + CONTENT_TOP + 4, glow);
	}

	private void drawPixelLightsBackground(GuiGraphics guiGraphics, int x, int y, float time) {
		int contentHeight = this.contentBottom() - CONTENT_TOP;
		this.drawPanel(guiGraphics, x + DEVICE_CONTENT_LEFT, y + CONTENT_TOP, 108, contentHeight, COLOR_PANEL, 0xFF253246);
		this.drawPanel(guiGraphics, x + DEVICE_CONTENT_LEFT + 114, y + CONTENT_TOP, 174, contentHeight, COLOR_PANEL_SOFT, 0xFF314258);
		guiGraphics.m_280509_(x + DEVICE_CONTENT_LEFT + 120, y + 52, x + DEVICE_CONTENT_LEFT + 282, y + 210, 0x3305070A);

		int color = this.getSelectedPixelGroup() == null
			? COLOR_NEON_CYAN
			: PixelLightColor.isRainbow(this.pixelMainColorRgb)
			? rainbowColor(time * 0.018F)
			: this.pixelMainColorRgb;
		// With the wave term in -1..1, alpha swings between 0x38 (56) and 92, so the strip pulses
		// without going fully clear or opaque.
		int alpha = 0x38 + (int) ((Mth.m_14031_(time * 0.08F) + 1.0F) * 18.0F);

		// & binds tighter than | and << tighter than both, so this is (alpha << 24) | (color &
		// 0xFFFFFF). The mask stops a color's own alpha bits from corrupting the pulse.
		guiGraphics.m_280509_(
			x + DEVICE_CONTENT_LEFT + 116,
			y + CONTENT_TOP + 2,
			x + DEVICE_CONTENT_LEFT + 286,
			y + CONTENT_TOP + 4,
			alpha << 24 | color & 0xFFFFFF
		);
	}

	private void drawTrackingSpotlightBackground(GuiGraphics guiGraphics, int x, int y) {
		int contentHeight = this.contentBottom() - CONTENT_TOP;
		this.drawPanel(guiGraphics, x + DEVICE_CONTENT_LEFT, y + CONTENT_TOP, 108, contentHeight, COLOR_PANEL, 0xFF253246);
		this.drawPanel(guiGraphics, x + DEVICE_CONTENT_LEFT + 114, y + CONTENT_TOP, 174, contentHeight, COLOR_PANEL_SOFT, 0xFF314258);
		guiGraphics.m_280509_(x + DEVICE_CONTENT_LEFT + 120, y + 52, x + DEVICE_CONTENT_LEFT + 282, y + 210, 0x3305070A);

		int color = this.getSelectedTrackingSpotlight() == null ? COLOR_NEON_CYAN : this.trackingSpotlightColor;
		// The same precedence applies: the fixed 0x66 alpha is combined with the color's low 24
		// bits only.
		guiGraphics.m_280509_(x + DEVICE_CONTENT_LEFT + 116, y + CONTENT_TOP + 2, x + DEVICE_CONTENT_LEFT + 286, y + CONTENT_TOP + 4, 0x66000000 | color & 0xFFFFFF);
	}

	private void drawSmokeMachineBackground(GuiGraphics guiGraphics, int x, int y) {
		int contentHeight = this.contentBottom() - CONTENT_TOP;
		this.drawPanel(guiGraphics, x + DEVICE_CONTENT_LEFT, y + CONTENT_TOP, 108, contentHeight, COLOR_PANEL, 0xFF253246);
		this.drawPanel(guiGraphics, x + DEVICE_CONTENT_LEFT + 114, y + CONTENT_TOP, 174, contentHeight, COLOR_PANEL_SOFT, 0xFF314258);
		guiGraphics.m_280509_(x + DEVICE_CONTENT_LEFT + 120, y + 52, x + DEVICE_CONTENT_LEFT + 282, y + 174, 0x3305070A);
		int glow = this.getSelectedSmokeMachine() == null ? 0x2232F6FF : this.smokeMachineActive ? 0x665BD6D0 : 0x333A4652;
		guiGraphics.m_280509_(x + DEVICE_CONTENT_LEFT + 116, y + CONTENT_TOP + 2, x + DEVICE_CONTENT_LEFT + 286, y + CONTENT_TOP + 4, glow);
	}

	private void drawSparkFountainBackground(GuiGraphics guiGraphics, int x, int y) {
		int contentHeight = this.contentBottom() - CONTENT_TOP;
		this.drawPanel(guiGraphics, x + DEVICE_CONTENT_LEFT, y + CONTENT_TOP, 108, contentHeight, COLOR_PANEL, 0xFF253246);
		this.drawPanel(guiGraphics, x + DEVICE_CONTENT_LEFT + 114, y + CONTENT_TOP, 174, contentHeight, COLOR_PANEL_SOFT, 0xFF314258);
		guiGraphics.m_280509_(x + DEVICE_CONTENT_LEFT + 120, y + 52, x + DEVICE_CONTENT_LEFT + 282, y + 194, 0x3305070A);
		int color = SparkFountainColor.byId(this.sparkFountainColor).rgb();
		int glow = this.getSelectedSparkFountain() == null ? 0x22FFD25A : this.sparkFountainActive ? 0x66000000 | color : 0x333A4652;
		guiGraphics.m_280509_(x + DEVICE_CONTENT_LEFT + 116, y + CONTENT_TOP + 2, x + DEVICE_CONTENT_LEFT + 286, y + CONTENT_TOP + 4, glow);
	}

	// 循环模式只在前六种颜色之间切换
	private static int resolveGuiStageLightColor(int colorValue, float time, boolean laser) {
		if (colorValue == StageLightBlockEntity.RAINBOW_COLOR) {
			return rainbowColor(time * (laser ? 0.018F : 0.014F));
		}

		if (colorValue == StageLightBlockEntity.CYCLE_COLOR) {
			// The cycle step lasts 18 ticks for lasers and 24 for disco balls. For example, at
			// time 100 the laser index is 100/18 = 5 (cyan) and the disco index is 100/24 = 4
			// (green). floorMod keeps the index in 0..5 even if the time is negative. Reordering
			// STAGE_LIGHT_COLORS changes this palette.
			int index = Math.floorMod((int) (time / (laser ? 18.0F : 24.0F)), 6);
			return STAGE_LIGHT_COLORS[index] & 0xFFFFFF;
		}

		return colorValue & 0xFFFFFF;
	}

	private void drawPanel(GuiGraphics guiGraphics, int x, int y, int width, int height, int fillColor, int borderColor) {
		// Order matters because each fill paints over the last: border, inner fill inset by 1,
		// then a 1-pixel highlight inset by 2. Sizes under 4 give inverted rectangles.
		guiGraphics.m_280509_(x, y, x + width, y + height, borderColor);
		guiGraphics.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, fillColor);
		guiGraphics.m_280509_(x + 2, y + 2, x + width - 2, y + 3, 0x28FFFFFF);
	}

	private void drawNeonBorder(GuiGraphics guiGraphics, int x, int y, int width, int height, int color) {
		// The corners are covered by two edges each, so a translucent color looks stronger there.
		guiGraphics.m_280509_(x, y, x + width, y + 1, color);
		guiGraphics.m_280509_(x, y + height - 1, x + width, y + height, color);
		guiGraphics.m_280509_(x, y, x + 1, y + height, color);
		guiGraphics.m_280509_(x + width - 1, y, x + width, y + height, color);
	}

    private void drawHeaderLights(GuiGraphics guiGraphics, int x, int y, float time) {
        int startX = x + 180;
        // 18 lights at a 6-pixel pitch, each 3 pixels wide. Values past ±0.35 light cyan or pink,
        // and the rest stay dark.
        for (int i = 0; i < 18; i++) {
            float wave = (float) Math.sin(time * 0.18F + i * 0.65F);
            int color = wave > 0.35F ? COLOR_NEON_CYAN : wave < -0.35F ? COLOR_NEON_PINK : 0xFF354254;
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
            int color = i % 3 == 0 ? COLOR_NEON_CYAN : i % 3 == 1 ? COLOR_NEON_PINK : COLOR_NEON_GREEN;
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
                case PRIMARY -> COLOR_NEON_GREEN;
                case SECONDARY -> COLOR_NEON_PINK;
                case DANGER -> 0xFFFF5A5A;
                case LIST -> COLOR_NEON_CYAN;
                case SMALL -> 0xFF7A8CA5;
                case TAB -> this == musicTabButton ? COLOR_NEON_CYAN : COLOR_NEON_PINK;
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
                    ? f_93623_ ? (toggleState ? COLOR_NEON_CYAN : 0xFF98647C) : 0xFF394352
                    : active ? accent : f_93623_ ? 0xFF314258 : 0xFF1A2230;
            if (groupFeedback && f_93623_ && (hovered || groupPressed)) border = accent;
            drawPanel(guiGraphics, m_252754_(), m_252907_(), m_5711_(), m_93694_(), fill, border);
            if (toggleState != null) {
                int stateColor = !f_93623_ ? 0xFF536170
                        : toggleState ? COLOR_NEON_CYAN : 0xFF98647C;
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
                    : actionSymbol == '+' ? COLOR_NEON_GREEN : 0xFFFF8C94;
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
                        guiGraphics.m_280509_(sx + 4, m_252907_() + 4, sx + 8, m_252907_() + 14, COLOR_NEON_GREEN);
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
                case BRIGHTNESS -> COLOR_NEON_GREEN;
                case SPEED -> COLOR_NEON_CYAN;
                case BEAM_SIZE -> COLOR_NEON_ORANGE;
                default -> 0xFF6CCBFF;
            };
            renderStageBoxSlider(guiGraphics, this, f_93577_, accent);
        }
    }

    /**
     * This is a non-static inner class, so every slider works on the enclosing screen's fields and
     * not on its own copy.
     */
    private class PixelLightSlider extends AbstractSliderButton {
        private final PixelSliderKind kind;

        PixelLightSlider(int x, int y, int width, int height, PixelSliderKind kind) {
            // The 0.0D passed here is only a placeholder, because syncValue() replaces it straight
            // away.
            super(x, y, width, height, Component.m_237119_(), 0.0D);
            this.kind = kind;
            // kind must be assigned before syncValue(), since switching on a null enum throws
            // NullPointerException.
            syncValue();
        }

        /**
         * Copies the current field into the slider position without setting the dirty flag, so
         * pushing values in from code is not counted as a user edit.
         */
        void syncValue() {
            switch (kind) {
                // Speed uses a square-root curve so low speeds get more slider travel
                case SPEED -> this.f_93577_ = Math.sqrt(Mth.m_14008_((pixelSpeedPercent - 1) / 999.0D, 0.0D, 1.0D));
                case BRIGHTNESS -> this.f_93577_ = pixelBrightnessPercent / 100.0D;
                // Tail length 1..200 spans 199 steps. The default 6 gives 5/199 ≈ 0.0251.
                case TAIL_LENGTH -> this.f_93577_ = (pixelTailLength - 1) / 199.0D;
            }
            m_5695_();
        }

        @Override
        protected void m_5695_() {
            // A switch statement on an enum does not have to cover every constant. A new kind
            // added without a case here silently gets no label.
            switch (kind) {
                case SPEED -> m_93666_(Component.m_237110_("gui.stagebox.pixel_speed", pixelSpeedPercent));
                case BRIGHTNESS -> m_93666_(Component.m_237110_("gui.stagebox.pixel_brightness", pixelBrightnessPercent));
                case TAIL_LENGTH -> m_93666_(Component.m_237110_("gui.stagebox.pixel_tail_length", pixelTailLength));
            }
        }

        @Override
        protected void m_5697_() {
            switch (kind) {
                // Squaring undoes the square root used in syncValue(). Speed 50 gives sqrt(49/999)
                // ≈ 0.2215, and 0.2215² × 999 ≈ 49.0, so 1 + 49 returns 50.
                case SPEED -> pixelSpeedPercent = Mth.m_14045_(1 + (int) Math.round(this.f_93577_ * this.f_93577_ * 999.0D), 1, 1000);
                case BRIGHTNESS -> pixelBrightnessPercent = Mth.m_14045_((int) Math.round(this.f_93577_ * 100.0D), 0, 100);
                // Worked round trip: 0.0251 × 199 ≈ 5.0, so 1 + 5 returns the tail length 6.
                case TAIL_LENGTH -> pixelTailLength = Mth.m_14045_(1 + (int) Math.round(this.f_93577_ * 199.0D), 1, 200);
            }
            // Only user-driven value changes reach this point, so the flag means the pixel
            // settings were edited in this screen.
            pixelEditorDirty = true;
            m_5695_();
        }

        @Override
        public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // A switch expression on an enum must be exhaustive. Adding a PixelSliderKind constant
            // will not compile until it gets a colour here.
            int accent = switch (kind) {
                case SPEED -> COLOR_NEON_CYAN;
                case BRIGHTNESS -> COLOR_NEON_GREEN;
                case TAIL_LENGTH -> COLOR_NEON_PINK;
            };
            renderStageBoxSlider(graphics, this, this.f_93577_, accent);
        }
    }

    private class SmokeMachineSlider extends AbstractSliderButton {
        private final SmokeMachineSliderKind kind;

        SmokeMachineSlider(int x, int y, int width, int height, SmokeMachineSliderKind kind) {
            super(x, y, width, height, Component.m_237119_(), 0.0D);
            this.kind = kind;
            syncValue();
        }

        void syncValue() {
            switch (kind) {
                case DENSITY -> this.f_93577_ = normalized(smokeMachineDensity, SmokeMachineSettings.MIN_DENSITY, SmokeMachineSettings.MAX_DENSITY);
                case OUTPUT_SPEED -> this.f_93577_ = normalized(smokeMachineOutputSpeed, SmokeMachineSettings.MIN_OUTPUT_SPEED, SmokeMachineSettings.MAX_OUTPUT_SPEED);
                case SPREAD -> this.f_93577_ = normalized(smokeMachineSpread, SmokeMachineSettings.MIN_SPREAD, SmokeMachineSettings.MAX_SPREAD);
                case RISE -> this.f_93577_ = normalized(smokeMachineRise, SmokeMachineSettings.MIN_RISE, SmokeMachineSettings.MAX_RISE);
                case LIFETIME -> this.f_93577_ = normalized(smokeMachineLifetime, SmokeMachineSettings.MIN_LIFETIME_TICKS, SmokeMachineSettings.MAX_LIFETIME_TICKS);
                case FREQUENCY -> this.f_93577_ = normalized(smokeMachineFrequency, SmokeMachineSettings.MIN_FREQUENCY, SmokeMachineSettings.MAX_FREQUENCY);
            }
            m_5695_();
        }

        @Override
        protected void m_5695_() {
            switch (kind) {
                case DENSITY -> m_93666_(Component.m_237110_("gui.stagebox.smoke_density", smokeMachineDensity));
                case OUTPUT_SPEED -> m_93666_(Component.m_237110_("gui.stagebox.smoke_output_speed", smokeMachineOutputSpeed));
                case SPREAD -> m_93666_(Component.m_237110_("gui.stagebox.smoke_spread", smokeMachineSpread));
                case RISE -> m_93666_(Component.m_237110_("gui.stagebox.smoke_rise", smokeMachineRise));
                // Lifetime is stored in ticks and shown in seconds
                case LIFETIME -> m_93666_(Component.m_237110_("gui.stagebox.smoke_lifetime", String.format(Locale.ROOT, "%.1f", smokeMachineLifetime / 20.0D)));
                case FREQUENCY -> m_93666_(Component.m_237110_("gui.stagebox.smoke_frequency", smokeMachineFrequency));
            }
        }

        @Override
        protected void m_5697_() {
            switch (kind) {
                case DENSITY -> smokeMachineDensity = denormalized(this.f_93577_, SmokeMachineSettings.MIN_DENSITY, SmokeMachineSettings.MAX_DENSITY);
                case OUTPUT_SPEED -> smokeMachineOutputSpeed = denormalized(this.f_93577_, SmokeMachineSettings.MIN_OUTPUT_SPEED, SmokeMachineSettings.MAX_OUTPUT_SPEED);
                case SPREAD -> smokeMachineSpread = denormalized(this.f_93577_, SmokeMachineSettings.MIN_SPREAD, SmokeMachineSettings.MAX_SPREAD);
                case RISE -> smokeMachineRise = denormalized(this.f_93577_, SmokeMachineSettings.MIN_RISE, SmokeMachineSettings.MAX_RISE);
                case LIFETIME -> smokeMachineLifetime = denormalized(this.f_93577_, SmokeMachineSettings.MIN_LIFETIME_TICKS, SmokeMachineSettings.MAX_LIFETIME_TICKS);
                case FREQUENCY -> smokeMachineFrequency = denormalized(this.f_93577_, SmokeMachineSettings.MIN_FREQUENCY, SmokeMachineSettings.MAX_FREQUENCY);
            }
            smokeMachineEditorDirty = true;
            m_5695_();
        }

        @Override
        public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int accent = switch (kind) {
                case DENSITY, LIFETIME -> COLOR_NEON_CYAN;
                case OUTPUT_SPEED, FREQUENCY -> COLOR_NEON_PINK;
                case SPREAD, RISE -> COLOR_NEON_GREEN;
            };
            renderStageBoxSlider(graphics, this, this.f_93577_, accent, true);
        }

        private static double normalized(int value, int min, int max) {
            // The double cast stops integer division, which would only ever yield 0 or 1. Callers
            // must pass max > min, because min == max divides by zero and gives NaN or infinity.
            return Mth.m_14008_((double) (value - min) / (max - min), 0.0D, 1.0D);
        }

        private static int denormalized(double value, int min, int max) {
            // Example: tracking range 64 on 8..256 normalizes to 56/248 ≈ 0.2258, and 8 +
            // round(0.2258 × 248) = 8 + 56 returns 64.
            return Mth.m_14045_(min + (int) Math.round(Mth.m_14008_(value, 0.0D, 1.0D) * (max - min)), min, max);
        }
    }

    private class SparkFountainSlider extends AbstractSliderButton {
        private final SparkFountainSliderKind kind;

        SparkFountainSlider(int x, int y, int width, int height, SparkFountainSliderKind kind) {
            super(x, y, width, height, Component.m_237119_(), 0.0D);
            this.kind = kind;
            syncValue();
        }

        void syncValue() {
            switch (kind) {
                case HEIGHT -> this.f_93577_ = normalized(sparkFountainHeight, SparkFountainSettings.MIN_HEIGHT_BLOCKS, SparkFountainSettings.MAX_HEIGHT_BLOCKS);
                case WIDTH -> this.f_93577_ = normalized(sparkFountainWidth, SparkFountainSettings.MIN_WIDTH, SparkFountainSettings.MAX_WIDTH);
                case INTENSITY -> this.f_93577_ = normalized(sparkFountainIntensity, SparkFountainSettings.MIN_INTENSITY, SparkFountainSettings.MAX_INTENSITY);
                case DENSITY -> this.f_93577_ = densityNormalized(sparkFountainDensity);
                case DURATION -> this.f_93577_ = normalized(sparkFountainDuration, SparkFountainSettings.MIN_DURATION_TICKS, SparkFountainSettings.MAX_DURATION_TICKS);
                case FREQUENCY -> this.f_93577_ = normalized(sparkFountainFrequency, SparkFountainSettings.MIN_FREQUENCY, SparkFountainSettings.MAX_FREQUENCY);
                case SPARKLE -> this.f_93577_ = normalized(sparkFountainSparkle, SparkFountainSettings.MIN_SPARKLE, SparkFountainSettings.MAX_SPARKLE);
            }
            m_5695_();
        }

        @Override
        protected void m_5695_() {
            switch (kind) {
                case HEIGHT -> m_93666_(Component.m_237110_("gui.stagebox.spark_height", sparkFountainHeight));
                case WIDTH -> m_93666_(Component.m_237110_("gui.stagebox.spark_width", sparkFountainWidth));
                case INTENSITY -> m_93666_(Component.m_237110_("gui.stagebox.spark_intensity", sparkFountainIntensity));
                case DENSITY -> m_93666_(Component.m_237110_("gui.stagebox.spark_density", sparkFountainDensity));
                // Duration is stored in ticks and shown in seconds
                case DURATION -> m_93666_(Component.m_237110_("gui.stagebox.spark_duration", String.format(Locale.ROOT, "%.2f", sparkFountainDuration / 20.0D)));
                case FREQUENCY -> m_93666_(Component.m_237110_("gui.stagebox.spark_frequency", sparkFountainFrequency));
                case SPARKLE -> m_93666_(Component.m_237110_("gui.stagebox.spark_sparkle", sparkFountainSparkle));
            }
        }

        @Override
        protected void m_5697_() {
            switch (kind) {
                case HEIGHT -> sparkFountainHeight = denormalized(this.f_93577_, SparkFountainSettings.MIN_HEIGHT_BLOCKS, SparkFountainSettings.MAX_HEIGHT_BLOCKS);
                case WIDTH -> sparkFountainWidth = denormalized(this.f_93577_, SparkFountainSettings.MIN_WIDTH, SparkFountainSettings.MAX_WIDTH);
                case INTENSITY -> sparkFountainIntensity = denormalized(this.f_93577_, SparkFountainSettings.MIN_INTENSITY, SparkFountainSettings.MAX_INTENSITY);
                case DENSITY -> sparkFountainDensity = densityDenormalized(this.f_93577_);
                case DURATION -> sparkFountainDuration = denormalized(this.f_93577_, SparkFountainSettings.MIN_DURATION_TICKS, SparkFountainSettings.MAX_DURATION_TICKS);
                case FREQUENCY -> sparkFountainFrequency = denormalized(this.f_93577_, SparkFountainSettings.MIN_FREQUENCY, SparkFountainSettings.MAX_FREQUENCY);
                case SPARKLE -> sparkFountainSparkle = denormalized(this.f_93577_, SparkFountainSettings.MIN_SPARKLE, SparkFountainSettings.MAX_SPARKLE);
            }
            sparkFountainEditorDirty = true;
            m_5695_();
        }

        @Override
        public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int accent = switch (kind) {
                case HEIGHT, DENSITY -> COLOR_NEON_CYAN;
                case WIDTH, DURATION -> COLOR_NEON_GREEN;
                case INTENSITY -> COLOR_NEON_ORANGE;
                case FREQUENCY, SPARKLE -> COLOR_NEON_PINK;
            };
            renderStageBoxSlider(graphics, this, this.f_93577_, accent, true);
        }

        private static double normalized(int value, int min, int max) {
            return Mth.m_14008_((double) (value - min) / (max - min), 0.0D, 1.0D);
        }

        private static int denormalized(double value, int min, int max) {
            return Mth.m_14045_(min + (int) Math.round(Mth.m_14008_(value, 0.0D, 1.0D) * (max - min)), min, max);
        }

        // Lower half of the slider covers 10-200, upper half covers 200-1000
        private static double densityNormalized(int density) {
            // Worked values: 10 gives 0.0, 105 gives 0.25, 200 gives 0.5 and 1000 gives 1.0. One
            // step in the lower half is worth far less density than one step in the upper half.
            int clamped = Mth.m_14045_(density, 10, 1000);
            if (clamped <= 200) {
                return 0.5D * (clamped - 10) / 190.0D;
            }
            // Example: density 600 gives 0.5 + 0.5 × 400/800 = 0.75.
            return 0.5D + 0.5D * (clamped - 200.0D) / 800.0D;
        }

        private static int densityDenormalized(double sliderValue) {
            double clamped = Mth.m_14008_(sliderValue, 0.0D, 1.0D);
            // Exactly 0.5 takes this lower branch, whose result is held to 10..200. The upper
            // branch starts from 200, so both halves share the 200 end point and the value has no
            // jump at the midpoint.
            if (clamped <= 0.5D) {
                return Mth.m_14045_((int) Math.round(Mth.m_14139_(clamped * 2.0D, 10.0D, 200.0D)), 10, 200);
            }
            return Mth.m_14045_((int) Math.round(Mth.m_14139_((clamped - 0.5D) * 2.0D, 200.0D, 1000.0D)), 200, 1000);
        }
    }

    private class TrackingSpotlightSlider extends AbstractSliderButton {
        private final TrackingSpotlightSliderKind kind;

        TrackingSpotlightSlider(int x, int y, int width, int height, TrackingSpotlightSliderKind kind) {
            super(x, y, width, height, Component.m_237119_(), 0.0D);
            this.kind = kind;
            syncValue();
        }

        void syncValue() {
            switch (kind) {
                // Tracking range and beam range share the 8..256 span. The defaults 64 and 128 sit
                // at about 0.226 and 0.484.
                case TRACKING_RANGE -> this.f_93577_ = normalized(trackingSpotlightRange, TrackingSpotlightSettings.MIN_TRACKING_RANGE, TrackingSpotlightSettings.MAX_TRACKING_RANGE);
                case ROTATION_SPEED -> this.f_93577_ = normalized(trackingSpotlightRotationSpeed, TrackingSpotlightSettings.MIN_ROTATION_SPEED, TrackingSpotlightSettings.MAX_ROTATION_SPEED);
                case BRIGHTNESS -> this.f_93577_ = normalized(trackingSpotlightBrightness, TrackingSpotlightSettings.MIN_BRIGHTNESS, TrackingSpotlightSettings.MAX_BRIGHTNESS);
                case BEAM_SIZE -> this.f_93577_ = normalized(trackingSpotlightBeamSize, TrackingSpotlightSettings.MIN_BEAM_SIZE, TrackingSpotlightSettings.MAX_BEAM_SIZE);
                case BEAM_RANGE -> this.f_93577_ = normalized(trackingSpotlightBeamRange, TrackingSpotlightSettings.MIN_BEAM_RANGE, TrackingSpotlightSettings.MAX_BEAM_RANGE);
                // Pan runs from -180 to 180, so the default 0 lands exactly in the middle at 0.5.
                case PAN -> this.f_93577_ = normalized(trackingSpotlightPan, TrackingSpotlightSettings.MIN_HOME_PAN, TrackingSpotlightSettings.MAX_HOME_PAN);
                // Tilt runs from -15 to 90, a span of 105. The default 45 maps to 60/105 ≈ 0.571.
                case TILT -> this.f_93577_ = normalized(trackingSpotlightTilt, TrackingSpotlightSettings.MIN_HOME_TILT, TrackingSpotlightSettings.MAX_HOME_TILT);
            }
            m_5695_();
        }

        @Override
        protected void m_5695_() {
            switch (kind) {
                case TRACKING_RANGE -> m_93666_(Component.m_237110_("gui.stagebox.tracking_spotlight_tracking_range_short", trackingSpotlightRange));
                case ROTATION_SPEED -> m_93666_(Component.m_237110_("gui.stagebox.tracking_spotlight_rotation_speed_short", trackingSpotlightRotationSpeed));
                case BRIGHTNESS -> m_93666_(Component.m_237110_("gui.stagebox.tracking_spotlight_brightness_short", trackingSpotlightBrightness));
                case BEAM_SIZE -> m_93666_(Component.m_237110_("gui.stagebox.tracking_spotlight_beam_size_short", trackingSpotlightBeamSize));
                case BEAM_RANGE -> m_93666_(Component.m_237110_("gui.stagebox.tracking_spotlight_beam_range", trackingSpotlightBeamRange));
                case PAN -> m_93666_(Component.m_237110_("gui.stagebox.tracking_spotlight_pan", trackingSpotlightPan));
                case TILT -> m_93666_(Component.m_237110_("gui.stagebox.tracking_spotlight_tilt", trackingSpotlightTilt));
            }
        }

        @Override
        protected void m_5697_() {
            switch (kind) {
                case TRACKING_RANGE -> trackingSpotlightRange = denormalized(this.f_93577_, TrackingSpotlightSettings.MIN_TRACKING_RANGE, TrackingSpotlightSettings.MAX_TRACKING_RANGE);
                case ROTATION_SPEED -> trackingSpotlightRotationSpeed = denormalized(this.f_93577_, TrackingSpotlightSettings.MIN_ROTATION_SPEED, TrackingSpotlightSettings.MAX_ROTATION_SPEED);
                case BRIGHTNESS -> trackingSpotlightBrightness = denormalized(this.f_93577_, TrackingSpotlightSettings.MIN_BRIGHTNESS, TrackingSpotlightSettings.MAX_BRIGHTNESS);
                case BEAM_SIZE -> trackingSpotlightBeamSize = denormalized(this.f_93577_, TrackingSpotlightSettings.MIN_BEAM_SIZE, TrackingSpotlightSettings.MAX_BEAM_SIZE);
                case BEAM_RANGE -> trackingSpotlightBeamRange = denormalized(this.f_93577_, TrackingSpotlightSettings.MIN_BEAM_RANGE, TrackingSpotlightSettings.MAX_BEAM_RANGE);
                case PAN -> trackingSpotlightPan = denormalized(this.f_93577_, TrackingSpotlightSettings.MIN_HOME_PAN, TrackingSpotlightSettings.MAX_HOME_PAN);
                case TILT -> trackingSpotlightTilt = denormalized(this.f_93577_, TrackingSpotlightSettings.MIN_HOME_TILT, TrackingSpotlightSettings.MAX_HOME_TILT);
            }
            // Every tracking spotlight slider shares this one flag, so the screen cannot tell
            // which setting was changed, only that one was.
            trackingSpotlightEditorDirty = true;
            m_5695_();
        }

        @Override
        public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Like the other accent switches, this one must name every TrackingSpotlightSliderKind
            // constant, or the code fails to compile.
            int accent = switch (kind) {
                case TRACKING_RANGE, BEAM_RANGE -> COLOR_NEON_CYAN;
                case ROTATION_SPEED, PAN, TILT -> COLOR_NEON_PINK;
                case BRIGHTNESS, BEAM_SIZE -> COLOR_NEON_GREEN;
            };
            renderStageBoxSlider(graphics, this, this.f_93577_, accent, true);
        }

        private static double normalized(int value, int min, int max) {
            return Mth.m_14008_((double) (value - min) / (max - min), 0.0D, 1.0D);
        }

        private static int denormalized(double value, int min, int max) {
            return Mth.m_14045_(min + (int) Math.round(Mth.m_14008_(value, 0.0D, 1.0D) * (max - min)), min, max);
        }
    }

    private class LedScreenSlider extends AbstractSliderButton {
        private final LedSliderKind kind;

        LedScreenSlider(int x, int y, int width, int height, LedSliderKind kind) {
            super(x, y, width, height, Component.m_237119_(), 0.0D);
            this.kind = kind;
            syncValue();
        }

        /**
         * Pushes the current percent field into the slider position and label. It writes the
         * position directly, without clamping it.
         */
        void syncValue() {
            // Text scale covers 50..2000 percent across the slider
            this.f_93577_ = switch (kind) {
                case SPEED -> ledSpeedPercent / 100.0D;
                case BRIGHTNESS -> ledBrightnessPercent / 100.0D;
                // For example, 100 percent gives 50 / 1950, about 0.026, and 2000 percent gives
                // 1.0.
                case TEXT_SCALE -> (ledTextScalePercent - 50) / 1950.0D;
            };
            m_5695_();
        }

        @Override
        protected void m_5695_() {
            switch (kind) {
                case SPEED -> m_93666_(Component.m_237110_("gui.stagebox.led_speed", ledSpeedPercent));
                case BRIGHTNESS -> m_93666_(Component.m_237110_("gui.stagebox.led_brightness", ledBrightnessPercent));
                case TEXT_SCALE -> m_93666_(Component.m_237110_("gui.stagebox.led_text_scale", ledTextScalePercent));
            }
        }

        /**
         * Only the local LED fields change here. Each value passes through the block entity
         * clamps, so it stays within the range that entity accepts.
         */
        @Override
        protected void m_5697_() {
            switch (kind) {
                case SPEED -> ledSpeedPercent = StageLedScreenBlockEntity.clampSpeed((int) Math.round(this.f_93577_ * 100.0D));
                case BRIGHTNESS -> ledBrightnessPercent = StageLedScreenBlockEntity.clampBrightness((int) Math.round(this.f_93577_ * 100.0D));
                // Inverse of the mapping in syncValue. Position 0.5 gives 50 + 975, which is 1025
                // percent.
                case TEXT_SCALE -> ledTextScalePercent = StageLedScreenBlockEntity.clampTextScale(50 + (int) Math.round(Mth.m_14008_(this.f_93577_, 0.0D, 1.0D) * 1950.0D));
            }
            ledEditorDirty = true;
            m_5695_();
        }

        @Override
        public void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            int accent = switch (kind) {
                case SPEED -> COLOR_NEON_CYAN;
                case BRIGHTNESS -> COLOR_NEON_GREEN;
                case TEXT_SCALE -> COLOR_NEON_PINK;
            };
            renderStageBoxSlider(guiGraphics, this, this.f_93577_, accent);
        }
    }
    private class VolumeSlider extends AbstractSliderButton {
        VolumeSlider(int x, int y, int width, int height, int volumePercent) {
            // Volume is clamped to 0..100 both when it is set and when it is read back, so the
            // label and the sent value always agree.
            super(x, y, width, height, Component.m_237119_(), Mth.m_14045_(volumePercent, 0, 100) / 100.0D);
            m_5695_();
        }

        void setVolumePercent(int volumePercent) {
            this.f_93577_ = Mth.m_14045_(volumePercent, 0, 100) / 100.0D;
            m_5695_();
        }

        @Override
        protected void m_5695_() {
            int percent = Mth.m_14045_((int) Math.round(this.f_93577_ * 100.0D), 0, 100);
            m_93666_(Component.m_237110_("gui.stagebox.volume", percent));
        }

        /**
         * An update is sent on every value change, not only on release.
         */
        @Override
        protected void m_5697_() {
            int percent = Mth.m_14045_((int) Math.round(this.f_93577_ * 100.0D), 0, 100);
            sendVolumeUpdate(percent);
        }

        @Override
        public void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            renderStageBoxSlider(guiGraphics, this, this.f_93577_, COLOR_NEON_CYAN);
        }
    }

    private class StageLightSpeedSlider extends AbstractSliderButton {
        private final StageLightType lightType;

        StageLightSpeedSlider(StageLightType lightType, int x, int y, int width, int height) {
            super(x, y, width, height, Component.m_237119_(), 0.5D);
            this.lightType = lightType;
            m_5695_();
        }

        /**
         * Speed runs from 1 to 300 percent across the slider. For example, 100 gives 99 / 299,
         * about 0.331.
         */
        void setSpeedPercent(int speedPercent) {
            this.f_93577_ = (Mth.m_14045_(speedPercent, 1, 300) - 1) / 299.0D;
            m_5695_();
        }

        /**
         * The starting position 0.5 reads as 1 + round(149.5), which is 151.
         */
        private int speedPercent() {
            return 1 + (int) Math.round(this.f_93577_ * 299.0D);
        }

        @Override
        protected void m_5695_() {
            m_93666_(Component.m_237110_("gui.stagebox.light_speed", speedPercent()));
        }

        @Override
        protected void m_5697_() {
            sendLightControl(lightType, StageLightControlPacket.Action.SPEED, speedPercent());
        }

        @Override
        public void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            int accent = lightType == StageLightType.DISCO_BALL
                    ? COLOR_NEON_PINK
                    : COLOR_NEON_CYAN;
            renderStageBoxSlider(guiGraphics, this, this.f_93577_, accent);
        }
    }

    private class StageLightBrightnessSlider extends AbstractSliderButton {
        private final StageLightType lightType;

        StageLightBrightnessSlider(StageLightType lightType, int x, int y, int width, int height) {
            super(x, y, width, height, Component.m_237119_(), 1.0D);
            this.lightType = lightType;
            m_5695_();
        }

        void setBrightnessPercent(int brightnessPercent) {
            this.f_93577_ = Mth.m_14045_(brightnessPercent, 0, 100) / 100.0D;
            m_5695_();
        }

        @Override
        protected void m_5695_() {
            int percent = Mth.m_14045_((int) Math.round(this.f_93577_ * 100.0D), 0, 100);
            m_93666_(Component.m_237110_("gui.stagebox.light_brightness", percent));
        }

        @Override
        protected void m_5697_() {
            int percent = Mth.m_14045_((int) Math.round(this.f_93577_ * 100.0D), 0, 100);
            sendLightControl(lightType, StageLightControlPacket.Action.BRIGHTNESS, percent);
        }

        @Override
        public void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            renderStageBoxSlider(guiGraphics, this, this.f_93577_, COLOR_NEON_GREEN);
        }
    }

    private class StageLightBeamSizeSlider extends AbstractSliderButton {
        private final StageLightType lightType;

        StageLightBeamSizeSlider(StageLightType lightType, int x, int y, int width, int height) {
            super(x, y, width, height, Component.m_237119_(), 0.65D);
            this.lightType = lightType;
            m_5695_();
        }

        void setBeamSizePercent(int beamSizePercent) {
            this.f_93577_ = Mth.m_14045_(beamSizePercent, 0, 100) / 100.0D;
            m_5695_();
        }

        @Override
        protected void m_5695_() {
            int percent = Mth.m_14045_((int) Math.round(this.f_93577_ * 100.0D), 0, 100);
            m_93666_(Component.m_237110_("gui.stagebox.light_beam_size", percent));
        }

        @Override
        protected void m_5697_() {
            int percent = Mth.m_14045_((int) Math.round(this.f_93577_ * 100.0D), 0, 100);
            sendLightControl(lightType, StageLightControlPacket.Action.BEAM_SIZE, percent);
        }

        @Override
        public void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            renderStageBoxSlider(guiGraphics, this, this.f_93577_, COLOR_NEON_ORANGE);
        }
    }

    private class StageLightBeamRangeSlider extends AbstractSliderButton {
        private final StageLightType lightType;

        /**
         * The label and the sent value both convert through sliderValueToBeamRange, so they show
         * the same block count. The starting position corresponds to 128 blocks.
         */
        StageLightBeamRangeSlider(StageLightType lightType, int x, int y, int width, int height) {
            super(x, y, width, height, Component.m_237119_(), beamRangeToSliderValue(StageLightBlockEntity.DEFAULT_BEAM_RANGE_BLOCKS));
            this.lightType = lightType;
            m_5695_();
        }

        void setBeamRangeBlocks(int beamRangeBlocks) {
            this.f_93577_ = beamRangeToSliderValue(beamRangeBlocks);
            m_5695_();
        }

        @Override
        protected void m_5695_() {
            int blocks = sliderValueToBeamRange(this.f_93577_);
            m_93666_(Component.m_237110_("gui.stagebox.light_beam_range", blocks));
        }

        @Override
        protected void m_5697_() {
            sendLightControl(lightType, StageLightControlPacket.Action.BEAM_RANGE, sliderValueToBeamRange(this.f_93577_));
        }

        @Override
        public void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            renderStageBoxSlider(guiGraphics, this, this.f_93577_, -9647105);
        }
    }

    /**
     * Dragging only moves the local display. One seek goes out on release, and the seeking flag
     * stays true from click to release.
     */
    private class ProgressSlider extends AbstractSliderButton {
        private boolean seeking;

        ProgressSlider(int x, int y, int width, int height) {
            super(x, y, width, height, Component.m_237119_(), 0.0D);
            m_5695_();
        }

        boolean isSeeking() {
            return seeking;
        }

        /**
         * The parameter only places the slider. The label and ticksFromValue read the screen's
         * durationTicks field instead.
         */
        void setProgressTicks(int playbackTicks, int durationTicks) {
            if (durationTicks > 0) {
                this.f_93577_ = Mth.m_14008_(playbackTicks / (double) durationTicks, 0.0D, 1.0D);
            } else {
                this.f_93577_ = 0.0D;
            }
            m_5695_();
        }

        /**
         * The flag is set before super so the value change it causes happens while seeking is
         * already true.
         */
        @Override
        public void m_5716_(double mouseX, double mouseY) {
            seeking = true;
            super.m_5716_(mouseX, mouseY);
        }

        @Override
        protected void m_7212_(double mouseX, double mouseY, double dragX, double dragY) {
            super.m_7212_(mouseX, mouseY, dragX, dragY);
        }

        @Override
        public void m_7691_(double mouseX, double mouseY) {
            // Seek is sent only once the drag or click is released
            if (seeking) {
                seeking = false;
                sendSeekUpdate(ticksFromValue());
            }
        }

        @Override
        protected void m_5695_() {
            m_93666_(Component.m_237113_(StageBoxOggAudioCache.formatTicks(ticksFromValue())
                    + " / "
                    + StageBoxOggAudioCache.formatTicks(durationTicks)));
        }

        /**
         * Changes the displayed time only. Nothing is sent until release.
         */
        @Override
        protected void m_5697_() {
            displayPlaybackTicks = ticksFromValue();
            m_5695_();
        }

        /**
         * With no known duration, every position maps to tick 0.
         */
        private int ticksFromValue() {
            if (durationTicks <= 0) {
                return 0;
            }
            // The upper bound is one tick before the end. For example, with duration 1200 and
            // position 1.0, the seek goes to 1199.
            return Mth.m_14045_((int) Math.round(this.f_93577_ * durationTicks), 0, Math.max(0, durationTicks - 1));
        }

        @Override
        public void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            renderStageBoxSlider(guiGraphics, this, this.f_93577_, COLOR_NEON_PINK);
        }
    }

    private void renderStageBoxSlider(GuiGraphics guiGraphics, AbstractSliderButton slider, double value, int accentColor) {
        renderStageBoxSlider(guiGraphics, slider, value, accentColor, false);
    }

    private void renderStageBoxSlider(GuiGraphics guiGraphics, AbstractSliderButton slider, double value, int accentColor, boolean fitMessage) {
        int x = slider.m_252754_();
        int y = slider.m_252907_();
        int width = slider.m_5711_();
        int height = slider.m_93694_();

        // The panel and label are drawn dimmer when f_93623_ is false.
        drawPanel(guiGraphics, x, y, width, height, COLOR_PANEL, slider.f_93623_ ? -13548968 : -15064528);

        // The track is inset 6 px on each side, sits 6 px above the bottom, and is 3 px tall. For
        // example, width 150 gives a 138 px track.
        int trackX = x + 6;
        int trackY = y + height - 6;
        int trackWidth = width - 12;
        guiGraphics.m_280509_(trackX, trackY, trackX + trackWidth, trackY + 3, -14339514);

        // The value is clamped so the fill and knob never leave the track. For example, 0.5 on a
        // 138 px track fills 69 px.
        int filled = (int) Math.round(trackWidth * Mth.m_14008_(value, 0.0D, 1.0D));
        guiGraphics.m_280509_(trackX, trackY, trackX + filled, trackY + 3, accentColor);

        // The knob is 5 px wide, centred on the fill end, and extends 2 px above and below the
        // track.
        int knobX = trackX + filled;
        guiGraphics.m_280509_(knobX - 2, trackY - 2, knobX + 3, trackY + 5, -1);

        int textColor = slider.f_93623_ ? -1 : -9997436;
        int messageWidth = this.f_96547_.m_92852_(slider.m_6035_());
        // Shrink the label to fit when requested and it is wider than the slider
        if (fitMessage && messageWidth > width - 4) {
            // For example, a 100 px slider with a 128 px label gives a scale of 96 / 128 = 0.75.
            float scale = (width - 4) / (float) messageWidth;
            guiGraphics.m_280168_().m_85836_();
            // The pose is translated to the label centre before scaling, so the text drawn at 0,0
            // stays centred and only shrinks. The push and pop must stay paired.
            guiGraphics.m_280168_().m_252880_(x + width / 2.0F, y + 4.0F, 0.0F);
            guiGraphics.m_280168_().m_85841_(scale, scale, 1.0F);
            guiGraphics.m_280653_(
                    this.f_96547_,
                    slider.m_6035_(),
                    0,
                    0,
                    textColor
            );
            guiGraphics.m_280168_().m_85849_();
        } else {
            guiGraphics.m_280653_(
                    this.f_96547_,
                    slider.m_6035_(),
                    x + width / 2,
                    y + 4,
                    textColor
            );
        }
    }

}
