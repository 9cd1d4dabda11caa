// Stand-in for an ExoPlayer class: the player interface and its event listener.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.g.p;
import com.google.android.exoplayer2.i.g;

public interface s {
    interface a {
        /** The timeline changed. */
        void a(y timeline, Object manifest);

        /** Loading started or stopped. */
        void a(boolean isLoading);

        /** playWhenReady or the state changed: 1 idle, 2 buffering, 3 ready, 4 ended. */
        void a(boolean playWhenReady, int playbackState);

        /** The repeat mode changed. */
        void b_(int repeatMode);

        void a(e_2 error);

        void a(r playbackParameters);

        /** The position jumped, as after a seek. */
        void a();

        /** The tracks or their selection changed. */
        void a(p trackGroups, g trackSelections);
    }
}
