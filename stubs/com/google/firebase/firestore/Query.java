// Stand-in for Firebase Cloud Firestore (firebase-firestore is not served): a query over one
// collection, run against the in-memory store, once with get() or live with addSnapshotListener().
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class Query {
  public enum Direction { ASCENDING, DESCENDING }

  final FirebaseFirestore firestore;
  final String collectionPath;
  private final List<Predicate<Map<String, Object>>> filters = new ArrayList<>();
  private final List<String> orderFields = new ArrayList<>();
  private final List<Direction> orderDirections = new ArrayList<>();
  private long limit = Long.MAX_VALUE;
  private DocumentSnapshot startAfter;

  Query(FirebaseFirestore firestore, String collectionPath) {
    this.firestore = firestore;
    this.collectionPath = collectionPath;
  }

  private Query copy() {
    Query query = new Query(firestore, collectionPath);
    query.filters.addAll(filters);
    query.orderFields.addAll(orderFields);
    query.orderDirections.addAll(orderDirections);
    query.limit = limit;
    query.startAfter = startAfter;
    return query;
  }

  private Query where(Predicate<Map<String, Object>> filter) {
    Query query = copy();
    query.filters.add(filter);
    return query;
  }

  public Query whereArrayContains(String field, Object value) {
    return where(data -> data.get(field) instanceof List
        && ((List<?>) data.get(field)).stream().anyMatch(item -> Values.same(item, value)));
  }

  public Query whereEqualTo(String field, Object value) {
    return where(data -> data.containsKey(field) && Values.same(data.get(field), value));
  }

  public Query whereGreaterThan(String field, Object value) {
    return where(data -> Values.rank(data.get(field)) == Values.rank(value) && Values.compare(data.get(field), value) > 0);
  }

  public Query orderBy(String field, Direction direction) {
    Query query = copy();
    query.orderFields.add(field);
    query.orderDirections.add(direction);
    // Firestore leaves out documents that lack an ordered field.
    query.filters.add(data -> data.containsKey(field));
    return query;
  }

  /**
   * A limit of zero gives no documents here and a negative one fails inside run(), whereas
   * Firestore rejects any limit that is not positive with an IllegalArgumentException.
   */
  public Query limit(long limit) {
    Query query = copy();
    query.limit = limit;
    return query;
  }

  public Query startAfter(DocumentSnapshot snapshot) {
    Query query = copy();
    query.startAfter = snapshot;
    return query;
  }

  /** Orders by the ordered fields, then by document id in the direction of the last one. */
  private int compare(DocumentSnapshot a, DocumentSnapshot b) {
    int sign = 1;
    for (int i = 0; i < orderFields.size(); i++) {
      sign = orderDirections.get(i) == Direction.DESCENDING ? -1 : 1;
      int byField = Values.compare(a.data.get(orderFields.get(i)), b.data.get(orderFields.get(i)));
      if (byField != 0) return sign * byField;
    }
    return sign * a.getId().compareTo(b.getId());
  }

  List<QueryDocumentSnapshot> run() {
    List<QueryDocumentSnapshot> results = new ArrayList<>();
    firestore.documentsIn(collectionPath).forEach((id, data) -> {
      if (filters.stream().allMatch(filter -> filter.test(data))) results.add(new QueryDocumentSnapshot(id, data));
    });
    Comparator<DocumentSnapshot> order = this::compare;
    results.sort(order);
    if (startAfter != null) results.removeIf(doc -> order.compare(doc, startAfter) <= 0);
    return new ArrayList<>(results.subList(0, (int) Math.min(limit, results.size())));
  }

  /**
   * The task is already complete when returned, unlike Firestore's, which completes later from the
   * server or cache.
   */
  public Task<QuerySnapshot> get() {
    List<QueryDocumentSnapshot> documents = run();
    List<DocumentChange> changes = new ArrayList<>();
    for (QueryDocumentSnapshot doc : documents) changes.add(new DocumentChange(DocumentChange.Type.ADDED, doc));
    return Tasks.forResult(new QuerySnapshot(documents, changes));
  }

  /** Delivers the current results as ADDED at once, then each change of the results, until removed. */
  public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> eventListener) {
    Listener listener = new Listener(eventListener);
    firestore.addListener(listener);
    // The first event reaches the listener on the calling thread before this method returns, and
    // later ones arrive on the thread of each write, where Firestore delivers events later on the
    // main thread.
    listener.refresh();
    return () -> firestore.removeListener(listener);
  }

  class Listener {
    private final EventListener<QuerySnapshot> eventListener;
    private Map<String, Map<String, Object>> previous;

    Listener(EventListener<QuerySnapshot> eventListener) {
      this.eventListener = eventListener;
    }

    synchronized void refresh() {
      List<QueryDocumentSnapshot> documents = run();
      Map<String, Map<String, Object>> current = new LinkedHashMap<>();
      List<DocumentChange> changes = new ArrayList<>();
      for (QueryDocumentSnapshot doc : documents) {
        current.put(doc.getId(), doc.data);
        Map<String, Object> before = previous == null ? null : previous.get(doc.getId());
        if (before == null) changes.add(new DocumentChange(DocumentChange.Type.ADDED, doc));
        else if (!before.equals(doc.data)) changes.add(new DocumentChange(DocumentChange.Type.MODIFIED, doc));
      }
      if (previous != null) {
        previous.forEach((id, data) -> {
          if (!current.containsKey(id)) changes.add(new DocumentChange(DocumentChange.Type.REMOVED, new QueryDocumentSnapshot(id, data)));
        });
      }
      boolean first = previous == null;
      previous = current;
      if (first || !changes.isEmpty()) eventListener.onEvent(new QuerySnapshot(documents, changes), null);
    }
  }
}
