package com.valsano.perfectplayer.player;

/**
 * Receives the players' events: the code and its value.
 */
public interface PlayerListener {
    void onEvent(int event, Object value);
}
