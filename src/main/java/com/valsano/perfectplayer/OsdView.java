package com.valsano.perfectplayer;

/**
 * State of the on-screen display that the settings screen touches.
 */
public class OsdView {
    /**
     * When the PIN was last entered; 0 asks for it again.
     */
    public static long lastPinCheckTime = 0;
}
