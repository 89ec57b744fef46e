// Stand-in for Firebase Cloud Firestore (firebase-firestore is not served): copying and ordering
// field values as Firestore does (null < booleans < numbers < timestamps < strings < others).
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Values {
  private Values() {}

  static Map<String, Object> copyMap(Map<String, Object> map) {
    Map<String, Object> copy = new LinkedHashMap<>();
    map.forEach((key, value) -> copy.put(key, copy(value)));
    return copy;
  }

  @SuppressWarnings("unchecked")
  private static Object copy(Object value) {
    if (value instanceof Map) return copyMap((Map<String, Object>) value);
    if (value instanceof List) {
      List<Object> copy = new ArrayList<>();
      for (Object item : (List<Object>) value) copy.add(copy(item));
      return copy;
    }
    return value;
  }

  static int rank(Object value) {
    if (value == null) return 0;
    if (value instanceof Boolean) return 1;
    if (value instanceof Number) return 2;
    if (value instanceof Timestamp) return 3;
    if (value instanceof String) return 4;
    return 5;
  }

  static int compare(Object a, Object b) {
    int byRank = Integer.compare(rank(a), rank(b));
    if (byRank != 0) return byRank;
    if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
    // NaN sorts after all other numbers here, but before them in Firestore.
    if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
    if (a instanceof Timestamp) return ((Timestamp) a).compareTo((Timestamp) b);
    if (a instanceof String) return ((String) a).compareTo((String) b);
    // Arrays, maps, geopoints and other values are ordered here by their toString text, not by
    // type and then content as Firestore orders them.
    return a == null || a.equals(b) ? 0 : a.toString().compareTo(b.toString());
  }

  static boolean same(Object a, Object b) {
    return rank(a) == rank(b) && compare(a, b) == 0;
  }
}
