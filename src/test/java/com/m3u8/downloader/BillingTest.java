/*
 * Checks that the activity reads the billing client's purchases when it opens and after the unlock
 * flow, showing or hiding the banner and adding or leaving out the "-t" limit in the download
 * arguments. The client's owned list and paid flag are static, so each test starts from none and
 * unpaid.
 */
package com.m3u8.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.a_2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.notify.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    @Before
    public void unpaid() {
        // Statics outlive each test; granting notifications lets a click start the download
        // without a permission request.
        a_2.owned.clear();
        a_2.paid = false;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
    }

    private static String[] download(MainActivity activity) {
        activity.findViewById(ViewIds.downloadButton).performClick();
        // The click leaves its task in the static pendingTask, whose arguments show whether the
        // limit applies.
        return MainActivity.pendingTask.arguments;
    }

    @Test
    public void purchaseQueryAtStart() {
        MainActivity activity = AppLauncher.share("clip", "https://example.com/a.m3u8");
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.bannerContainer).getVisibility());
        assertTrue(Arrays.asList(download(activity)).contains("-t"));

        // Purchased (state 1) and acknowledged; it counts only for an activity opened after this,
        // hence the second share.
        a_2.owned.add(new Purchase("token", 1, true));
        activity = AppLauncher.share("clip", "https://example.com/a.m3u8");
        assertEquals(View.GONE, activity.findViewById(ViewIds.bannerContainer).getVisibility());
        assertFalse(Arrays.asList(download(activity)).contains("-t"));
    }

    @Test
    public void unlockUnpaidChangesNothing() {
        MainActivity activity = AppLauncher.share("clip", "https://example.com/a.m3u8");
        activity.findViewById(ViewIds.unlockButton).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.bannerContainer).getVisibility());
        // The unpaid flow answers response 1, user cancelled, which shows no toast.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void unlockPaidLiftsLimit() {
        MainActivity activity = AppLauncher.share("clip", "https://example.com/a.m3u8");
        // Set after opening, so the startup query still finds nothing owned.
        a_2.paid = true;
        activity.findViewById(ViewIds.unlockButton).performClick();
        assertEquals("Full version has been unlocked, thank you!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(ViewIds.bannerContainer).getVisibility());
        assertFalse(Arrays.asList(download(activity)).contains("-t"));
        // The purchase the flow added has been consumed again, by its token, after the unlock.
        assertTrue(a_2.owned.isEmpty());
    }
}
