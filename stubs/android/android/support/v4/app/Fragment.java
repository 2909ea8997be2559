/*
 * Stand-in for the support library's Fragment (com.android.support:support-v4 is not served here).
 * The app has none: ARouter's route compiler looks the type up by name while it builds the route
 * tables, and ARouter tests a route's target against it.
 */
package android.support.v4.app;

import android.os.Bundle;

public class Fragment {
    /**
     * Drops the bundle; the support library's Fragment keeps it for getArguments().
     */
    public void setArguments(Bundle args) {
    }
}
