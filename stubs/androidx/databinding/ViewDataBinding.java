/*
 * Stand-in for the Android data binding runtime (androidx.databinding, which no registry serves): the base of a binding: it holds the root view of the layout that it binds.
 * Only the members that the Solralio SDK's DataBinderMapperImpl calls.
 */
package androidx.databinding;

import android.view.View;

public abstract class ViewDataBinding {
    protected final DataBindingComponent mBindingComponent;
    private final View mRoot;

    /**
     * Ignores localFieldCount, unlike the real class.
     */
    protected ViewDataBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
        mBindingComponent = bindingComponent;
        mRoot = root;
    }

    public View getRoot() {
        return mRoot;
    }
}
