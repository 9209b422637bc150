/*
 * Declares the client operations and the intent vocabulary shared with the external app: action
 * strings, extra keys and the version threshold. The action and key strings form the protocol, so
 * both sides must use the same text for a request or reply to be recognised.
 */
package com.obmeto.toph.kassa_lib;

import android.content.Intent;

import com.obmeto.toph.kassa_api.entity.SharedEntities;

import java.math.BigDecimal;

public interface TophClientApi {

  /**
   * Versions must be strictly greater than this value to count as compatible.
   */
  public static final int LAST_INCOMPATIBLE_VERSION = 29;

  /**
   * processActivityResult compares the returned intent's action with these strings to choose the
   * callback.
   */
  public static final String PAYMENT_ACTION = "com.obmeto.toph.kassa_api.action.PAYMENT";
  public static final String VOID_ACTION = "com.obmeto.toph.kassa_api.action.VOID";
  public static final String CUTOFF_ACTION = "com.obmeto.toph.kassa_api.action.CUTOFF";

  /**
   * The amount extra holds kopecks as a long, not rubles.
   */
  public static final String AMOUNT_KEY = "com.obmeto.toph.kassa_api.key.AMOUNT";
  public static final String CURRENCY_KEY = "com.obmeto.toph.kassa_api.key.CURRENCY_CODE";
  public static final String REF_KEY = "com.obmeto.toph.kassa_api.key.REFERENCE";
  public static final String CUT_KEY = "com.obmeto.toph.kassa_api.key.CUT";
  /**
   * Carries the Base64 PBKDF2 value that computeCtrl derives from the request's other parameters.
   */
  public static final String CTRL_KEY = "com.obmeto.toph.kassa_api.key.CTRL";
  /**
   * Holds a parcelled SharedEntities.Transaction in payment replies.
   */
  public static final String TRANSACTION_KEY = "com.obmeto.toph.kassa_api.key.TRX";
  /**
   * Sent by this library with every request, while TOPH_VER_KEY is read from replies.
   */
  public static final String KASSA_API_VER_KEY = "com.obmeto.toph.kassa_api.key.KASSA_API_VERSION";
  public static final String TOPH_VER_KEY = "com.obmeto.toph.kassa_api.key.TOPH_VERSION";

  public static final String EXT_ID_KEY = "com.obmeto.toph.kassa_api.key.EXT_ID_KEY";

  /**
   * Начало оплаты. Результат работы метода передается в callback из метода
   * processActivityResult(), который можно вызвать внутри метода onActivityResult().
   * @param amount сумма оплаты в рублях.
   * @param currencyCode одно из допустимых значений:
   *                     RUB - рубль;
   *                     на данный момент поддерживается только RUB.
   */
  public void newPayment(BigDecimal amount, int currencyCode, String externalId, TophCallback<SharedEntities.Transaction> transactionCallback);

  /**
   * Начало оплаты упрощенная версия.
   * @param amount сумма оплаты в рублях.
   * @param currencyCode одно из допустимых значений:
   *                     RUB - рубль;
   *                     на данный момент поддерживается только RUB;
   */
  public void newPayment(BigDecimal amount, int currencyCode, TophCallback<SharedEntities.Transaction> transactionCallback);


  /**
   * Отмена транзакции. Результат работы метода передается в callback из метода
   * processActivityResult(), который можно вызвать внутри метода onActivityResult().
   * @param externalId номер транзакции.
   */
  public void cancelPayment(String externalId, TophCallback<SharedEntities.ResultCode> cancelCallback);

  /**
   * Отмена транзакции на указанную сумму. Результат работы метода передается в callback из метода
   * processActivityResult(), который можно вызвать внутри метода onActivityResult().
   * @param amount сумма оплаты в рублях.
   * @param externalId номер ссылки транзакции.
   */
  public void cancelPayment(BigDecimal amount, String externalId, TophCallback<SharedEntities.ResultCode> cancelCallback);

  /**
   * Requests a cut-off; the callback receives SUCCESS through onResult, or any other code through
   * onError.
   */
  public void cutOff(TophCallback<SharedEntities.ResultCode> cutOffCallback);


  /**
   * Handle the results from the Toph app. You may wish to implement this in your main activity's onActivityResult() handler.
   * @return true iff TOPH related action found
   */
  public boolean processActivityResult(int requestCode, int resultCode, Intent data);
}
