package com.obmeto.toph.kassa_lib;

public final class R {

  private R() {
  }

  public static final class string {

    private string() {
    }

    /**
     * Сообщение о неподдерживаемой валюте
     */
    public static final int unsupported_currency = 2131099649;

    public static final int app_name = 2131099648;
  }
}
