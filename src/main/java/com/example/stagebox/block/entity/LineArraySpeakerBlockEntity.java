/*
 * Stores a line array cabinet's transform and derives its collision shape from it, caching a local
 * shape and a world shape until the transform or the block's facing changes. The transform starts
 * as a value derived from the block's TILT property and is replaced by a saved CabinetTransform
 * when one loads. The entity adds itself to LineArrayCollisionIndex in one lifecycle override and
 * removes itself in another, and when its level is changed it is removed before the switch and
 * added back after it. setTransform saves the change and, on the server, sends a block update.
 */
package com.example.stagebox.block.entity;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.LineArraySpeakerBlock;
import com.example.stagebox.linearray.LineArrayCollision;
import com.example.stagebox.linearray.LineArrayCollisionIndex;
import com.example.stagebox.linearray.LineArrayTransform;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class LineArraySpeakerBlockEntity extends BlockEntity {
    /**
     * Random for each instance and never saved, so it is different after every load.
     */
    private final UUID editorToken = UUID.randomUUID();
    private LineArrayTransform transform;
    /**
     * The transform and facing the cached shapes were built for. Both start null, so the first
     * query always builds the shapes.
     */
    private LineArrayTransform collisionTransform;
    private Direction collisionFacing;
    private VoxelShape localCollision;
    private VoxelShape worldCollision;

    public LineArraySpeakerBlockEntity(BlockPos pos, BlockState state) {
        super(StageBox.LINE_ARRAY_SPEAKER_BLOCK_ENTITY.get(), pos, state);
        transform = legacyTransform(state);
    }

    private static LineArrayTransform legacyTransform(BlockState state) {
        // The second component is -5 per TILT step; for example, TILT 3 gives -15.
        return new LineArrayTransform(0f, -(state.m_61143_(LineArraySpeakerBlock.TILT) * 5f), 0f, 0f, 0f, 0f);
    }

    @Override
    public AABB getRenderBoundingBox() {
        // Expanded so cabinets moved by their transform are not culled.
        return new AABB(f_58858_).m_82400_(4.0);
    }

    public UUID getEditorToken() {
        return editorToken;
    }

    public LineArrayTransform getTransform() {
        return transform;
    }

    public VoxelShape getLocalCollision() {
        Direction facing = m_58900_().m_61143_(LineArraySpeakerBlock.f_54117_);
        // Rebuilds are decided by equals, not identity, so a new but equal transform reuses the
        // cached shapes.
        if (!transform.equals(collisionTransform) || facing != collisionFacing) {
            localCollision = LineArrayCollision.shape(facing, transform);
            // The world shape is the local shape moved by the block position's three coordinates.
            // Both are rebuilt together so they always match.
            worldCollision = localCollision.m_83216_(
                    f_58858_.m_123341_(), f_58858_.m_123342_(), f_58858_.m_123343_());
            collisionTransform = transform;
            collisionFacing = facing;
        }
        return localCollision;
    }

    public VoxelShape getWorldCollision() {
        // Called only to rebuild both cached shapes if they are stale.
        getLocalCollision();
        return worldCollision;
    }

    @Override
    public void m_142339_(Level nextLevel) {
        // Move the entry to the collision index of the new level.
        LineArrayCollisionIndex.remove(this);
        // Removal happens before the level changes, so the entry is taken out of the old level's
        // index.
        super.m_142339_(nextLevel);
        LineArrayCollisionIndex.add(this);
    }

    @Override
    public void m_6339_() {
        super.m_6339_();
        LineArrayCollisionIndex.add(this);
    }

    @Override
    public void m_7651_() {
        LineArrayCollisionIndex.remove(this);
        super.m_7651_();
    }

    public void setTransform(LineArrayTransform next) {
        // An equal transform returns early, which avoids marking a change and sending a redundant
        // update.
        if (transform.equals(next)) {
            return;
        }
        transform = next;
        m_6596_();
        // Only the server sends the block update; on a client the field changes only locally.
        if (f_58857_ != null && !f_58857_.f_46443_) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_("CabinetTransform", transform.save());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Type 10 is a compound. Without a saved transform, the TILT-derived value is used, as in
        // the constructor.
        transform = tag.m_128425_("CabinetTransform", 10)
                ? LineArrayTransform.load(tag.m_128469_("CabinetTransform"))
                : legacyTransform(m_58900_());
    }

    @Override
    public CompoundTag m_5995_() {
        return m_187482_();
    }

    /**
     * The update packet is built from this entity; the override below returns it.
     */
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public Packet m_58483_() {
        return getUpdatePacket();
    }
}
