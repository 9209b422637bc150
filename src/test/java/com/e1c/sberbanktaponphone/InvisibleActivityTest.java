/*
 * Drives InvisibleActivity under Robolectric the way a caller app would: each test starts it with
 * an action prefixed by com.e1c.sberbanktaponphone. and optional extras, then reads the result
 * code and result intent from its shadow. For operations that reach TOPH, the test takes the
 * request the activity started for a result, checks its action and extras, and feeds back a
 * hand-built answer through receiveResult. Failures are checked through a second activity started
 * with GET_LAST_ERROR, so these tests rely on the last error outliving the activity that set it.
 * Each step idles the main looper so that posted work has finished before results are read.
 */
package com.e1c.sberbanktaponphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.obmeto.toph.kassa_api.entity.SharedEntities;
import com.obmeto.toph.kassa_lib.TophClientApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class InvisibleActivityTest {

    /**
     * Builds the intent and runs the activity through create, start and resume with setup(). It
     * then idles the main looper so that work the activity posted has run. The returned shadow
     * holds the result code and intent, or the pending TOPH request if the activity is still
     * waiting.
     */
    static ShadowActivity start(String action, Bundle extras) {
        Intent intent = new Intent("com.e1c.sberbanktaponphone." + action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        InvisibleActivity activity = Robolectric.buildActivity(InvisibleActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity);
    }

    static ShadowActivity start(String action) {
        return start(action, null);
    }

    /** Answers the driver's TOPH request as TOPH would and returns that request. */
    static Intent answer(ShadowActivity driver, int resultCode, Intent data) {
        // getNextStartedActivityForResult removes the oldest pending request, so each call answers
        // the next one. If the activity started nothing, it gives null and this line throws.
        Intent request = driver.getNextStartedActivityForResult().intent;
        driver.receiveResult(request, resultCode, data);
        // Idling again lets anything the result handler posted run before the test reads the
        // outcome.
        shadowOf(Looper.getMainLooper()).idle();
        return request;
    }

    /**
     * Version 33 is one TophClient accepts, whereas TophClientTest shows that 29 yields
     * INCOMPATIBLE_VERSION, so answers built here pass the version check.
     */
    static Intent toph(String action) {
        return new Intent(action).putExtra(TophClientApi.TOPH_VER_KEY, 33);
    }

    /**
     * Amount is sent as a double in major units. The driver turns 150.5 into 15050 minor units in
     * the TOPH request, as approvedPaymentAnswersTheTransaction checks.
     */
    static Bundle payment() {
        Bundle extras = new Bundle();
        extras.putDouble("Amount", 150.5);
        extras.putString("DeviceID", "7");
        return extras;
    }

    /**
     * Copies the amount and external id of the actual request into the transaction so the answer
     * matches what was asked. The fixed uuid and auth code are what the approved test expects
     * back, and the eight-digit terminal id is the length SharedEntitiesTest shows survives
     * parcelling.
     */
    static Intent paymentAnswer(Intent request, SharedEntities.TransactionStatus status) {
        SharedEntities.Transaction transaction = new SharedEntities.Transaction();
        transaction.type = SharedEntities.TransactionType.PAYMENT;
        transaction.status = status;
        transaction.amount = request.getLongExtra(TophClientApi.AMOUNT_KEY, 0);
        transaction.externalId = request.getStringExtra(TophClientApi.EXT_ID_KEY);
        transaction.uuid = "trx-uuid";
        transaction.authCode = "123456";
        transaction.terminalId = "12345678";
        return toph(TophClientApi.PAYMENT_ACTION).putExtra(TophClientApi.TRANSACTION_KEY, transaction);
    }

    /**
     * Starts a fresh activity with GET_LAST_ERROR and reads ErrorText, so it reports whatever
     * error the previous driver left, in the form NAME (code).
     */
    static String lastError() {
        return start("GET_LAST_ERROR").getResultIntent().getStringExtra("ErrorText");
    }

    @Test
    public void getVersionAnswersTheManifestVersion() {
        ShadowActivity driver = start("GET_VERSION");
        assertEquals(Activity.RESULT_OK, driver.getResultCode());
        assertEquals("1.9.12.2", driver.getResultIntent().getStringExtra("Version"));
    }

    @Test
    public void getParametersAnswersOk() {
        assertEquals(Activity.RESULT_OK, start("GET_PARAMETERS").getResultCode());
    }

    @Test
    public void openCloseAndAvailabilityAnswerOk() {
        // The action is passed as the assertion message so that a failure names which of the three
        // actions broke.
        for (String action : new String[] {"OPEN", "CLOSE", "GET_AVAILABLE"}) {
            assertEquals(action, Activity.RESULT_OK, start(action).getResultCode());
        }
    }

    @Test
    public void lastErrorTellsOfAPaymentWithoutInput() {
        // With no extras the driver cancels at once without starting TOPH. The error is then read
        // from a separate GET_LAST_ERROR activity, which itself answers RESULT_OK.
        assertEquals(Activity.RESULT_CANCELED, start("PAYMENT").getResultCode());
        ShadowActivity driver = start("GET_LAST_ERROR");
        assertEquals(Activity.RESULT_OK, driver.getResultCode());
        assertEquals("Отсутствуют входные параметры", driver.getResultIntent().getStringExtra("ErrorText"));
    }

    @Test
    public void approvedPaymentAnswersTheTransaction() {
        ShadowActivity driver = start("PAYMENT", payment());
        Intent request = driver.getNextStartedActivityForResult().intent;
        assertEquals(TophClientApi.PAYMENT_ACTION, request.getAction());
        // 150.5 × 100 = 15050: the TOPH amount is a long in minor units.
        assertEquals(15050L, request.getLongExtra(TophClientApi.AMOUNT_KEY, 0));
        assertTrue(request.hasExtra(TophClientApi.CTRL_KEY));

        // POS_PROCESS_OK is only the result code: the transaction status inside the data decides
        // approval, as the declined case in the next test shows.
        driver.receiveResult(request, SharedEntities.ResultCode.POS_PROCESS_OK.getValue(),
                paymentAnswer(request, SharedEntities.TransactionStatus.APPROVED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_OK, driver.getResultCode());
        Intent result = driver.getResultIntent();
        // The transaction uuid is returned as RRNCode and its authCode as AuthorizationCode. The
        // slip is expected to carry the transaction status as text.
        assertEquals("trx-uuid", result.getStringExtra("RRNCode"));
        assertEquals("123456", result.getStringExtra("AuthorizationCode"));
        assertTrue(result.getStringExtra("Slip").contains("status: APPROVED"));
        assertEquals("0000 0000 0000 0000", result.getStringExtra("CardNumber"));
        assertTrue(result.hasExtra("ReceiptNumber"));
    }

    @Test
    public void paymentFailuresAnswerCanceledWithTheirError() {
        // Even with POS_PROCESS_OK, a DECLINED status makes the driver cancel, and the error text
        // carries "Unknown code" in place of a number.
        ShadowActivity declined = start("PAYMENT", payment());
        Intent request = declined.getNextStartedActivityForResult().intent;
        declined.receiveResult(request, SharedEntities.ResultCode.POS_PROCESS_OK.getValue(),
                paymentAnswer(request, SharedEntities.TransactionStatus.DECLINED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_CANCELED, declined.getResultCode());
        assertEquals("DECLINED (Unknown code)", lastError());

        ShadowActivity canceled = start("PAYMENT", payment());
        // POS_PROCESS_FAILED with no data intent is reported as CANCELED (410).
        answer(canceled, SharedEntities.ResultCode.POS_PROCESS_FAILED.getValue(), null);
        assertEquals(Activity.RESULT_CANCELED, canceled.getResultCode());
        assertEquals("CANCELED (410)", lastError());

        // checkActivities(true) makes Robolectric throw ActivityNotFoundException when no activity
        // handles the TOPH intent, which the driver reports as APPLICATION_NOT_FOUND (9000). The
        // setting stays on for the rest of this test.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals(Activity.RESULT_CANCELED, start("PAYMENT", payment()).getResultCode());
        assertEquals("APPLICATION_NOT_FOUND (9000)", lastError());

        // A payment without Amount is refused with BAD_REQUEST even though TOPH is now missing, so
        // the input check runs before any attempt to start TOPH.
        Bundle noAmount = new Bundle();
        noAmount.putString("DeviceID", "7");
        assertEquals(Activity.RESULT_CANCELED, start("PAYMENT", noAmount).getResultCode());
        assertEquals("BAD_REQUEST (400)", lastError());
    }

    @Test
    public void refundVoidsTheReference() {
        Bundle extras = new Bundle();
        // 20.0 becomes 2000 minor units in the void request, and RRNCode is sent as REF_KEY, the
        // reference of the transaction to void.
        extras.putDouble("Amount", 20.0);
        extras.putString("RRNCode", "trx-uuid");
        extras.putString("ReceiptNumber", "17");
        ShadowActivity driver = start("RETURN_PAYMENT", extras);
        // A void is answered with SUCCESS rather than POS_PROCESS_OK, and its slip is just the
        // result name and code.
        Intent request = answer(driver, SharedEntities.ResultCode.SUCCESS.getValue(), toph(TophClientApi.VOID_ACTION));

        assertEquals(TophClientApi.VOID_ACTION, request.getAction());
        assertEquals(2000L, request.getLongExtra(TophClientApi.AMOUNT_KEY, 0));
        assertEquals("trx-uuid", request.getStringExtra(TophClientApi.REF_KEY));
        assertEquals(Activity.RESULT_OK, driver.getResultCode());
        assertEquals("SUCCESS (200)", driver.getResultIntent().getStringExtra("Slip"));
        // ReceiptNumber is passed through from the caller's extras unchanged.
        assertEquals("17", driver.getResultIntent().getStringExtra("ReceiptNumber"));

        // CANCEL_PAYMENT is answered with the same VOID action, and CONFLICT (409) makes the
        // driver cancel.
        ShadowActivity refused = start("CANCEL_PAYMENT", extras);
        answer(refused, SharedEntities.ResultCode.CONFLICT.getValue(), toph(TophClientApi.VOID_ACTION));
        assertEquals(Activity.RESULT_CANCELED, refused.getResultCode());
        assertEquals("CONFLICT (409)", lastError());

        // Without Amount the driver answers at once and starts no TOPH request, so the result is
        // read without calling answer.
        extras.remove("Amount");
        ShadowActivity noAmount = start("RETURN_PAYMENT", extras);
        assertNotNull("the driver answers", noAmount.getResultIntent());
        assertEquals(Activity.RESULT_CANCELED, noAmount.getResultCode());
        assertEquals("BAD_REQUEST (400)", lastError());
    }

    @Test
    public void settlementCutsOff() {
        ShadowActivity driver = start("SETTLEMENT");
        Intent request = answer(driver, SharedEntities.ResultCode.SUCCESS.getValue(), toph(TophClientApi.CUTOFF_ACTION));
        // Settlement sends the cutoff action with CUT_KEY set, and its outcome is reported like a
        // void's.
        assertTrue(request.hasExtra(TophClientApi.CUT_KEY));
        assertEquals(Activity.RESULT_OK, driver.getResultCode());
        assertEquals("SUCCESS (200)", driver.getResultIntent().getStringExtra("Slip"));

        ShadowActivity refused = start("SETTLEMENT");
        answer(refused, SharedEntities.ResultCode.FORBIDDEN.getValue(), toph(TophClientApi.CUTOFF_ACTION));
        assertEquals(Activity.RESULT_CANCELED, refused.getResultCode());
        assertEquals("FORBIDDEN (403)", lastError());

        // With TOPH absent, the driver must still finish with a result rather than leave the
        // caller waiting.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ShadowActivity absent = start("SETTLEMENT");
        assertNotNull("the driver answers", absent.getResultIntent());
        assertEquals(Activity.RESULT_CANCELED, absent.getResultCode());
        assertEquals("APPLICATION_NOT_FOUND (9000)", lastError());
    }
}
