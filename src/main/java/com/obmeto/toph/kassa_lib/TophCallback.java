/*
 * Delivers a request's outcome: a value on success, or a ResultCode on failure.
 */
package com.obmeto.toph.kassa_lib;

import com.obmeto.toph.kassa_api.entity.SharedEntities;

public interface TophCallback<T> {
  void onResult(T result);

  void onError(SharedEntities.ResultCode error);
}
