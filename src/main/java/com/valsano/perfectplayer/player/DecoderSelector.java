package com.valsano.perfectplayer.player;

import com.maxneti.tv.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.channel.Channel;

import java.util.ArrayList;

/**
 * The "auto" decoder: tries the decoders in the order of the decoder list, auto aside, and moves
 * on to the next one when the current one fails on the same source.
 */
public class DecoderSelector {
    private static Channel channel = null;
    private static String url = null;
    private static String channelKey = null;
    private static int sourceType = -1;
    private static int seekPosition = -1;
    private static int position = 0;

    private static ArrayList<String> decoders() {
        final String auto = MainActivity.appContext.getString(R.string.array_decoder_value_auto);
        final ArrayList<String> list = new ArrayList<String>();
        for (final String d : MainActivity.appContext.getResources().getStringArray(R.array.array_decoder_values)) {
            if (!auto.equals(d)) {
                list.add(d);
            }
        }
        return list;
    }

    private static String current() {
        final ArrayList<String> list = decoders();
        return position >= 0 && position < list.size() ? list.get(position) : null;
    }

    /**
     * The decoder to try for the channel: the current one when the same channel is selected
     * again, otherwise the first.
     */
    public static synchronized String select(final Channel ch) {
        if (channel == null || !channel.matches(ch)) {
            reset();
            channel = ch;
        }
        return current();
    }

    public static synchronized String select(final String url, final String key, final int type, final int seekPosition) {
        if (DecoderSelector.url == null || !DecoderSelector.url.equals(url) || (key == null ? channelKey != null : !key.equals(channelKey))) {
            reset();
            DecoderSelector.url = url;
            channelKey = key;
            sourceType = type;
            DecoderSelector.seekPosition = seekPosition;
        }
        return current();
    }

    /**
     * A source is remembered and a later decoder is left.
     */
    public static synchronized boolean canSwitch() {
        return (channel != null || url != null) && position + 1 < decoders().size();
    }

    public static synchronized void nextDecoder() {
        position++;
    }

    /**
     * Whether the position names a decoder; with wrap, a position past the end starts over.
     */
    public static synchronized boolean tryNext(final boolean wrap) {
        if (wrap && position >= decoders().size()) {
            position = 0;
        }
        return current() != null;
    }

    /**
     * Plays the remembered source again; play/playUrl then select the current decoder.
     */
    public static synchronized void apply(final PlaybackController controller) {
        if (channel != null) {
            controller.play(channel);
        } else if (url != null) {
            controller.playUrl(url, channelKey, sourceType, seekPosition);
        }
    }

    public static synchronized void reset() {
        channel = null;
        url = null;
        channelKey = null;
        sourceType = -1;
        seekPosition = -1;
        position = 0;
    }
}
