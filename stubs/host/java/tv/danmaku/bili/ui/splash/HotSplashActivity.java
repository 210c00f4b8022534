// Host app stand-in: tv.danmaku.bili.ui.splash.HotSplashActivity, the splash shown when the app returns from the background.
package tv.danmaku.bili.ui.splash;

import android.app.Activity;

public class HotSplashActivity extends Activity {
}
