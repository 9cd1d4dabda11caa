// Stand-in for an ExoPlayer class: the track selector that maps track groups to renderers.
package com.google.android.exoplayer2.i;

import com.google.android.exoplayer2.g.o;
import com.google.android.exoplayer2.g.p;

public abstract class e {
    private a info = null;

    /** The tracks mapped to the renderers, null before a source is prepared. */
    public a a() {
        return info;
    }

    // Nothing is decoded, so disabling a renderer or overriding its selection changes no output.
    public void b(int renderer, boolean disabled) {
    }

    public void a(int renderer) {
    }

    public void a(int renderer, p groups, b override) {
    }

    /** Maps the groups of each renderer and selects the first group of each. */
    public g select(p[] groups) {
        info = new a(groups);
        f[] selections = new f[groups.length];
        for (int i = 0; i < groups.length; i++) {
            final o group = groups[i].a(0);
            selections[i] = new f() {
                @Override
                public o f() {
                    return group;
                }
            };
        }
        return new g(selections);
    }

    public static class a {
        /** The number of renderers. */
        public final int a;
        private final p[] groups;

        a(p[] groups) {
            this.groups = groups;
            a = groups.length;
        }

        public p a(int renderer) {
            return groups[renderer];
        }

        /** The support of a format: 4, handled. */
        public int a(int renderer, int group, int track) {
            return 4;
        }
    }

    public static class b {
        public b(f.a selectionFactory, int group, int... tracks) {
        }
    }
}
