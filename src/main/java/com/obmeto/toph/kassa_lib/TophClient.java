/*
 * Starts payment, void and cut-off requests in the external app through
 * Activity.startActivityForResult and routes the replies back to the caller. Each start method
 * stores its callback in a field and builds an intent with createIntent. It then attaches its
 * parameters and a control value from computeCtrl and launches the intent under its own request
 * code. The host activity must pass its onActivityResult arguments to processActivityResult, which
 * checks version compatibility, maps the result code and calls the stored callback whose action
 * and request code match. Only one callback per kind is kept, so a new request of the same kind
 * replaces the pending one's callback.
 */
package com.obmeto.toph.kassa_lib;

import app.crypto.AesGcmDecryptor;
import app.internal.security.crypto.util.KeyDeriver;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.obmeto.toph.kassa_api.entity.SharedEntities;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Клиент TOPH.
 * Запускает операции в приложении TOPH и передает их результаты в callback.
 */
public final class TophClient implements TophClientApi {

  private static final String TAG = "com.obmeto.toph.kassa_lib.TophClient";
  /**
   * Sent with every request; areVersionsCompatible needs it to be above LAST_INCOMPATIBLE_VERSION.
   */
  private static final int KASSA_API_VERSION = 33;
  /**
   * Request codes pair each launch with its reply; processActivityResult requires both the code
   * and the returned action to match.
   */
  private static final int REQUEST_CODE_PAYMENT = 200;
  private static final int REQUEST_CODE_VOID = 300;
  private static final int REQUEST_CODE_CUTOFF = 400;

  public final Activity activity;
  /**
   * Set by the start methods and read by processActivityResult; each stays null until its matching
   * request has been started.
   */
  public TophCallback<SharedEntities.Transaction> transactionCallback = null;
  public TophCallback<SharedEntities.ResultCode> cancelCallback = null;
  public TophCallback<SharedEntities.ResultCode> cutOffCallback = null;
  /**
   * Source of the one-off value sent with each cut-off request.
   */
  public final Random random = new Random();
  public final KeyDeriver keyDeriver = new KeyDeriver();

  public TophClient(Activity activity) {
    this.activity = activity;
  }

  /**
   * Both versions must be strictly above LAST_INCOMPATIBLE_VERSION (29): 30 and 33 pass, 29 does
   * not.
   */
  public static boolean areVersionsCompatible(int firstVersion, int secondVersion) {
    return firstVersion > LAST_INCOMPATIBLE_VERSION && secondVersion > LAST_INCOMPATIBLE_VERSION;
  }

  /**
   * A missing version extra defaults to LAST_INCOMPATIBLE_VERSION, so such an intent is judged
   * incompatible.
   */
  public static boolean isKassaCompatible(Intent intent) {
    return areVersionsCompatible(KASSA_API_VERSION,
        intent.getIntExtra(KASSA_API_VER_KEY, LAST_INCOMPATIBLE_VERSION));
  }

  @Override
  public void newPayment(BigDecimal amount, int currencyCode, TophCallback<SharedEntities.Transaction> transactionCallback) {
    // Delegates with a null external id; computeCtrl then appends the text null after the amount.
    newPayment(amount, currencyCode, null, transactionCallback);
  }
  /**
   * Совершение оплаты.
   */
  @Override
  public void newPayment(BigDecimal amount, int currencyCode, String extId, TophCallback<SharedEntities.Transaction> transactionCallback) {
    // Checked before any state changes, so a rejected currency leaves the previous callback in
    // place.
    if (currencyCode != SharedEntities.ISO_RUB) {
      throw new UnsupportedOperationException(activity.getString(R.string.unsupported_currency));
    }
    this.transactionCallback = transactionCallback;
    // Rubles to kopecks, dropping digits beyond the second decimal: 12.345 becomes 1234.5 and then
    // 1234.
    long kopecks = amount
            .multiply(BigDecimal.valueOf(100)).longValue();

    Intent intent = createIntent();
    intent.setAction(PAYMENT_ACTION);
    intent.putExtra(AMOUNT_KEY, kopecks);
    // The control value covers the amount and the external id joined together: 1500 and A1 give
    // the source text 1500A1.
    intent.putExtra(CTRL_KEY, computeCtrl(kopecks, extId));
    if(extId != null) {
      intent.putExtra(EXT_ID_KEY, extId);
    }
    // If no activity handles the action, the error reaches the callback synchronously and nothing
    // is launched.
    try {
      activity.startActivityForResult(intent, REQUEST_CODE_PAYMENT);
    }catch (ActivityNotFoundException e) {
      transactionCallback.onError(SharedEntities.ResultCode.APPLICATION_NOT_FOUND);
    }
  }

  /**
   * Отмена операции по внешнему идентификатору
   */
  @Override
  public void cancelPayment(String externalId, TophCallback<SharedEntities.ResultCode> cancelCallback) {
    this.cancelCallback = cancelCallback;

    Intent intent = createIntent();
    intent.setAction(VOID_ACTION);
    intent.putExtra(EXT_ID_KEY, externalId);
    // Here the control value is derived from the external id alone.
    intent.putExtra(CTRL_KEY, computeCtrl(externalId));

    try {
      activity.startActivityForResult(intent, REQUEST_CODE_VOID);
    }catch (ActivityNotFoundException e) {
      cancelCallback.onError(SharedEntities.ResultCode.APPLICATION_NOT_FOUND);
    }
  }

  /**
   * Отмена операции (возврат) с указанием суммы и номера ссылки
   */
  @Override
  public void cancelPayment(BigDecimal amount, String externalId, TophCallback<SharedEntities.ResultCode> cancelCallback) {
    this.cancelCallback = cancelCallback;

    long kopecks = amount
        .multiply(BigDecimal.valueOf(100)).longValue();

    Intent intent = createIntent();
    intent.setAction(VOID_ACTION);
    intent.putExtra(AMOUNT_KEY, kopecks);
    // This variant sends the id under REF_KEY rather than EXT_ID_KEY, and its control value covers
    // the kopecks followed by the id.
    intent.putExtra(REF_KEY, externalId);

    intent.putExtra(CTRL_KEY, computeCtrl(kopecks, externalId));

    try {
      activity.startActivityForResult(intent, REQUEST_CODE_VOID);
    }catch (ActivityNotFoundException e) {
      cancelCallback.onError(SharedEntities.ResultCode.APPLICATION_NOT_FOUND);
    }

  }

  @Override
  public void cutOff(TophCallback<SharedEntities.ResultCode> cutOffCallback) {
    this.cutOffCallback = cutOffCallback;

    // A fresh random value each time, sent together with its control value.
    String cut = Integer.toString(random.nextInt());

    Intent intent = createIntent();
    intent.setAction(CUTOFF_ACTION);
    intent.putExtra(CUT_KEY, cut);
    intent.putExtra(CTRL_KEY, computeCtrl(cut));

    try {
      activity.startActivityForResult(intent, REQUEST_CODE_CUTOFF);
    }catch (ActivityNotFoundException e) {
      cutOffCallback.onError(SharedEntities.ResultCode.APPLICATION_NOT_FOUND);
    }

  }

  /**
   * Handle the results from the Toph app. You may wish to implement this in your main activity's onActivityResult() handler.
   * @return true iff TOPH related action found
   */
  @Override
  public boolean processActivityResult(int requestCode, int resultCode, Intent data) {

    // A result without data can never be matched to a request, so it is reported as not handled.
    if (data == null) {
      return false;
    }

    String action = data.getAction();
    // -1 maps to POS_PROCESS_OK, 0 to POS_PROCESS_FAILED and unknown codes to UNKNOWN_RESULT.
    SharedEntities.ResultCode result = SharedEntities.ResultCode.find(resultCode);

    boolean compatible;
    if (result == SharedEntities.ResultCode.INCOMPATIBLE_VERSION) {
      compatible = false;
    } else {
      // Starts at the incompatible version and is raised only by an explicit version extra or by
      // the inference below.
      int tophVersion = LAST_INCOMPATIBLE_VERSION;
      if (data.hasExtra(TOPH_VER_KEY)) {
        tophVersion = data.getIntExtra(TOPH_VER_KEY, LAST_INCOMPATIBLE_VERSION);
      } else if (data.hasExtra(TRANSACTION_KEY)
          ? ((SharedEntities.Transaction) data.getParcelableExtra(TRANSACTION_KEY)).terminalId != null
          : !PAYMENT_ACTION.equals(data.getAction()) || !data.hasExtra(TRANSACTION_KEY)) {
        // Версия TOPH не передана: определяется по наличию TID в транзакции
        tophVersion = 30;
      }
      // Without a version extra, only a reply carrying a transaction with a null terminalId stays
      // at 29 and fails. Replies without a transaction, such as void or cut-off, are taken as
      // version 30.
      compatible = areVersionsCompatible(tophVersion, KASSA_API_VERSION);
    }

    // An incompatible reply reaches the matching callback's onError as INCOMPATIBLE_VERSION,
    // whatever its original code was.
    if (!compatible) {
      Log.d(TAG, "processActivityResult: TOPH is incompatible");
      result = SharedEntities.ResultCode.INCOMPATIBLE_VERSION;
    }

    // Both the returned action and the request code must match; on a mismatch control falls
    // through and the method returns false.
    if (PAYMENT_ACTION.equals(action) && REQUEST_CODE_PAYMENT == requestCode ) {

      // Handle the result
      if (result == SharedEntities.ResultCode.POS_PROCESS_OK) {
        // The transaction is rebuilt through Transaction.CREATOR.
        SharedEntities.Transaction transaction = data.getParcelableExtra(TRANSACTION_KEY);
        transactionCallback.onResult(transaction);
      }
      else {
        transactionCallback.onError(result);
      }

      return true;
    }
    else if(VOID_ACTION.equals(action) && REQUEST_CODE_VOID == requestCode) {

      if (result == SharedEntities.ResultCode.SUCCESS) {
        cancelCallback.onResult(result);
      }
      else {
        cancelCallback.onError(result);
      }

      return true;
    }
    else if(CUTOFF_ACTION.equals(action) && REQUEST_CODE_CUTOFF == requestCode) {

      if (result == SharedEntities.ResultCode.SUCCESS) {
        cutOffCallback.onResult(result);
      }
      else {
        cutOffCallback.onError(result);
      }

      return true;
    }

    return false;
  }

  /**
   * Every request carries KASSA_API_VERSION. No target component is set, so the action that the
   * caller adds alone selects the receiving activity.
   */
  public final Intent createIntent() {
    Intent intent = new Intent();
    intent.putExtra(KASSA_API_VER_KEY, KASSA_API_VERSION);
    return intent;
  }

  /**
   * Контрольное значение: PBKDF2 от склеенных компонентов запроса, в Base64.
   */
  public final String computeCtrl(Object... components) {
    // Components are joined with no separator, each through its toString, so a null component
    // becomes the text null.
    StringBuilder sb = new StringBuilder();

    for (Object component : components) {
      sb.append(component);
    }

    String source = sb.toString();
    byte[] derived = null;
    // The salt is the string returned by decryptSafely and is used as UTF-8 bytes.
    String salt = AesGcmDecryptor.decryptSafely("0.9.12-10594a3-HEAD",
        "64d06783616ca3eb7542b09eff27111e23c42d9c9e383e53d3642c33a1603122755a9b5986919dacca3c1d8da71eb623000c");
    try {
      // PBKDF2 with HMAC-SHA1, 1000 iterations and a 256-bit result gives 32 bytes, which Base64
      // without line breaks encodes as 44 characters.
      derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
          .generateSecret(new PBEKeySpec(source.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 1000, 256))
          .getEncoded();
    } catch (Exception e) {
      Log.e(TAG, e.getLocalizedMessage());
    }

    return Base64.encodeToString(derived, Base64.NO_WRAP);
  }



}
