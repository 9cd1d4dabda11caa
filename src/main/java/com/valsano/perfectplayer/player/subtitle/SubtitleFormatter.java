package com.valsano.perfectplayer.player.subtitle;

import android.text.Html;

/**
 * Turns a subtitle cue (plain lines, possibly with simple HTML tags such as &lt;i&gt;) into styled
 * text for display.
 */
@SuppressWarnings("deprecation")
public class SubtitleFormatter {
    public CharSequence format(final String text) {
        final String html = text.trim().replace("\r\n", "\n").replace("\n", "<br>");
        return Html.fromHtml(html);
    }
}
