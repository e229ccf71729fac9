// Stand-in for the Android support library's AppCompatActivity (not served from Maven Central):
// the framework's Activity does the work.
package android.support.v7.app;

import android.app.Activity;

/**
 * This stub accepts any theme, while the library's class needs a Theme.AppCompat one.
 */
public class AppCompatActivity extends Activity {
}
