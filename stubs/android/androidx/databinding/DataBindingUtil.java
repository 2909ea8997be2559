// Stand-in for the androidx.databinding runtime, which is not served here: only what this app uses.
package androidx.databinding;

import android.view.View;

public final class DataBindingUtil {
    private DataBindingUtil() {
    }

    /** The binding the view carries, or null: no layout of this app uses data binding. */
    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T bind(View root) {
        // Unbound views give null here; the library throws.
        Object tag = root.getTag();
        return tag instanceof ViewDataBinding ? (T) tag : null;
    }
}
