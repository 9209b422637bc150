/*
 * Operation kinds that choose the listener's branch and error tag.
 */
package com.e1c.sberbanktaponphone;

public enum PaymentType {
    PAYMENT,//оплата
    CANCEL_PAYMENT,//возврат
    CUT_OFF//сверка итогов
}
