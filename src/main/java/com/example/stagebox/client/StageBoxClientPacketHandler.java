/*
 * Routes each client-bound packet on the client to whatever uses it. The device list and every
 * per-kind speaker list go to the current StageBoxSpeakerScreen, a locate packet goes to
 * StageBoxLocateRenderer with its position, and a fixture-editor open packet goes to
 * FixtureEditorScreen.open. A pixel-light group state goes to PixelLightNetworkManager together
 * with the client level. The handlers keep no state of their own and need no call order.
 */
package com.example.stagebox.client;

import com.example.stagebox.client.renderer.StageBoxLocateRenderer;
import com.example.stagebox.client.screen.FixtureEditorScreen;
import com.example.stagebox.client.screen.StageBoxSpeakerScreen;
import com.example.stagebox.network.FixtureEditorPackets;
import com.example.stagebox.network.PixelLightGroupStatePacket;
import com.example.stagebox.network.SpeakerDjControllerListPacket;
import com.example.stagebox.network.SpeakerLedScreenListPacket;
import com.example.stagebox.network.SpeakerPixelLightListPacket;
import com.example.stagebox.network.SpeakerSmokeMachineListPacket;
import com.example.stagebox.network.SpeakerSparkFountainListPacket;
import com.example.stagebox.network.SpeakerTrackingSpotlightListPacket;
import com.example.stagebox.network.StageBoxDevicePackets;
import com.example.stagebox.pixel.PixelLightNetworkManager;

import net.minecraft.client.Minecraft;

/**
 * Client side of the client-bound packets: each hands its packet to what waits for it. A list is
 * for the open speaker screen, and is dropped when no speaker screen is open.
 */
public final class StageBoxClientPacketHandler {
    /**
     * Only static handlers; never instantiated.
     */
    private StageBoxClientPacketHandler() {
    }

    public static void handleDeviceList(StageBoxDevicePackets.ListState packet) {
        // The pattern fails when no screen is open (null) or another screen is, and the list is
        // then lost rather than kept for a screen opened later.
        if (Minecraft.m_91087_().f_91080_ instanceof StageBoxSpeakerScreen screen) {
            screen.handleManagerList(packet);
        }
    }

    public static void handleLocate(StageBoxDevicePackets.Locate packet) {
        StageBoxLocateRenderer.show(packet.pos());
    }

    public static void handleFixtureEditorOpen(FixtureEditorPackets.Open packet) {
        FixtureEditorScreen.open(packet);
    }

    public static void handlePixelLightGroupState(PixelLightGroupStatePacket packet) {
        // The client level is null outside a world, and the group state is then ignored.
        if (Minecraft.m_91087_().f_91073_ != null) {
            PixelLightNetworkManager.applyRemoteGroupState(Minecraft.m_91087_().f_91073_, packet.positions(), packet.settings());
        }
    }

    public static void handleLedScreenList(SpeakerLedScreenListPacket packet) {
        if (Minecraft.m_91087_().f_91080_ instanceof StageBoxSpeakerScreen screen) {
            // Each speaker list passes its speakerPos along with the entries, leaving the screen
            // to decide what to do with them.
            screen.handleLedScreenList(packet.speakerPos(), packet.ledScreens());
        }
    }

    public static void handlePixelLightList(SpeakerPixelLightListPacket packet) {
        if (Minecraft.m_91087_().f_91080_ instanceof StageBoxSpeakerScreen screen) {
            screen.handlePixelLightList(packet.speakerPos(), packet.groups());
        }
    }

    public static void handleTrackingSpotlightList(SpeakerTrackingSpotlightListPacket packet) {
        if (Minecraft.m_91087_().f_91080_ instanceof StageBoxSpeakerScreen screen) {
            // The spotlight list also carries a list of players beside the spotlights.
            screen.handleTrackingSpotlightList(packet.speakerPos(), packet.spotlights(), packet.players());
        }
    }

    public static void handleSmokeMachineList(SpeakerSmokeMachineListPacket packet) {
        if (Minecraft.m_91087_().f_91080_ instanceof StageBoxSpeakerScreen screen) {
            screen.handleSmokeMachineList(packet.speakerPos(), packet.machines());
        }
    }

    public static void handleSparkFountainList(SpeakerSparkFountainListPacket packet) {
        if (Minecraft.m_91087_().f_91080_ instanceof StageBoxSpeakerScreen screen) {
            screen.handleSparkFountainList(packet.speakerPos(), packet.fountains());
        }
    }

    public static void handleDjControllerList(SpeakerDjControllerListPacket packet) {
        if (Minecraft.m_91087_().f_91080_ instanceof StageBoxSpeakerScreen screen) {
            screen.handleDjControllerList(packet.speakerPos(), packet.controllers());
        }
    }
}
