/*
 * Stand-in for the point-of-sale caller app, which is not rebuilt here. Run under Robolectric:
 *   mvn -B -q test -Dtest=CallerStandIn -Dcalls="PAYMENT Amount=150.5 DeviceID=7; GET_LAST_ERROR"
 * Each call of -Dcalls starts InvisibleActivity with action com.e1c.sberbanktaponphone.<ACTION> and
 * the given extras (Amount as a double, the rest as strings), in one process; a TOPH request is
 * answered by TophStandIn. "VISIBLE text=..." types the text into VisibleActivity and presses Done.
 */
package com.e1c.sberbanktaponphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class CallerStandIn {

    @Test
    public void run() {
        TophStandIn.install();
        for (String call : System.getProperty("calls", "GET_VERSION").split(";")) {
            call = call.trim();
            System.out.println("> " + call);
            Activity activity = call.startsWith("VISIBLE") ? visible(call) : invisible(call.split("\\s+"));
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity driver = shadowOf(activity);
            if (!activity.isFinishing()) {
                System.out.println("  no result: the driver did not finish");
            } else {
                System.out.println("  result: " + (driver.getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED")
                        + " " + extras(driver.getResultIntent() == null ? null : driver.getResultIntent().getExtras()));
            }
        }
    }

    private static Activity invisible(String[] words) {
        Intent intent = new Intent("com.e1c.sberbanktaponphone." + words[0]);
        for (int i = 1; i < words.length; i++) {
            String[] pair = words[i].split("=", 2);
            if (pair[0].equals("Amount")) {
                intent.putExtra(pair[0], Double.parseDouble(pair[1]));
            } else {
                intent.putExtra(pair[0], pair[1]);
            }
        }
        InvisibleActivity activity = Robolectric.buildActivity(InvisibleActivity.class, intent).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request != null) {
            System.out.println("  TOPH request: " + request.intent.getAction() + " " + extras(request.intent.getExtras()));
            ActivityResult answer = TophStandIn.answer(request.intent);
            shadowOf(activity).receiveResult(request.intent, answer.getResultCode(), answer.getResultData());
        }
        return activity;
    }

    private static Activity visible(String call) {
        VisibleActivity activity = Robolectric.buildActivity(VisibleActivity.class).setup().get();
        TextView dataField = activity.findViewById(R.id.dataField);
        dataField.setText(call.substring(call.indexOf("text=") + "text=".length()));
        dataField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        return activity;
    }

    private static String extras(Bundle bundle) {
        TreeMap<String, String> sorted = new TreeMap<>();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                sorted.put(key, String.valueOf(bundle.get(key)).replace("\n", "\\n"));
            }
        }
        return sorted.toString();
    }
}
