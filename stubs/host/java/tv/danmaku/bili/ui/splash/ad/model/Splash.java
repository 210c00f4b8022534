// Host app stand-in: tv.danmaku.bili.ui.splash.ad.model.Splash, a cached commercial splash (HD build).
package tv.danmaku.bili.ui.splash.ad.model;

public final class Splash {
    public final long id;

    public Splash(long id) {
        this.id = id;
    }
}
