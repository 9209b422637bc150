/*
 * Shows a text field and returns its content as the activity result once an editor action fires,
 * without going through DriverApplication.
 */
package com.e1c.sberbanktaponphone;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.TextView;

public class VisibleActivity extends BasePerformerActivity {
    /**
     * Declares its own mHandler, which hides the base one, and builds a fresh result intent
     * holding Data instead of using the application's shared result intent.
     */
    protected final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle rcvData = msg.getData();
            boolean bResult = false;
            if (rcvData != null && !rcvData.isEmpty())
                bResult = rcvData.getBoolean("Result");

            Intent resultIntent = new Intent();
            resultIntent.putExtra("Data", rcvData.getString("Data"));
            if (bResult)
                setResult(RESULT_OK, resultIntent);
            else
                setResult(RESULT_CANCELED, resultIntent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Init is never called here, so DriverApplication gets no extras from this activity.
        setContentView(R.layout.activity_visible);

        TextView dataField = findViewById(R.id.dataField);

        // Set a listener on the view.
        dataField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Any editor action, whatever its actionId, posts success with the current text,
                // and returning true consumes the event.
                Message msg = mHandler.obtainMessage(1);
                Bundle msgBundle = new Bundle();
                msgBundle.putBoolean("Result", true);
                msgBundle.putString("Data", dataField.getText().toString());
                msg.setData(msgBundle);

                mHandler.sendMessage(msg);
                return true;
            }
        });
    }
}
