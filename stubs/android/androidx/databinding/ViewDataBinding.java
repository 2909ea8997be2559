// Stand-in for the androidx.databinding runtime, which is not served here: only what this app uses.
package androidx.databinding;

/** A binding of a layout's root view, which DataBindingUtil.bind finds as the view's tag. */
public abstract class ViewDataBinding {
}
