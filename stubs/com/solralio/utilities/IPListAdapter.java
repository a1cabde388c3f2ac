/*
 * Stand-in for the Solralio payment SDK, which no registry serves: its list of IP addresses, a row
 * of the given layout for each.
 */
package com.solralio.utilities;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.solralio.payment_sdk.R;

import java.util.List;

public class IPListAdapter extends ArrayAdapter<String> {
    public IPListAdapter(Context context, int resource, List<String> addresses) {
        super(context, resource, R.id.ip_address, addresses);
    }
}
