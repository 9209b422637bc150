/*
 * Exercises TophClient against a bare Robolectric activity. Public calls must start a TOPH request
 * for a result with the right action and extras, and processActivityResult must route TOPH's
 * answer to the waiting callback. Every callback made by record() appends its result or error to
 * one shared answers list, so a single equality checks both what was delivered and in which order.
 * Answers are built by hand with or without TOPH_VER_KEY to exercise the version check.
 */
package com.obmeto.toph.kassa_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.obmeto.toph.kassa_api.entity.SharedEntities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TophClientTest {

    /**
     * The client starts its requests from this activity, so the activity's shadow holds them.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final TophClient client = new TophClient(activity);
    /**
     * Results and error codes go into this one list in arrival order.
     */
    private final List<Object> answers = new ArrayList<>();

    private <T> TophCallback<T> record() {
        return new TophCallback<T>() {
            @Override
            public void onResult(T result) {
                answers.add(result);
            }

            @Override
            public void onError(SharedEntities.ResultCode error) {
                answers.add(error);
            }
        };
    }

    /**
     * Takes the oldest request the activity started for a result and removes it from the shadow's
     * queue.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void publicCallsStartTheirRequests() {
        // 12.34 in major units becomes 1234 minor units, and when no external id is given, none is
        // sent.
        client.newPayment(new BigDecimal("12.34"), SharedEntities.ISO_RUB, record());
        Intent payment = started();
        assertEquals(TophClientApi.PAYMENT_ACTION, payment.getAction());
        assertEquals(1234L, payment.getLongExtra(TophClientApi.AMOUNT_KEY, 0));
        assertFalse(payment.hasExtra(TophClientApi.EXT_ID_KEY));

        client.cancelPayment("ext-1", record());
        Intent cancel = started();
        assertEquals(TophClientApi.VOID_ACTION, cancel.getAction());
        assertEquals("ext-1", cancel.getStringExtra(TophClientApi.EXT_ID_KEY));
        // The control value for a cancel is computed from the external id alone, by the
        // one-argument computeCtrl.
        assertEquals(client.computeCtrl("ext-1"), cancel.getStringExtra(TophClientApi.CTRL_KEY));

        Intent answer = new Intent(TophClientApi.VOID_ACTION).putExtra(TophClientApi.TOPH_VER_KEY, 33);
        // The answer, handed back under request code 300, must be accepted (true), and exactly one
        // answer, SUCCESS, must be recorded.
        assertTrue(client.processActivityResult(300, SharedEntities.ResultCode.SUCCESS.getValue(), answer));
        assertEquals(List.of(SharedEntities.ResultCode.SUCCESS), answers);
    }

    @Test
    public void otherCurrenciesAreRefused() {
        // 840 is refused synchronously, with an exception whose message is the
        // unsupported_currency string.
        UnsupportedOperationException refused = assertThrows(UnsupportedOperationException.class,
                () -> client.newPayment(BigDecimal.ONE, 840, "ext-1", record()));
        assertEquals(activity.getString(R.string.unsupported_currency), refused.getMessage());
    }

    @Test
    public void processActivityResultChecksTophVersion() {
        client.newPayment(BigDecimal.ONE, SharedEntities.ISO_RUB, record());
        SharedEntities.Transaction transaction = new SharedEntities.Transaction();

        // Version 29 is too old and gives INCOMPATIBLE_VERSION.
        Intent old = new Intent(TophClientApi.PAYMENT_ACTION).putExtra(TophClientApi.TOPH_VER_KEY, 29)
                .putExtra(TophClientApi.TRANSACTION_KEY, transaction);
        client.processActivityResult(200, SharedEntities.ResultCode.POS_PROCESS_OK.getValue(), old);

        // With no version at all, a transaction lacking a terminal id is also rejected as
        // INCOMPATIBLE_VERSION. One carrying a terminal id is accepted and delivered as is.
        Intent noVersionNoTid = new Intent(TophClientApi.PAYMENT_ACTION).putExtra(TophClientApi.TRANSACTION_KEY, transaction);
        client.processActivityResult(200, SharedEntities.ResultCode.POS_PROCESS_OK.getValue(), noVersionNoTid);

        SharedEntities.Transaction withTid = new SharedEntities.Transaction();
        withTid.terminalId = "12345678";
        Intent noVersionWithTid = new Intent(TophClientApi.PAYMENT_ACTION).putExtra(TophClientApi.TRANSACTION_KEY, withTid);
        client.processActivityResult(200, SharedEntities.ResultCode.POS_PROCESS_OK.getValue(), noVersionWithTid);

        // All three answers reach the single payment callback in order: two errors, then the
        // transaction object itself.
        assertEquals(List.of(SharedEntities.ResultCode.INCOMPATIBLE_VERSION,
                SharedEntities.ResultCode.INCOMPATIBLE_VERSION, withTid), answers);
        // A null data intent with result code 0 is not handled, so processActivityResult reports
        // false.
        assertFalse(client.processActivityResult(200, 0, null));
    }

    @Test
    public void ctrlDependsOnlyOnTheRequest() {
        // The two-argument form takes the amount and the external id. A second client on the same
        // activity must give the same value, and a different external id must give a different
        // one.
        String ctrl = client.computeCtrl(15050L, "ext-1");
        assertEquals(ctrl, new TophClient(activity).computeCtrl(15050L, "ext-1"));
        assertNotEquals(ctrl, client.computeCtrl(15050L, "ext-2"));
    }
}
