/*
 * Checks that VisibleActivity returns the text typed into its data field as the Data extra, with
 * RESULT_OK, once the keyboard's Done action fires.
 */
package com.e1c.sberbanktaponphone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VisibleActivityTest {

    @Test
    public void doneReturnsTheTypedText() {
        VisibleActivity activity = Robolectric.buildActivity(VisibleActivity.class).setup().get();
        EditText dataField = activity.findViewById(R.id.dataField);
        dataField.setText("4650 typed");
        // onEditorAction with IME_ACTION_DONE simulates pressing Done. Idling the looper then lets
        // the activity finish before its result is read.
        dataField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("4650 typed", shadowOf(activity).getResultIntent().getStringExtra("Data"));
    }
}
