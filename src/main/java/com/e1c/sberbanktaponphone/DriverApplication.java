/*
 * Holds the driver state shared by all requests and carries each request through to its reply.
 * Every request first stores the calling activity's Handler, then either answers at once or starts
 * a terminal operation through InvisibleActivity, which calls back onResult or onError. All paths
 * end in notify, which posts a Result flag that the activity's handler turns into its activity
 * result. Outputs go into one long-lived mResultIntent and errors into mErrorStr, so both outlast
 * a single request.
 */
package com.e1c.sberbanktaponphone;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obmeto.toph.kassa_api.entity.SharedEntities;

import java.util.Random;
import java.util.UUID;

public class DriverApplication extends Application implements InvisibleActivity.PaymentListener {
    static final String TAG = "LOG_JAVA_TAP_ON_PHONE";

    static final String CARD_NUMBER = "0000 0000 0000 0000";
    static final String strEngTest = "\nThe quick brown fox jumps over the lazy dog.";


    private Handler mHandler;
    Bundle mExtras = null;
    /**
     * This intent is reused across requests: putExtra adds to it and replaceExtras swaps
     * everything in it, so after GET_VERSION and then GET_LAST_ERROR the reply holds both Version
     * and ErrorText.
     */
    Intent mResultIntent = new Intent();

    String mErrorStr = "";

    String mStrDeviceId = "";

    String externalId = "";
    String amount = "";
    String ReceiptNumber = "";
    String RRNCode = "";

    /**
     * notify posts through mHandler, so each request must store the handler before anything can
     * call notify.
     */
    void Request_Open(Handler handler) {
        mHandler = handler;
        notify(true);
    }

    void Request_Close(Handler handler) {
        mHandler = handler;
        notify(true);
    }

    void Request_GetAvailable(Handler handler) {
        mHandler = handler;
        notify(true);
    }

    public void Request_Scan(Handler handler, String strBarcode) {
        mHandler = handler;
        Intent resIntent = new Intent();
        resIntent.putExtra("BarCode", strBarcode);
        notify(true);
    }

    public void Request_GetParameters(Activity activity, Handler handler) {
        mHandler = handler;
        Intent resIntent = new Intent();
        // Replacing the extras with those of a fresh intent empties mResultIntent, so this reply
        // carries no parameters.
        mResultIntent.replaceExtras(resIntent);
        notify(true);
    }

    public void newPayment(Activity activity, final Handler handler) {
        mHandler = handler;
        // Needs SetExtras to have run, which BasePerformerActivity.Init does; when extras are
        // missing, CheckExtras has already reported failure.
        if (!CheckExtras())
            return;
        externalId = UUID.randomUUID().toString();

        amount = "";
        // The double becomes text such as 150.5 or 1.0E7, which InvisibleActivity parses with
        // BigDecimal; with no Amount key the empty text fails to parse and ends as BAD_REQUEST.
        if (mExtras.containsKey("Amount"))
            amount = String.valueOf(mExtras.getDouble("Amount", 0));

        ReceiptNumber = "";

        InvisibleActivity invisibleActivity = (InvisibleActivity) activity;
        invisibleActivity.setPaymentListener(this,PaymentType.PAYMENT);
        invisibleActivity.payment(amount,externalId);
    }

    public void newCancelPayment(Activity activity, final Handler handler) {
        mHandler = handler;
        if (!CheckExtras())
            return;

        amount = "";
        if (mExtras.containsKey("Amount"))
            amount = String.valueOf(mExtras.getDouble("Amount", 0));

        ReceiptNumber = "";
        if (mExtras.containsKey("ReceiptNumber"))
            ReceiptNumber = String.valueOf(mExtras.getString("ReceiptNumber"));

        RRNCode = "";
        // Expected to hold the value that a payment reply returned as RRNCode, which onResult
        // fills from transaction.uuid.
        if (mExtras.containsKey("RRNCode"))
            RRNCode = String.valueOf(mExtras.getString("RRNCode"));

        InvisibleActivity invisibleActivity = (InvisibleActivity) activity;
        invisibleActivity.setPaymentListener(this,PaymentType.CANCEL_PAYMENT);
        invisibleActivity.cancelPayment(amount,RRNCode);
    }

    /**
     * Runs without CheckExtras, so it proceeds even when the caller sent no extras.
     */
    public void newCutOff(Activity activity, final Handler handler) {
        mHandler = handler;
        ReceiptNumber = "";
        InvisibleActivity invisibleActivity = (InvisibleActivity) activity;
        // cutOff reports through CancelPaymentCallback, which tags results as CANCEL_PAYMENT, so a
        // settlement result arrives in onResult's CANCEL_PAYMENT branch.
        invisibleActivity.setPaymentListener(this,PaymentType.CUT_OFF);
        invisibleActivity.cutOff();
    }

    /**
     * PAYMENT results carry a transaction with a null code, and CANCEL_PAYMENT results carry a
     * code with a null transaction, so each branch reads only its own argument.
     */
    @Override
    public void onResult(PaymentType paymentType, SharedEntities.Transaction transaction, SharedEntities.ResultCode errorCode) {
        if(paymentType == PaymentType.PAYMENT) {
            String statusStr = transaction.status.name();
            Log.d(TAG, " result.status.toString(): " + statusStr);
            Log.d(TAG, " result.externalId: " + transaction.externalId);
            Log.d(TAG, " result.authCode: " + transaction.authCode);
            Log.d(TAG, " result.responseCode: " + transaction.responseCode);

            // Fall back to the locally generated externalId when the transaction has none
            String externalTransactionId = (transaction.externalId == null) ? externalId:transaction.externalId;

            String strSlip = "type: " + transaction.type.toString() + "\n" +
                    "status: " + statusStr + "\n" +
                    "uuid: " + transaction.uuid + "\n" +
                    "ExternalId: " + externalTransactionId + "\n" +
                    "referenceNumber: " + transaction.referenceNumber;


            Intent resIntent = new Intent();
            resIntent.putExtra("Slip", strSlip);
            resIntent.putExtra("CardNumber", CARD_NUMBER);
            resIntent.putExtra("RRNCode", transaction.uuid);
            resIntent.putExtra("AuthorizationCode", transaction.authCode);
            resIntent.putExtra("ReceiptNumber", ReceiptNumber);

             // A declined payment reports failure and leaves mResultIntent untouched, so the reply
             // holds whatever the previous request left there.
             if (statusStr.equalsIgnoreCase("DECLINED")){
                 SetError("DECLINED (Unknown code)");
                 notify(false);
             } else {
                 mResultIntent.replaceExtras(resIntent);
                 notify(true);
             }
        } else if (paymentType == PaymentType.CANCEL_PAYMENT) {
            Intent resIntent = new Intent();
            // The slip text is the result code's name followed by its numeric value in
            // parentheses.
            resIntent.putExtra("Slip", errorCode.toString() + " (" + errorCode.getValue() + ")");
            resIntent.putExtra("CardNumber", CARD_NUMBER);
            resIntent.putExtra("ReceiptNumber", ReceiptNumber);

            mResultIntent.replaceExtras(resIntent);
            notify(true);
        }

    }

    @Override
    public void onError(PaymentType paymentType, SharedEntities.ResultCode errorCode) {
        Log.d("MYTAG", "onError: " + errorCode);
        SetError(errorCode.toString() + " (" + errorCode.getValue() + ")");
        notify(false);
    }

    public void Request_GetVersion(Handler handler) {
        mHandler = handler;

        String versionName = "1.9.12.2";
        PackageInfo pInfo;
        try {
            // The hard-coded name is kept only if the package lookup throws.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (Exception e) {
        }

        mResultIntent.putExtra("Version", versionName);
        notify(true);
    }

    public void Request_GetLastError(Handler handler) {
        mHandler = handler;

        // Reads the in-memory text, which starts empty in a new process even though SetError also
        // writes the error to preferences.
        mResultIntent.putExtra("ErrorText", mErrorStr);
        notify(true);
    }

    public void SetExtras(Bundle extras) {
        mExtras = extras;
    }

    private boolean CheckExtras() {
        if (mExtras == null || mExtras.isEmpty()) {
            SetError("Отсутствуют входные параметры");
            notify(false);
            return false;
        }
        // A missing DeviceID leaves the value from an earlier request in place.
        if (mExtras.containsKey("DeviceID"))
            mStrDeviceId = mExtras.getString("DeviceID");
        return true;
    }


    Intent GetResultIntent() {
        return mResultIntent;
    }


    /**
     * The message is delivered on the handler's looper, where the activity sets its result and
     * finishes.
     */
    private void notify(boolean bResult) {
        Message msg = mHandler.obtainMessage(1);
        Bundle msgBundle = new Bundle();
        msgBundle.putBoolean("Result", bResult);
        msg.setData(msgBundle);
        mHandler.sendMessage(msg);
    }

    public void SetErrorByExc(Exception e) {
        SetError("Exception " + e.getMessage());
    }

    public void SetError(String error) {
        mErrorStr = error;
        SharedPreferences shrPrfs = this.getApplicationContext()
                .getSharedPreferences("state", MODE_PRIVATE);
        SharedPreferences.Editor editor = shrPrfs.edit();
        // clear removes every key in the state preferences, so only lasterror remains; commit
        // writes synchronously.
        editor.clear();
        editor.putString("lasterror", error);
        editor.commit();
    }

    public static long randNumber() {
        return Math.abs(new Random().nextLong());
    }
}
