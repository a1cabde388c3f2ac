/*
 * Checks the map from localized message values to string resources. The BEGIN and END markers have
 * no entry, every other value has one whose string is not empty, and one value is checked against
 * its exact text.
 */
package com.solralio.utilities;

import static org.junit.Assert.*;

import android.content.Context;

import com.solralio.payment_sdk.LocalizedStringEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalizedStringMapTest {

    @Test
    public void everyMessageButTheMarkersHasAStringThatTheResourcesResolve() {
        Context context = RuntimeEnvironment.getApplication();
        for (LocalizedStringEnum e : LocalizedStringEnum.values()) {
            Integer id = LocalizedStringMap.localizedStringEnumMap.get(e);
            if (e == LocalizedStringEnum.LOCALIZED_STRING_ENUM_BEGIN || e == LocalizedStringEnum.LOCALIZED_STRING_ENUM_END) {
                assertNull(e.name(), id);
                continue;
            }
            assertNotNull(e.name(), id);
            // The ID is unboxed only after assertNotNull, so a missing entry fails with the
            // value's name instead of a NullPointerException.
            assertFalse(e.name(), context.getString(id).isEmpty());
        }
        assertEquals("Not found", context.getString(LocalizedStringMap.localizedStringEnumMap.get(LocalizedStringEnum.PSDK_NOT_FOUND)));
    }
}
