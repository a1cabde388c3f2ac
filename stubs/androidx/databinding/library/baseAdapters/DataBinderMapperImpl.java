/*
 * Stand-in for the Android data binding runtime (androidx.databinding, which no registry serves): the mapper of the data binding library's own adapters, which have no layouts.
 * Only the members that the Solralio SDK's DataBinderMapperImpl calls.
 */
package androidx.databinding.library.baseAdapters;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public class DataBinderMapperImpl extends DataBinderMapper {
    @Override public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) { return null; }
    @Override public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) { return null; }
    @Override public int getLayoutId(String tag) { return 0; }
    @Override public String convertBrIdToString(int id) { return id == 0 ? "_all" : null; }
}
