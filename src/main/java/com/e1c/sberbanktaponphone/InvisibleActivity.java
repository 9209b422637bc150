/*
 * Runs without a visible window and turns the launching intent's action into a DriverApplication
 * request. Payment, return, cancel and settlement actions come back into payment, cancelPayment or
 * cutOff, which call TophClient with a callback. The callbacks and onActivityResult pass outcomes
 * to the PaymentListener set by setPaymentListener. The listener's notify then reaches mHandler,
 * which sets the result and finishes this activity.
 */
package com.e1c.sberbanktaponphone;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.obmeto.toph.kassa_api.entity.SharedEntities;
import com.obmeto.toph.kassa_lib.TophCallback;
import com.obmeto.toph.kassa_lib.TophClient;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

public class InvisibleActivity extends BasePerformerActivity {

    TophClient tophClient;
    public static final String TAG = "1CTapOnPhoneMYTAG";

    PaymentType currentPaymentType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the window, so the activity only runs the request and returns a result.
        setVisible(false);

        // Created before Init and the dispatch, because the payment calls made during dispatch use
        // it.
        tophClient = new TophClient(this);//Инициализация TophClient

        // Получение входных параметров (ActionName + payloads)
        Init();

        // GET_VERSION
        if (mActionStr.equalsIgnoreCase("com.e1c.sberbanktaponphone.GET_VERSION")) {
            // Actions are matched ignoring case; an action that matches no branch sends nothing to
            // mHandler, so nothing here finishes the activity.
            DriverApplication app = (DriverApplication) getApplication();
            app.Request_GetVersion(mHandler);
        }
        // GET_PARAMETERS
        else if (mActionStr.equalsIgnoreCase("com.e1c.sberbanktaponphone.GET_PARAMETERS")) {
            DriverApplication app = (DriverApplication) getApplication();
            app.Request_GetParameters(this, mHandler);
        }
        // GET_LAST_ERROR
        else if (mActionStr.equalsIgnoreCase("com.e1c.sberbanktaponphone.GET_LAST_ERROR")) {
            DriverApplication app = (DriverApplication) getApplication();
            app.Request_GetLastError(mHandler);
        } else if (mActionStr.equalsIgnoreCase("com.e1c.sberbanktaponphone.OPEN")) {
            DriverApplication app = (DriverApplication) getApplication();
            app.Request_Open(mHandler);
        } else if (mActionStr.equalsIgnoreCase("com.e1c.sberbanktaponphone.CLOSE")) {
            DriverApplication app = (DriverApplication) getApplication();
            app.Request_Close(mHandler);
        } else if (mActionStr.equalsIgnoreCase("com.e1c.sberbanktaponphone.GET_AVAILABLE")) {
            DriverApplication app = (DriverApplication) getApplication();
            app.Request_GetAvailable(mHandler);
        }
        // PAYMENT
        else if (mActionStr.equalsIgnoreCase("com.e1c.sberbanktaponphone.PAYMENT")) {
            DriverApplication app = (DriverApplication) getApplication();
            app.newPayment(this, mHandler);
        }
        // RETURN_PAYMENT
        else if (mActionStr.equalsIgnoreCase("com.e1c.sberbanktaponphone.RETURN_PAYMENT")) {
            // Return and cancel both go to newCancelPayment, so they behave the same.
            DriverApplication app = (DriverApplication) getApplication();
            app.newCancelPayment(this, mHandler);
        }
        // CANCEL_PAYMENT
        else if (mActionStr.equalsIgnoreCase("com.e1c.sberbanktaponphone.CANCEL_PAYMENT")) {
            DriverApplication app = (DriverApplication) getApplication();
            app.newCancelPayment(this, mHandler);
        }
        // SETTLEMENT
        else if (mActionStr.equalsIgnoreCase("com.e1c.sberbanktaponphone.SETTLEMENT")) {
            DriverApplication app = (DriverApplication) getApplication();
            app.newCutOff(this, mHandler);
        }

    }

    /**
     * Set by DriverApplication through setPaymentListener before payment, cancelPayment or cutOff,
     * whose error paths call it directly.
     */
    PaymentListener paymentListener;

    /**
     * Implemented by DriverApplication: onResult gets a transaction for payments and a result code
     * for cancels, with the other argument null.
     */
    public interface PaymentListener {
        void onResult(PaymentType paymentType,SharedEntities.Transaction transaction, SharedEntities.ResultCode errorCode);
        void onError(PaymentType paymentType,SharedEntities.ResultCode errorCode);
    }
    public void setPaymentListener(PaymentListener paymentListener, PaymentType cPayType) {
        // Kept so onActivityResult can report a cancellation with the right operation type.
        this.currentPaymentType = cPayType;
        this.paymentListener = paymentListener;
    }

    public void payment(String mAmount, String externalId) {
        if(mAmount==null) return;

        Log.d(TAG, "externalId: " + externalId);

        try {
            // The amount is rounded to 15 significant digits toward negative infinity, so
            // 1234567890123.4567 becomes 1234567890123.45 while 150.5 is unchanged.
            BigDecimal amount = new BigDecimal(mAmount, new MathContext(15, RoundingMode.FLOOR));
            PaymentCallback paymentCallback = new PaymentCallback();
            Log.d(TAG, "InvisibleActivity tophClient.newPayment");

            tophClient.newPayment(amount, SharedEntities.ISO_RUB, externalId, paymentCallback);//оплата
        } catch (Exception e ) {
            // Any failure, such as an empty or malformed amount, is reported as BAD_REQUEST under
            // PAYMENT, so the caller still gets a reply.
            Log.d(TAG, "Exception");
            e.printStackTrace();
            paymentListener.onError(PaymentType.PAYMENT, SharedEntities.ResultCode.BAD_REQUEST);
        }
    }

    public void cancelPayment(String mAmount, String RRNCode) {
        try {
            CancelPaymentCallback paymentCallback = new CancelPaymentCallback();
            Log.d(TAG, "tophClient.cancelPayment");

            Log.d(TAG, "externalId: " + RRNCode);

            // Uses the same rounding as payment; an empty amount from DriverApplication throws
            // here and ends in BAD_REQUEST.
            BigDecimal amount = new BigDecimal(mAmount, new MathContext(15, RoundingMode.FLOOR));

            // RRNCode is passed to TophClient as the identifier of the transaction to cancel.
            tophClient.cancelPayment(amount, RRNCode, paymentCallback);//возврат
        } catch (Exception e ) {
            Log.d(TAG, "Exception");
            e.printStackTrace();
            paymentListener.onError(PaymentType.CANCEL_PAYMENT, SharedEntities.ResultCode.BAD_REQUEST);
        }
    }

    public void cutOff() {
        try {
            CancelPaymentCallback paymentCallback = new CancelPaymentCallback();
            // Shares CancelPaymentCallback, so a settlement's success or callback error is
            // reported as CANCEL_PAYMENT; only an exception thrown here uses CUT_OFF.
            tophClient.cutOff(paymentCallback);//сверка итогов
        } catch (Exception e ) {
            Log.d(TAG, "Exception");
            e.printStackTrace();
            paymentListener.onError(PaymentType.CUT_OFF, SharedEntities.ResultCode.BAD_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(TAG, "onActivityResult");
        Log.d(TAG, " requestCode: " + requestCode);
        Log.d(TAG, " resultCode: " + resultCode);
        Log.d(TAG, " data: " + data);

        boolean result = tophClient.processActivityResult(requestCode, resultCode, data);

        // A cancelled result for request code 200 or 300 that has no data and for which TophClient
        // returned false is reported as CANCELED, so the caller is not left without a reply.
        if (!result && data == null && (requestCode == 200 || requestCode == 300) && resultCode == RESULT_CANCELED) {
            paymentListener.onError(currentPaymentType, SharedEntities.ResultCode.CANCELED);
        }
    }

    /**
     * Relays a payment transaction or error to the listener, tagged as PAYMENT, and skips both
     * when no listener is set.
     */
    class PaymentCallback implements TophCallback<SharedEntities.Transaction> {

        @Override
        public void onResult(SharedEntities.Transaction transaction) {
            if(paymentListener != null) {
                paymentListener.onResult(PaymentType.PAYMENT,transaction, null);
            }
            Log.d(TAG, "onResult Callback: " + transaction.status.name());
        }

        @Override
        public void onError(SharedEntities.ResultCode resultCode) {
            Log.d(TAG, "onError Callback: " + resultCode);

            if(paymentListener != null) {
                Log.d(TAG, "paymentListener.onError(errorCode)");
                paymentListener.onError(PaymentType.PAYMENT,resultCode);
            }
        }
    }

    /**
     * Relays a bare result code for returns, cancels and settlements, always tagged as
     * CANCEL_PAYMENT.
     */
    class CancelPaymentCallback implements TophCallback<SharedEntities.ResultCode> {

        @Override
        public void onResult(SharedEntities.ResultCode resultCode) {
            Log.d(TAG, "CancelPaymentCallback onResult: " + resultCode.toString());
            paymentListener.onResult(PaymentType.CANCEL_PAYMENT,null, resultCode);
        }

        @Override
        public void onError(SharedEntities.ResultCode resultCode) {
            Log.d(TAG, "CancelPaymentCallback onError: " + resultCode.toString());
            paymentListener.onError(PaymentType.CANCEL_PAYMENT, resultCode);
        }
    }
}
