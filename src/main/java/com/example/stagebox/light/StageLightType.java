package com.example.stagebox.light;

/**
 * The two stage-light fixtures. StageLightControlPacket sends the type by ordinal, so the order of
 * the constants is part of the protocol.
 */
public enum StageLightType {
    LASER,
    DISCO_BALL
}
