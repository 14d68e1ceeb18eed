// Stand-in for android.support.multidex.MultiDexApplication (Android multidex library).
package android.support.multidex;

import android.app.Application;

/**
 * The library's version installs the secondary dex files before the app starts. Here every class
 * is on one class path, so there is nothing to install and it is a plain Application.
 */
public class MultiDexApplication extends Application {
}
