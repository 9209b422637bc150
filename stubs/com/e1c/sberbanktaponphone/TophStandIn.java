/*
 * Stand-in for the TOPH payment app, a separate app that is not rebuilt here. Given the request
 * intent that TophClient started, it computes the result code and data intent that TOPH would give.
 * The card holder's part is picked with -Dtoph=: approve (default), decline, cancel, absent.
 */
package com.e1c.sberbanktaponphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation.ActivityResult;
import android.content.Intent;
import android.text.TextUtils;

import com.obmeto.toph.kassa_api.entity.SharedEntities;
import com.obmeto.toph.kassa_api.entity.SharedEntities.ResultCode;
import com.obmeto.toph.kassa_lib.TophClientApi;

import org.robolectric.RuntimeEnvironment;

import java.util.Random;
import java.util.UUID;

final class TophStandIn {
    static final String MODE = System.getProperty("toph", "approve");

    /** TOPH not installed: starting it throws ActivityNotFoundException. */
    static void install() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities("absent".equals(MODE));
    }

    static ActivityResult answer(Intent request) {
        if ("cancel".equals(MODE)) {
            return new ActivityResult(ResultCode.POS_PROCESS_FAILED.getValue(), null);
        }
        Intent data = new Intent(request.getAction());
        data.putExtra(TophClientApi.TOPH_VER_KEY, 33);
        long amount = request.getLongExtra(TophClientApi.AMOUNT_KEY, 0);
        switch (request.getAction()) {
            case TophClientApi.PAYMENT_ACTION:
                SharedEntities.Transaction transaction = new SharedEntities.Transaction();
                transaction.type = SharedEntities.TransactionType.PAYMENT;
                transaction.status = "decline".equals(MODE)
                        ? SharedEntities.TransactionStatus.DECLINED : SharedEntities.TransactionStatus.APPROVED;
                transaction.amount = amount;
                transaction.currencyCode = SharedEntities.ISO_RUB;
                transaction.externalId = request.getStringExtra(TophClientApi.EXT_ID_KEY);
                transaction.uuid = UUID.randomUUID().toString();
                transaction.authCode = String.format("%06d", new Random().nextInt(1_000_000));
                transaction.terminalId = String.format("%08d", new Random().nextInt(100_000_000));
                data.putExtra(TophClientApi.TRANSACTION_KEY, transaction);
                return new ActivityResult(ResultCode.POS_PROCESS_OK.getValue(), data);
            case TophClientApi.VOID_ACTION:
                boolean valid = !TextUtils.isEmpty(request.getStringExtra(TophClientApi.REF_KEY)) && amount > 0;
                return new ActivityResult((valid ? ResultCode.SUCCESS : ResultCode.BAD_REQUEST).getValue(), data);
            default:
                boolean cut = request.hasExtra(TophClientApi.CUT_KEY);
                return new ActivityResult((cut ? ResultCode.SUCCESS : ResultCode.BAD_REQUEST).getValue(), data);
        }
    }
}
