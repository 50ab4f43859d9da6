// Stand-in for the support library's AppCompatActivity (its android.arch.* dependencies are not served):
// a plain framework Activity, whose action bar comes from the manifest's framework theme.
package android.support.v7.app;

import android.app.Activity;

/**
 * A plain Activity. Unlike the support library's class, it is no FragmentActivity and has no
 * setSupportActionBar or getSupportActionBar.
 */
public class AppCompatActivity extends Activity {
}
