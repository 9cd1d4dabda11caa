// Stand-in for an ExoPlayer class: holds the HLS media source factory.
package com.google.android.exoplayer2.g.d;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.g.h;
import com.valsano.perfectplayer.player.events.LoadListener;

public class j {
    public static class a {
        private final com.google.android.exoplayer2.j.g.a dataSources;

        public a(com.google.android.exoplayer2.j.g.a dataSources) {
            this.dataSources = dataSources;
        }

        /**
         * The handler and listener are ignored here, so no load events are reported and the source
         * is non-progressive; ExoPlayer's HLS source sends load events to the listener on the
         * handler.
         */
        public h a(Uri uri, Handler handler, LoadListener listener) {
            return new h(uri, dataSources, false);
        }
    }
}
