// Stand-in for android.support.v7.app.AppCompatActivity (Android appcompat-v7 library).
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

/**
 * Base activity for the app's screens. The app uses only what support-v4's FragmentActivity
 * already gives (getSupportFragmentManager and the support fragments), so nothing is added.
 */
public class AppCompatActivity extends FragmentActivity {
}
