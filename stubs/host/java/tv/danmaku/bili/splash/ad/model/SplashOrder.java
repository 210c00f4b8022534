// Host app stand-in: tv.danmaku.bili.splash.ad.model.SplashOrder, a cached commercial splash order (pink build).
package tv.danmaku.bili.splash.ad.model;

public final class SplashOrder {
    public final long id;

    public SplashOrder(long id) {
        this.id = id;
    }
}
