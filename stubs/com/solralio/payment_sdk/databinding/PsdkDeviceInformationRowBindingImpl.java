/*
 * Stand-in for the Solralio payment SDK's generated binding of the layout
 * psdk_device_information_row (the SDK is not served by any registry): it takes the layout's root
 * view and clears the tag that marked it, as generated bindings do.
 */
package com.solralio.payment_sdk.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public class PsdkDeviceInformationRowBindingImpl extends ViewDataBinding {
    public PsdkDeviceInformationRowBindingImpl(DataBindingComponent component, View root) {
        super(component, root, 0);
        root.setTag(null);
    }
}
