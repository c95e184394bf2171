/*
 * Converts Serializable values to bytes or strings and back; the list form decodes several byte
 * arrays in one call.
 */
package com.lorlalio.framework.cache.serializer;

import java.io.Serializable;
import java.util.List;

public interface Serializer {


  byte[] marshalToByte(Serializable data);
  String marshalToString(Serializable data);

  Serializable unMarshal(byte[] bytes);
  Serializable unMarshal(String data);

  List<Serializable> unMarshal(List<byte[]> dataList);

}
