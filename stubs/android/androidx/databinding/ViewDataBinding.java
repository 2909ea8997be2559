// Stand-in for the androidx.databinding runtime, which is not served here: only what this app uses.
package androidx.databinding;

import android.view.View;

/** A binding of a layout's root view; it marks the root (its tag) so DataBindingUtil.bind finds it. */
public abstract class ViewDataBinding {
    private final View root;

    protected ViewDataBinding(View root) {
        this.root = root;
        root.setTag(this);
    }

    public View getRoot() {
        return root;
    }
}
