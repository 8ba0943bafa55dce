package com.example.stagebox.block;

import java.util.Locale;

/**
 * The colours of the DJ controller. Each variant is its own block and item, registered under
 * getRegistryId; the order is the creative listing's and the block entity's block order.
 */
public enum DjControllerVariant {
    ORIGINAL,
    BLUE,
    CYAN,
    GREEN,
    ORANGE,
    PINK,
    PURPLE,
    RED,
    WHITE,
    YELLOW;

    /**
     * "dj_controller" for the original, "dj_controller_" plus the lowercase colour for the others.
     */
    public String getRegistryId() {
        return this == ORIGINAL ? "dj_controller" : "dj_controller_" + this.name().toLowerCase(Locale.ROOT);
    }
}
