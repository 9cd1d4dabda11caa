package com.valsano.perfectplayer.player.events;

/**
 * The listener that ExoPlayerWrapper hands to the media sources it builds, with the handler that
 * would call it.
 */
public interface LoadListener {
}
