package com.e1c.sberbanktaponphone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class InvisibleActivityTest {

    static ShadowActivity start(String action) {
        Intent intent = new Intent("com.e1c.sberbanktaponphone." + action);
        InvisibleActivity activity = Robolectric.buildActivity(InvisibleActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity);
    }

    @Test
    public void getVersionAnswersTheManifestVersion() {
        ShadowActivity driver = start("GET_VERSION");
        assertEquals(Activity.RESULT_OK, driver.getResultCode());
        assertEquals("1.9.12.2", driver.getResultIntent().getStringExtra("Version"));
    }
}
