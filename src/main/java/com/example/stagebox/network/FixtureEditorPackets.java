/*
 * Carries the fixture editor exchange for line-array cabinets and stage floodlights. open checks
 * that the player may edit the position, then sends an Open packet with the block entity's editor
 * token and its current transform or aim. A Commit packet handled on the server carries the same
 * position, token and floodlight flag back. Its handler repeats the permission check and validates
 * the values for that fixture kind. It applies them only when the block entity's type matches the
 * flag and its token equals the packet's token. Values is the shared payload written after the
 * position, token and flag in both packets.
 */
package com.example.stagebox.network;

import com.example.stagebox.block.entity.LineArraySpeakerBlockEntity;
import com.example.stagebox.block.entity.StageFloodlightBlockEntity;
import com.example.stagebox.floodlight.StageFloodlightSettings;
import com.example.stagebox.linearray.LineArrayTransform;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public final class FixtureEditorPackets {
    /**
     * Seven fields serve both fixture kinds: cabinets use the three angles and the x/y/z offsets,
     * and floodlights use yaw, pitch and rgb.
     */
    public record Values(float yaw, float pitch, float roll, float x, float y, float z, int rgb) {
        public LineArrayTransform cabinet() {
            return new LineArrayTransform(this.yaw, this.pitch, this.roll, this.x, this.y, this.z);
        }

        /**
         * The finiteness check must come first because every comparison with NaN is false, so
         * Math.abs(NaN) > 180 alone would let a NaN yaw through.
         */
        public boolean valid(boolean floodlight) {
            if (!Float.isFinite(this.yaw) || !Float.isFinite(this.pitch) || !Float.isFinite(this.roll)
                    || !Float.isFinite(this.x) || !Float.isFinite(this.y) || !Float.isFinite(this.z)) {
                return false;
            }
            // Pitch limits differ by kind: a pitch of 85 is rejected for a floodlight (limit 80)
            // and accepted for a cabinet (limit 90); rgb must lie in 0..0xFFFFFF.
            if (Math.abs(this.yaw) > 180.0f || Math.abs(this.pitch) > (floodlight ? 80 : 90) || this.rgb < 0 || this.rgb > 0xFFFFFF) {
                return false;
            }
            // Floodlights must send roll and all offsets equal to zero (-0.0f also passes ==),
            // while cabinets allow roll within ±180 and each offset within ±1.
            return floodlight
                    ? this.roll == 0.0f && this.x == 0.0f && this.y == 0.0f && this.z == 0.0f
                    : Math.abs(this.roll) <= 180.0f && Math.abs(this.x) <= 1.0f && Math.abs(this.y) <= 1.0f
                            && Math.abs(this.z) <= 1.0f;
        }

        /**
         * Java evaluates constructor arguments left to right, so the six floats and then the int
         * are read in the same order that write emits them.
         */
        private static Values read(FriendlyByteBuf buf) {
            return new Values(buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                    buf.readFloat(), buf.readFloat(), buf.readInt());
        }

        private void write(FriendlyByteBuf buf) {
            buf.writeFloat(this.yaw);
            buf.writeFloat(this.pitch);
            buf.writeFloat(this.roll);
            buf.writeFloat(this.x);
            buf.writeFloat(this.y);
            buf.writeFloat(this.z);
            buf.writeInt(this.rgb);
        }
    }

    /**
     * The wire layout is position, token, floodlight flag, then the seven Values fields, and read
     * uses the same order as write.
     */
    public record Open(BlockPos pos, UUID token, boolean floodlight, Values values) {
        public static void encode(Open packet, FriendlyByteBuf buf) { packet.write(buf); }
        public static Open decode(FriendlyByteBuf buf) { return read(buf); }

        private void write(FriendlyByteBuf buf) {
            buf.m_130064_(this.pos);
            buf.m_130077_(this.token);
            buf.writeBoolean(this.floodlight);
            this.values.write(buf);
        }

        private static Open read(FriendlyByteBuf buf) {
            return new Open(buf.m_130135_(), buf.m_130259_(), buf.readBoolean(), Values.read(buf));
        }
    }

    /**
     * Same layout as Open, so a client can send back the values and token it was given with only
     * the edited numbers changed.
     */
    public record Commit(BlockPos pos, UUID token, boolean floodlight, Values values) {
        public static void encode(Commit packet, FriendlyByteBuf buf) { packet.write(buf); }
        public static Commit decode(FriendlyByteBuf buf) { return read(buf); }

        private void write(FriendlyByteBuf buf) {
            buf.m_130064_(this.pos);
            buf.m_130077_(this.token);
            buf.writeBoolean(this.floodlight);
            this.values.write(buf);
        }

        private static Commit read(FriendlyByteBuf buf) {
            return new Commit(buf.m_130135_(), buf.m_130259_(), buf.readBoolean(), Values.read(buf));
        }

        /**
         * Values that fail valid for the stated kind are dropped without a reply. A token that
         * does not match the block entity's current editor token is dropped in the same way.
         */
        public static void handle(Commit packet, ServerPlayer player) {
            if (!mayEdit(player, packet.pos) || !packet.values.valid(packet.floodlight)) return;
            BlockEntity entity = player.m_284548_().m_7702_(packet.pos);
            if (packet.floodlight && entity instanceof StageFloodlightBlockEntity lamp
                    && lamp.getEditorToken().equals(packet.token)) {
                // Only yaw and pitch reach the floodlight. The rgb value is range-checked by valid
                // but not applied here.
                lamp.setAim(packet.values.yaw, packet.values.pitch);
            } else if (!packet.floodlight && entity instanceof LineArraySpeakerBlockEntity cabinet
                    && cabinet.getEditorToken().equals(packet.token)) {
                cabinet.setTransform(packet.values.cabinet());
            }
        }
    }

    private FixtureEditorPackets() { }

    /**
     * Edits require that m_5833_ is false and that m_36326_ and m_46805_ hold for the player and
     * position. The value of m_20238_ for Vec3.m_82512_(pos) must be at most 64.0, and m_7966_
     * must allow the player at pos.
     */
    private static boolean mayEdit(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.m_284548_();
        return !player.m_5833_() && player.m_36326_() && level.m_46805_(pos)
                && player.m_20238_(Vec3.m_82512_(pos)) <= 64.0D
                && level.m_7966_(player, pos);
    }

    /**
     * The values sent for each kind already meet valid for that kind. Cabinets get rgb 0xFFFFFF,
     * and floodlights get zero roll and offsets. Other block entities, and players who fail
     * mayEdit, get no packet.
     */
    public static void open(ServerPlayer player, BlockPos pos) {
        if (!mayEdit(player, pos)) return;
        BlockEntity entity = player.m_284548_().m_7702_(pos);
        if (entity instanceof LineArraySpeakerBlockEntity cabinet) {
            LineArrayTransform t = cabinet.getTransform();
            StageBoxNetwork.sendToPlayer(player, new Open(pos, cabinet.getEditorToken(), false,
                    new Values(t.yaw(), t.pitch(), t.roll(), t.x(), t.y(), t.z(), 0xFFFFFF)));
        } else if (entity instanceof StageFloodlightBlockEntity lamp) {
            StageFloodlightSettings s = lamp.getSettings();
            StageBoxNetwork.sendToPlayer(player, new Open(pos, lamp.getEditorToken(), true,
                    new Values(s.yawDegrees(), s.pitchDegrees(), 0.0f, 0.0f, 0.0f, 0.0f, s.colorRgb())));
        }
    }
}
