// Host app stand-in: tv.danmaku.bili.ui.splash.SplashShellActivity, the launch activity whose window background is the splash.
package tv.danmaku.bili.ui.splash;

import android.app.Activity;

public class SplashShellActivity extends Activity {
}
