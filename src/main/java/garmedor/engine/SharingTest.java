package garmedor.engine;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** Self-test of the two-list Sharing exchange between two in-memory databases. A change must
 *  arrive as a conflict whenever both sides changed their own copy since they last agreed, a blank on only
 *  one side is filled in without question, nobody synchronises without a decision, each side decides for
 *  itself, and a package is recognised when it arrives a second time.
 *  Run with sqlite-jdbc on the classpath. */
final class SharingTest {

  /**
   * The same field list is used to prepare, receive, decide and copy new records, so all of them
   * compare the same columns.
   */
  static final List<String> FIELDS = Arrays.asList("EmployeeID", "FirstName", "LastName", "FullName", "JobTitle", "Phone");
  static String fail;

  private SharingTest() {}

  /**
   * Only the first failure is kept. Later checks and exceptions never overwrite it, so the report
   * names the earliest broken step.
   */
  static void check(boolean ok, String msg) { if (!ok && fail == null) fail = msg; }

  static int count(List<Map<String, Object>> items, String kind) {
    int n = 0;
    for (Map<String, Object> it : items) if (kind.equals(it.get("kind"))) n++;
    return n;
  }

  /** One side end-to-end. Exposes only what the journey needs; everything else through Sharing. */
  static class Side {
    /**
     * Both sides use source 1. They are told apart only by their pid.
     */
    final String name; final Connection conn; final int src = 1;
    final List<Map<String, Object>> recs = new ArrayList<>();
    /**
     * Keys start at 100 and only grow, so a key is never reused on one side, even after a delete.
     */
    String pid; String pub; int nextId = 100;
    final List<byte[]> outbox = new ArrayList<>();

    Side(String name) throws Exception {
      this.name = name;
      Class.forName("org.sqlite.JDBC");
      // Each connection to ":memory:" opens its own empty database, so the two sides share nothing
      // but the bytes passed between them.
      conn = DriverManager.getConnection("jdbc:sqlite::memory:");
      try (Statement st = conn.createStatement()) {
        st.execute("CREATE TABLE holder_photos (holder_id INTEGER PRIMARY KEY, photo BLOB)");
        st.execute("CREATE TABLE photo_cache (source_id INTEGER, key TEXT, photo BLOB, PRIMARY KEY (source_id, key))");
      }
      Sharing.init(conn);
      // The returned map carries this side's pid and public key, which the other side registers
      // through partner.
      Map<String, Object> k = Sharing.point(conn, src, name + " database", true);
      pid = Sharing.s(k.get("pid"));
      pub = Sharing.s(k.get("pub"));
    }

    /** Add a record to my list (simulates a holder on screen). */
    Map<String, Object> add(String id, String first, String last, String job, String phone) {
      Map<String, Object> r = new LinkedHashMap<>();
      r.put("_key", String.valueOf(nextId++)); r.put("EmployeeID", id); r.put("FirstName", first);
      // FullName is trimmed, e.g. "Ann" and "Ash" give "Ann Ash", and "Ann" with a blank last name
      // gives "Ann".
      r.put("LastName", last); r.put("FullName", (first + " " + last).trim()); r.put("JobTitle", job); r.put("Phone", phone);
      recs.add(r); return r;
    }

    Map<String, Object> rec(String first) {
      for (Map<String, Object> r : recs) if (first.equals(r.get("FirstName"))) return r;
      return null;
    }

    /** Set (or remove, if null) a holder's photo on my side and drop its shared photo state. */
    void setPhoto(String recKey, byte[] png) throws Exception {
      try (PreparedStatement ps = conn.prepareStatement(png == null
             ? "DELETE FROM holder_photos WHERE holder_id = ?"
             : "INSERT OR REPLACE INTO holder_photos (holder_id, photo) VALUES (?, ?)")) {
        // Record keys are decimal strings from nextId, so they parse as the holder_id.
        ps.setLong(1, Long.parseLong(recKey));
        if (png != null) ps.setBytes(2, png);
        ps.executeUpdate();
      }
      // Clears the shared photo rows for this holder, so no shared photo state stays behind for
      // the picture just replaced or removed.
      try (PreparedStatement ps = conn.prepareStatement("DELETE FROM share_photo WHERE scope = 'h' AND rec_key = ?")) {
        ps.setString(1, recKey); ps.executeUpdate();
      }
    }

    /** Prepare my package for the other side, commit, return the bytes. Null if nothing was worth sending. */
    byte[] send(Side other) throws Exception {
      Map<String, Object> prep = Sharing.prepare(conn, src, other.pid, recs, FIELDS, true, null);
      if (!Boolean.TRUE.equals(prep.get("ok"))) throw new IllegalStateException(name + " prepare: " + prep.get("error"));
      // Null tells settle that this side has nothing to say.
      if (Boolean.TRUE.equals(prep.get("empty"))) return null;
      // The bytes are handed out only after the commit succeeds.
      if (!Sharing.commit(conn, Sharing.s(prep.get("token")))) throw new IllegalStateException(name + " commit failed");
      return (byte[]) prep.get("bytes");
    }

    /** Receive the other side's package. */
    Map<String, Object> receive(Side other, byte[] bytes) throws Exception {
      Map<String, Object> r = Sharing.receive(conn, src, other.pid, bytes, recs, FIELDS, true);
      if (!Boolean.TRUE.equals(r.get("ok"))) throw new IllegalStateException(name + " receive: " + r.get("error"));
      return r;
    }

    /** The pool: proposals awaiting a decision. */
    List<Map<String, Object>> items(Side other) throws Exception {
      return Sharing.items(conn, src, other.pid);
    }

    /** Find the proposal of a given kind for a FirstName holder, or null. */
    Map<String, Object> item(Side other, String kind, String first) throws Exception {
      for (Map<String, Object> it : items(other))
        if (kind.equals(it.get("kind")) && Sharing.s(it.get("label")).startsWith(first)) return it;
      return null;
    }

    /** Decide a proposal: apply it to my own list, then record the decision with Sharing so the other
        side can act on it at its next contact. */
    void decide(Map<String, Object> item, boolean confirmed, Collection<String> fields, boolean photo) throws Exception {
      // The pool's "id" must be a Long, or this cast throws.
      long id = (Long) item.get("id");
      String kind = Sharing.s(item.get("kind"));
      Map<String, Object> fromMe = Sharing.itemRecord(conn, id);     // their side's data, still readable from the pool
      byte[] png = Sharing.itemPhoto(conn, id);
      String recKey = Sharing.s(item.get("myKey"));
      // Null fields means none are chosen. A new record overrides this below with every field.
      Map<String, Object> rec = null; List<String> chosen = new ArrayList<>(fields == null ? Collections.<String>emptyList() : fields);
      if (kind.equals("new") && confirmed) {                          // add at mine: they are my new record
        Map<String, Object> n = new LinkedHashMap<>();
        recKey = String.valueOf(nextId++); n.put("_key", recKey);
        for (String f : FIELDS) n.put(f, Sharing.s(fromMe.get(f)));
        recs.add(n); if (png != null) setPhoto(recKey, png);
        rec = n; chosen = new ArrayList<>(FIELDS);
      } else if (kind.equals("change")) {
        Map<String, Object> mine = null;
        // "myKey" must name a record in this side's list, because mine is used without a null test
        // when confirmed.
        for (Map<String, Object> r : recs) if (recKey.equals(r.get("_key"))) mine = r;
        if (confirmed) {
          for (String f : chosen) mine.put(f, Sharing.s(fromMe.get(f)));
          Map<String, Object> ph = (Map<String, Object>) item.get("photo");
          // A proposal marked "removed" deletes my photo. Otherwise the photo read from the pool
          // replaces it.
          if (photo && ph != null) setPhoto(recKey, Boolean.TRUE.equals(ph.get("removed")) ? null : png);
        }
        rec = mine;
      } else if (kind.equals("delete") && confirmed) {
        // A confirmed delete leaves rec null, and that null is what decided receives.
        final String rk = recKey; recs.removeIf(r -> rk.equals(r.get("_key")));
      }
      // An empty string from decided means success. Any other text is the error.
      String err = Sharing.decided(conn, src, true, id, confirmed, recKey, rec, FIELDS, chosen, photo);
      if (!err.isEmpty()) throw new IllegalStateException(name + " decided: " + err);
    }
  }

  /** Drive both sides to rest: keep exchanging until neither has anything new to say. */
  static int settle(Side a, Side b) throws Exception {
    int packets = 0;
    // Each round lets A speak and then B. The loop is capped at six rounds, so a pair that never
    // comes to rest still ends and is caught by later checks.
    for (int round = 0; round < 6; round++) {
      byte[] ab = a.send(b);
      if (ab != null) { b.receive(a, ab); packets++; }
      byte[] ba = b.send(a);
      if (ba != null) { a.receive(b, ba); packets++; }
      // Stop only when neither side sent anything in the same round. One silent side is not
      // enough, because the other's packet may give it something to answer.
      if (ab == null && ba == null) break;
    }
    return packets;
  }

  /** @return "" on pass, otherwise the first failure. */
  static String run() {
    fail = null;
    Side a = null, b = null;
    try {
      a = new Side("A");
      b = new Side("B");
      // Both keys on file at both sides.
      Sharing.partner(a.conn, a.src, b.pid, "B database", "B Ltd", b.pub);
      Sharing.partner(b.conn, b.src, a.pid, "A database", "A Ltd", a.pub);

      // The two lists start as near-copies, so the first comparison is already meaningful.
      a.add("E1", "Ann", "Ash", "Cleaner", "0100");
      a.add("E2", "Bob", "Birch", "Cleaner", "0200");
      a.add("",   "Cy", "Cedar", "Driver",  "0300");          // blank ID - compared by name
      b.add("E1", "Ann", "Ash", "Cleaner", "0100");
      b.add("E2", "Bob", "Birch", "Supervisor", "0200");      // job titles differ
      b.add("E4", "Dee", "Dale", "Manager", "0400");          // new at B
      b.add("",   "Cy", "Cedar", "Driver",  "0300");
      // Fay: a detail B doesn't have.
      a.add("E6", "Fay", "Fern", "Cleaner", "0600");
      b.add("E6", "Fay", "Fern", "Cleaner", "");

      // --- Round 1: A sends. Ann and Cy are already the same; nothing to review at B yet. ---
      byte[] p1 = a.send(b);
      check(p1 != null, "first package not made");
      Map<String, Object> r1 = b.receive(a, p1);
      // Two of the five shared holders match exactly: Bob differs in job title, Fay in phone, and
      // Dee exists only at B.
      check(Sharing.l(r1.get("same"), 0) == 2, "first package: Ann and Cy should be identical (" + r1 + ")");
      check(b.items(a).isEmpty(), "first package: nothing to review at B yet");

      // --- Round 2: B answers. A is now reviewing Bob (changed) and Dee (new). ---
      byte[] p2 = b.send(a); check(p2 != null, "B's answer not made");
      a.receive(b, p2);
      List<Map<String, Object>> atA = a.items(b);
      check(count(atA, "new") == 1 && count(atA, "change") == 1, "A should review Dee (new) and Bob (changed): " + atA);
      Map<String, Object> bobA = a.item(b, "change", "Bob");
      check(bobA != null && Boolean.TRUE.equals(bobA.get("conflict")),
            "first comparison of Bob is a conflict (no common history)");

      // --- Round 3: A answers. B is now reviewing Bob (changed) and Fay (a plain fill-in). ---
      byte[] p3 = a.send(b); check(p3 != null, "A's answer not made");
      b.receive(a, p3);
      List<Map<String, Object>> atB = b.items(a);
      check(count(atB, "change") == 2 && count(atB, "new") == 0, "B should review Bob and Fay: " + atB);
      Map<String, Object> fayB = b.item(a, "change", "Fay");
      check(fayB != null && !Boolean.TRUE.equals(fayB.get("conflict")),
            "a blank at B is filled in from A (not a conflict)");
      // Only the side holding the blank is asked about it.
      check(a.item(b, "change", "Fay") == null, "A isn't asked about B's blank");

      // --- Decide. B accepts Fay's phone; each side merges its own copy. ---
      if (fayB != null) b.decide(fayB, true, Collections.singletonList("Phone"), false);
      a.decide(a.item(b, "change", "Bob"), true, Collections.singletonList("JobTitle"), false);
      a.decide(a.item(b, "new", "Dee"), true, null, false);
      check("Supervisor".equals(a.rec("Bob").get("JobTitle")), "Bob's job title not taken");
      check(a.rec("Dee") != null, "Dee not added at A");

      // --- Round 4: nothing outstanding, nothing new - neither side has anything to send. ---
      settle(a, b);
      check(b.items(a).isEmpty(), "B's Bob item should be gone once A matched it: " + b.items(a));
      check(a.items(b).isEmpty(), "A has nothing left to review: " + a.items(b));
      // Once both sides are at rest, a further send gives null at each side.
      check(a.send(b) == null && b.send(a) == null, "nothing changed - nothing should be sent");

      // --- They have moved on: Ann's job title changed at B since the last agreement. ---
      b.rec("Ann").put("JobTitle", "Team leader");
      settle(a, b);
      Map<String, Object> annA = a.item(b, "change", "Ann");
      check(annA != null && !Boolean.TRUE.equals(annA.get("conflict")), "Ann's new job title should be 'changed by them'");
      if (annA != null) a.decide(annA, true, Collections.singletonList("JobTitle"), false);
      check("Team leader".equals(a.rec("Ann").get("JobTitle")), "Ann's job title not taken");
      settle(a, b);
      check(a.items(b).isEmpty() && b.items(a).isEmpty(), "nothing to review after Ann's change");

      // --- Conflict: Cy's phone changed on BOTH sides since the baseline. ---
      a.rec("Cy").put("Phone", "0311");
      b.rec("Cy").put("Phone", "0322");
      settle(a, b);
      Map<String, Object> cyA = a.item(b, "change", "Cy"), cyB = b.item(a, "change", "Cy");
      check(cyA != null && Boolean.TRUE.equals(cyA.get("conflict")), "A should see Cy's phone as a conflict");
      check(cyB != null && Boolean.TRUE.equals(cyB.get("conflict")), "B should see Cy's phone as a conflict");
      // Confirming with an empty field list keeps A's own phone, yet it still records a decision.
      // B's item stays open until B decides for itself.
      if (cyA != null) a.decide(cyA, true, Collections.<String>emptyList(), false);      // keep A's phone
      settle(a, b);
      Map<String, Object> cyB2 = b.item(a, "change", "Cy");
      check(cyB2 != null, "B should still have Cy to decide");
      if (cyB2 != null) b.decide(cyB2, true, Collections.singletonList("Phone"), false);  // take A's
      settle(a, b);
      check("0311".equals(a.rec("Cy").get("Phone")) && "0311".equals(b.rec("Cy").get("Phone")),
            "Cy's phone should be A's at both");
      check(a.items(b).isEmpty() && b.items(a).isEmpty(), "nothing to review after Cy");

      // --- A photo travels with the record: a new photo at A is offered to B as a change. ---
      byte[] png = new byte[3000];
      // A fixed seed makes the 3000 photo bytes identical on every run.
      new Random(7).nextBytes(png);
      a.setPhoto(Sharing.s(a.rec("Ann").get("_key")), png);
      settle(a, b);
      Map<String, Object> ph = b.item(a, "change", "Ann");
      check(ph != null && ph.get("photo") instanceof Map, "B should be offered Ann's new photo");
      if (ph != null) b.decide(ph, true, Collections.<String>emptyList(), true);          // take the picture
      settle(a, b);
      check(b.items(a).isEmpty() && a.items(b).isEmpty(), "nothing to review after the photo");

      // --- A removes Dee: B is asked whether to delete her, and says NO - she must not come back. ---
      a.recs.removeIf(r -> "Dee".equals(r.get("FirstName")));
      settle(a, b);
      Map<String, Object> dee = b.item(a, "delete", "Dee");
      check(dee != null, "B should be asked about Dee's deletion");
      if (dee != null) b.decide(dee, false, null, false);                                  // keep her
      settle(a, b);
      check(a.items(b).isEmpty(), "Dee kept at B must not be offered to A again: " + a.items(b));
      check(b.rec("Dee") != null, "B kept Dee");

      // --- B adds Eve: A is asked, and SAYING NO must stick (no endless re-offer). ---
      b.add("E9", "Eve", "Elm", "Cleaner", "0900");
      settle(a, b);
      Map<String, Object> eve = a.item(b, "new", "Eve");
      check(eve != null, "A should be offered Eve");
      if (eve != null) a.decide(eve, false, null, false);                                  // decline her
      // Editing Eve after A declined her must not reopen the offer.
      b.rec("Eve").put("Phone", "0999");                                  // and B tidies her up afterwards
      settle(a, b);
      check(a.item(b, "new", "Eve") == null, "Eve was turned down - not offered again");

      // --- Tamper: a package altered in transit must be refused, and must not poison the baseline. ---
      b.rec("Bob").put("Phone", "0201");
      byte[] pc = b.send(a);
      check(pc != null, "Bob's change should be sent");
      if (pc != null) {
        byte[] bad = pc.clone();
        // Flipping the lowest bit of a byte five from the end changes the package after it was
        // committed; receive must report it as not ok rather than accept it.
        bad[bad.length - 5] ^= 0x01;
        // Called directly instead of through Side.receive, which would throw on the refusal and
        // end the run before the checks that follow.
        Map<String, Object> rBad = Sharing.receive(a.conn, a.src, b.pid, bad, a.recs, FIELDS, true);
        check(!Boolean.TRUE.equals(rBad.get("ok")), "a tampered package must be refused");
        // The real package still works after the tampered one was refused.
        a.receive(b, pc);
        check(a.item(b, "change", "Bob") != null, "the real package is accepted after the tampered one");
        // And the same again is recognised, not re-listed.
        Map<String, Object> r2 = a.receive(b, pc);
        check(Boolean.TRUE.equals(r2.get("dup")), "the same package twice is recognised");
      }
      check(count(a.items(b), "new") == 0, "no duplicates offered: " + a.items(b));
    } catch (Throwable t) {
      // An exception counts as the failure only if no check has failed already.
      if (fail == null) fail = t.toString();
    } finally {
      // Close errors are ignored so they cannot replace the reported failure.
      for (Side s : new Side[]{a, b}) try { if (s != null) s.conn.close(); } catch (Exception ignore) { }
    }
    return fail == null ? "" : fail;
  }

  public static void main(String[] args) {
    String r = run();
    System.out.println(r.isEmpty() ? "SHARING SELF-TEST PASSED" : "SHARING SELF-TEST FAILED: " + r);
  }
}
