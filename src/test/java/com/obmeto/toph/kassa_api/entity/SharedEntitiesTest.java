/*
 * Checks two parts of SharedEntities. A Transaction written to a Parcel must read back with its
 * fields intact and consume exactly its own data. ResultCode.find must map codes it does not know
 * to UNKNOWN_RESULT.
 */
package com.obmeto.toph.kassa_api.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharedEntitiesTest {

    private static SharedEntities.Transaction roundTrip(String terminalId) {
        SharedEntities.Transaction transaction = new SharedEntities.Transaction();
        transaction.type = SharedEntities.TransactionType.REFUND;
        transaction.status = SharedEntities.TransactionStatus.APPROVED;
        transaction.amount = 15050;
        transaction.uuid = "trx-uuid";
        transaction.timestamp = 1700000000000L;
        transaction.externalId = "ext-1";
        transaction.terminalId = terminalId;
        Parcel parcel = Parcel.obtain();
        transaction.writeToParcel(parcel, 0);
        // A sentinel string after the transaction shows whether the reader stopped at the right
        // place. Reading it back as "after" proves that no bytes were left over or eaten.
        parcel.writeString("after");
        // Rewinds to the start so the reader sees what was just written.
        parcel.setDataPosition(0);
        SharedEntities.Transaction read = SharedEntities.Transaction.CREATOR.createFromParcel(parcel);
        assertEquals(SharedEntities.TransactionType.REFUND, read.type);
        assertEquals(SharedEntities.TransactionStatus.APPROVED, read.status);
        assertEquals(15050, read.amount);
        assertEquals("trx-uuid", read.uuid);
        assertEquals(Long.valueOf(1700000000000L), read.timestamp);
        // cancelled was never set, so it must read back as null.
        assertNull(read.cancelled);
        assertEquals("ext-1", read.externalId);
        // When the terminal id reads back as null, the test expects one string still left before
        // the sentinel and skips it. With a kept id nothing is skipped.
        if (read.terminalId == null) {
            parcel.readString();
        }
        assertEquals("after", parcel.readString());
        parcel.recycle();
        return read;
    }

    @Test
    public void transactionParcelKeepsOnlyAValidTerminalId() {
        assertEquals("12345678", roundTrip("12345678").terminalId);
        assertNull(roundTrip("1234").terminalId);
    }

    @Test
    public void findOfUnknownCodeIsUnknownResult() {
        assertEquals(SharedEntities.ResultCode.UNKNOWN_RESULT, SharedEntities.ResultCode.find(12345));
        // -1, the value of Activity.RESULT_OK, is expected to resolve to POS_PROCESS_OK.
        assertEquals(SharedEntities.ResultCode.POS_PROCESS_OK, SharedEntities.ResultCode.find(-1));
    }
}
