// Stand-in for the ijkplayer class IjkTrackInfo.
package tv.danmaku.ijk.media.player.misc;

public class IjkTrackInfo implements ITrackInfo {
    private final int trackType;
    private final String language;
    private final String info;

    public IjkTrackInfo(int trackType, String language, String info) {
        this.trackType = trackType;
        this.language = language;
        this.info = info;
    }

    @Override
    public int getTrackType() {
        return trackType;
    }

    @Override
    public String getLanguage() {
        return language;
    }

    @Override
    public String getInfoInline() {
        // Joins the given text and language, while ijkplayer builds this from the stream's format.
        return info + ", " + language;
    }
}
