/*
 * Base for the driver's activities. Init copies the launching intent's action and extras and
 * passes the extras to DriverApplication, and mHandler turns a posted Result flag into an OK or
 * CANCELED result before finishing the activity.
 */
package com.e1c.sberbanktaponphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class BasePerformerActivity extends Activity {
    String mActionStr = "";
    Bundle mExtras = null;

    protected final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle rcvData = msg.getData();
            boolean bResult = false;
            if (rcvData != null && !rcvData.isEmpty())
                bResult = rcvData.getBoolean("Result");
            // The reply always carries the application's shared result intent, including whatever
            // earlier requests put into it.
            Intent resultIntent = ((DriverApplication) getApplication()).GetResultIntent();
            if (bResult)
                setResult(RESULT_OK, resultIntent);
            else
                setResult(RESULT_CANCELED, resultIntent);
            finish();
        }
    };

    void Init() {
        mActionStr = getIntent().getAction();
        mExtras = getIntent().getExtras();
        DriverApplication app = ((DriverApplication) getApplication());
        app.SetExtras(mExtras);
    }
}
