/*
 * Checks the generated data-binding mapper for the device information row. The inflated root's tag
 * leads back to the layout ID, and the binding built for that root wraps the same view. A root
 * tagged for another layout is refused, and binding ID 1 is named deviceInfo.
 */
package com.solralio.payment_sdk;

import static org.junit.Assert.*;

import android.view.LayoutInflater;
import android.view.View;

import com.solralio.payment_sdk.databinding.PsdkDeviceInformationRowBindingImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataBinderMapperImplTest {

    @Test
    public void deviceInformationRowGetsItsBindingAndAWrongTagIsRefused() {
        DataBinderMapperImpl mapper = new DataBinderMapperImpl();
        View row = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.psdk_device_information_row, null);
        assertEquals(R.layout.psdk_device_information_row, mapper.getLayoutId((String) row.getTag()));
        Object binding = mapper.getDataBinder(null, row, R.layout.psdk_device_information_row);
        assertTrue(binding instanceof PsdkDeviceInformationRowBindingImpl);
        assertSame(row, ((PsdkDeviceInformationRowBindingImpl) binding).getRoot());
        // The layout ID passed is still the right one, so only the root's tag decides the refusal.
        row.setTag("layout/other_0");
        assertThrows(IllegalArgumentException.class, () -> mapper.getDataBinder(null, row, R.layout.psdk_device_information_row));
        assertEquals("deviceInfo", mapper.convertBrIdToString(1));
    }
}
