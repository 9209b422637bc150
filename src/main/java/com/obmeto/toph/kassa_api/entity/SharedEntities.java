/*
 * Defines the values exchanged with the external payment app: string-coded transaction status and
 * type, integer result codes and a Parcelable Transaction record. Each enum builds a static lookup
 * map from its wire value to the constant, and its find method turns a received value back into
 * the constant. Transaction writes its fields in a fixed order, and its Parcel constructor reads
 * them back in that same order. Status and type travel as strings, converted with the enums'
 * getValue and find.
 */
package com.obmeto.toph.kassa_api.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.stream.Collectors;

public final class SharedEntities {

  /**
   * Numeric ISO 4217 currency code that newPayment requires; newPayment rejects any other code.
   */
  public static final int ISO_RUB = 643;

  /**
   * Статус транзакции
   */
  public enum TransactionStatus {
    /**
     * Операция поставлена в очередь, но не обработана
     */
    NEW("new"),
    /**
     * Операция успешно завершена
     */
    APPROVED("approved"),
    /**
     * Операция окончена, но был отказ
     */
    DECLINED("declined"),
    /**
     * Операция была отменена
     */
    CANCELED("created"),
    /**
     * Операция была прервана ошибкой (ошибка сети, недостаточно прав и т.п.)
     */
    FAILED("failed");

    /**
     * Built once at class load from every constant. Collectors.toMap throws on duplicate keys, so
     * each constant's string must be distinct or the enum fails to initialise. The map cannot be
     * modified afterwards.
     */
    public static final Map<String, TransactionStatus> statusesByValue = Collections.unmodifiableMap(
        EnumSet.allOf(TransactionStatus.class)
            .stream()
            .collect(Collectors.toMap(TransactionStatus::getValue, status -> status)));


    public String value;

    TransactionStatus(String value) {
      this.value = value;
    }

    /**
     * Returns null for a string that matches no constant, including null input, so status read
     * from a Parcel may be null.
     */
    public static TransactionStatus find(String value) {
      return statusesByValue.get(value);
    }

    public String getValue() {
      return value;
    }
  }

  /**
   * Тип транзакции
   */
  public enum TransactionType {
    /**
     * Платеж
     */
    PAYMENT("payment"),
    /**
     * Возврат платежа
     */
    REFUND("refund");


    /**
     * Same lookup as for statuses: keys must be unique, and find returns null for an unknown or
     * null string.
     */
    public static final Map<String, TransactionType> typesByValue = Collections.unmodifiableMap(
        EnumSet.allOf(TransactionType.class)
            .stream()
            .collect(Collectors.toMap(TransactionType::getValue, type -> type)));

    public String value;

    TransactionType(String value) {
      this.value = value;
    }

    public static TransactionType find(String value) {
      return typesByValue.get(value);
    }

    public String getValue() {
      return value;
    }
  }

  /**
   * Коды результата, возвращаемые Kassa
   */
  public enum ResultCode {
    // Код возврата Kassa= HTTP код результата REST API
    /**
     * Операция успешно завершена
     */
    SUCCESS(HttpURLConnection.HTTP_OK),
    /**
     * Отказ из-за ошибки в запросе
     */
    BAD_REQUEST(HttpURLConnection.HTTP_BAD_REQUEST),
    /**
     * Доступ запрещен, требуется авторизация
     */
    UNAUTHORISED(HttpURLConnection.HTTP_UNAUTHORIZED),
    /**
     * Доступ запрещен
     */
    FORBIDDEN(HttpURLConnection.HTTP_FORBIDDEN),
    /**
     * Ресурс не найден
     */
    NOT_FOUND(HttpURLConnection.HTTP_NOT_FOUND),
    /**
     * При обращении к ресурсу возник конфликт (обычно - дублирующая операция)
     */
    CONFLICT(HttpURLConnection.HTTP_CONFLICT),
    /**
     * Ресурс недоступен
     */
    CANCELED(HttpURLConnection.HTTP_GONE),
    /**
     * Требуется активация
     */
    ACTIVATION_REQUIRED(HttpURLConnection.HTTP_PRECON_FAILED),
    /**
     * Платеж отклонен, т.к. был проведен в уже закрытом платежном пакете
     */
    PAYMENT_IN_CLOSED_BATCH(430),
    /**
     * Внутренняя ошибка сервера или необрабатываемое исключение
     */
    SERVER_ERROR(HttpURLConnection.HTTP_INTERNAL_ERROR),
    /**
     * Несовместимые версии TOPH и Kassa
     */
    INCOMPATIBLE_VERSION(2020),
    /**
     * Приложение не найдено
     */
    APPLICATION_NOT_FOUND(9000),
    /**
     * Неопознанный результат
     */
    UNKNOWN_RESULT(9001),

    // Для запросов, отправленных напрямую в TOPH
    POS_PROCESS_FAILED(0),
    /**
     * 0 and -1 equal Android's Activity.RESULT_CANCELED and Activity.RESULT_OK, so a plain
     * activity result maps onto these two constants. processActivityResult treats POS_PROCESS_OK
     * as a successful payment.
     */
    POS_PROCESS_OK(-1);



    /**
     * Keyed by the integer code; toMap rejects duplicates, so no two constants may share a code.
     */
    public static final Map<Integer, ResultCode> codesByValue = Collections.unmodifiableMap(
        EnumSet.allOf(ResultCode.class)
            .stream()
            .collect(Collectors.toMap(ResultCode::getValue, code -> code)));

    public int code;

    ResultCode(int code) {
      this.code = code;
    }

    /**
     * Unlike the string enums, an unmatched code falls back to UNKNOWN_RESULT instead of null:
     * find(418) gives UNKNOWN_RESULT, while find(200) gives SUCCESS.
     */
    public static ResultCode find(int value) {
      return codesByValue.getOrDefault(value, UNKNOWN_RESULT);
    }

    public int getValue() {
      return code;
    }
  }


  /**
   * Содержит данные о платеже, операции отмены и ошибке
   */
  public static class Transaction implements Parcelable {

    /**
     * Stored as the enum, but written to and read from a Parcel as its string value.
     */
    public TransactionType type;
    public TransactionStatus status;
    public int currencyCode;
    public long sequenceNumber;
    public long amount;
    public String stringifiedAmount;
    public String uuid;
    /**
     * timestamp and cancelled may be null; in a Parcel a missing value is written as -1, and any
     * negative long read back becomes null.
     */
    public Long timestamp;
    public Long cancelled;
    public String maskedPan;
    public String responseCode;
    public String message;
    public String authCode;
    /**
     * Accepted from a Parcel only when it is exactly eight digits; otherwise it stays null.
     */
    public String terminalId;
    public String referenceNumber;
    public String externalId;

    public Transaction() { }



    /* Parcelable part */
    public Transaction(Parcel in) {
      // Reads must follow exactly the order used by writeToParcel; changing one method without the
      // other shifts every later field.
      this.uuid = in.readString();
      long value = in.readLong();
      // Any negative value, not only -1, is read as null.
      this.timestamp = value < 0 ? null : value;
      value = in.readLong();
      this.cancelled = value < 0 ? null : value;
      // find returns null for an unrecognised string, so type and status may be null after
      // reading.
      this.type = TransactionType.find(in.readString());
      this.amount = in.readLong();
      this.stringifiedAmount = in.readString();
      this.maskedPan = in.readString();
      this.currencyCode = in.readInt();
      this.status = TransactionStatus.find(in.readString());
      this.sequenceNumber = in.readLong();
      this.responseCode = in.readString();
      this.message = in.readString();
      this.authCode = in.readString();
      this.referenceNumber = in.readString();
      this.externalId = in.readString();
      // Position saved before the optional last field so that this read can be undone.
      int position = in.dataPosition();
      this.terminalId = in.readString();
      // Если TID отсутствует или некорректен, позиция чтения возвращается назад
      if (terminalId == null || !terminalId.matches("^[0-9]{8}$")) {
        Log.d("SharedEntities", "Transaction: wrong TID" + terminalId);
        terminalId = null;
        in.setDataPosition(position);
      } else {
        Log.d("SharedEntities", "Transaction: good TID" + terminalId);
      }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(this.uuid);
      // -1 stands for null; the constructor maps it back.
      dest.writeLong(this.timestamp == null ? -1 : this.timestamp);
      dest.writeLong(this.cancelled == null? -1: this.cancelled);
      // type and status are dereferenced here, so both must be set before the object is parcelled.
      dest.writeString(this.type.getValue());
      dest.writeLong(this.amount);
      dest.writeString(this.stringifiedAmount);
      dest.writeString(this.maskedPan);
      dest.writeInt(this.currencyCode);
      dest.writeString(this.status.getValue());
      dest.writeLong(this.sequenceNumber);
      dest.writeString(this.responseCode);
      dest.writeString(this.message);
      dest.writeString(this.authCode);
      dest.writeString(this.referenceNumber);
      dest.writeString(this.externalId);
      // Written last, matching the optional read at the end of the constructor.
      dest.writeString(this.terminalId);
    }

    @Override
    public int describeContents() {
      return 0;
    }

    /**
     * Used by Parcel and Intent.getParcelableExtra to rebuild instances through the Parcel
     * constructor.
     */
    public static final Creator<Transaction> CREATOR = new Creator<Transaction>() {
      @Override
      public Transaction createFromParcel(Parcel in) {
        return new Transaction(in);
      }

      @Override
      public Transaction[] newArray(int size) {
        return new Transaction[size];
      }
    };

    @Override
    public String toString() {
      // With a status the result looks like APPROVED followed by a colon and the uuid; without one
      // it falls back to Object.toString.
      if(status != null) {
        return status.name() + ":" + uuid;
      }
      else {
        return super.toString();
      }
    }
    /* End Parcelable part */
  }
}
