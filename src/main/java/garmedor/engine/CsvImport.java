package garmedor.engine;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * CSV import: read a CSV file (any encoding, any separator), guess what each column
 * holds, and load it into a SQLite database - one table, with photo files stored
 * as BLOBs.
 *
 *   - peek(...)  parse the file, detecting the encoding and separator, the
 *                headings, a small sample of rows, and a per-column type guess
 *                (TEXT / INTEGER / REAL / DATE / PHOTO).
 *   - tableInfo  read an existing table's columns and row count.
 *   - build(...) background job - copy the chosen columns into the database. Photo
 *                columns are read from the named files (relative to the CSV's
 *                folder unless absolute) into BLOBs.
 *   - poll()     progress of the background job.
 *
 * The columns and their types arrive as a JSON array.
 */
public final class CsvImport {
  private CsvImport() {}

  /** Date layouts a column might use, most specific first (day-first is assumed for
   *  ambiguous dd/MM dates). */
  static final String[] DATE_IN = {"yyyy-MM-dd", "dd/MM/yyyy", "d/M/yyyy", "dd-MM-yyyy",
      "dd.MM.yyyy", "yyyy/MM/dd", "dd/MM/yy", "yyyy-MM-dd HH:mm:ss", "dd/MM/yyyy HH:mm", "dd/MM/yyyy HH:mm:ss", "d MMM yyyy", "dd MMM yyyy"};

  // ---------------- encoding and separators ----------------

  /** Pick the charset for the raw file bytes, using the forced encoding if one was
   *  asked for ("auto" or blank = detect). */
  static Charset charsetOf(byte[] data, String forced) {
    // An unknown forced name makes Charset.forName throw, which the caller's catch reports as an
    // error.
    if (forced != null && !forced.isEmpty() && !forced.equalsIgnoreCase("auto")) return Charset.forName(forced);
    // A byte-order mark names the encoding outright.
    if (data.length >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB && (data[2] & 0xFF) == 0xBF) return StandardCharsets.UTF_8;
    if (data.length >= 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xFE) return StandardCharsets.UTF_16LE;
    if (data.length >= 2 && (data[0] & 0xFF) == 0xFE && (data[1] & 0xFF) == 0xFF) return StandardCharsets.UTF_16BE;
    // No mark: strict UTF-8 (multi-byte sequences don't occur by accident), else
    // windows-1252.
    try {
      // Decodes the whole file strictly; plain ASCII passes and is read as UTF-8.
      StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data));
      return StandardCharsets.UTF_8;
    } catch (CharacterCodingException e) {
      return Charset.forName("windows-1252");
    }
  }

  /** Text with a byte-order mark (a UTF-16 file still carries U+FEFF once decoded)
   *  stripped off, so it can't leak into the first heading. */
  static String text(byte[] data, Charset cs) {
    String s = new String(data, cs);
    // Java's UTF-8 decoder keeps the U+FEFF mark, so it is stripped here after decoding.
    return (!s.isEmpty() && s.charAt(0) == '\uFEFF') ? s.substring(1) : s;
  }

  /** Most likely separator: the one giving the most lines of the same width. */
  static char detectDelimiter(String text) {
    char[] candidates = {',', ';', '\t', '|'};
    char best = ',';
    int bestScore = 0;
    for (char d : candidates) {
      // Look only at the first 20 lines, ignoring separators inside quotes.
      List<List<String>> rows = parse(text, d, 20);
      if (rows.isEmpty()) continue;
      int width = rows.get(0).size();
      if (width < 2) continue;
      int consistent = 0;
      for (List<String> r : rows) if (r.size() == width) consistent++;
      // Consistency outweighs width. For example, 20 matching lines of width 3 score 20003, which
      // beats 19 matching lines of width 10 at 19010. On an equal score the earlier candidate
      // stays, and ',' is used when no candidate gives at least two columns.
      int score = consistent * 1000 + width;          // consistency first, then width
      if (score > bestScore) { bestScore = score; best = d; }
    }
    return best;
  }

  // ---------------- record parsing ----------------

  /** Parse CSV text into rows of fields, honouring quoted fields (separators, line
   *  breaks and "" escapes). Stops after maxRows rows if maxRows > 0 (preview). */
  static List<List<String>> parse(String text, char delim, int maxRows) {
    List<List<String>> rows = new ArrayList<>();
    List<String> row = new ArrayList<>();
    StringBuilder field = new StringBuilder();
    boolean quoted = false;
    boolean inField = false;
    int n = text.length();
    for (int i = 0; i < n; i++) {
      char c = text.charAt(i);
      if (quoted) {
        if (c == '"') {
          // Inside quotes, a doubled quote stands for one quote. A single quote ends the quoting,
          // and any text after it is appended to the same field.
          if (i + 1 < n && text.charAt(i + 1) == '"') { field.append('"'); i++; } else quoted = false;
        } else field.append(c);
        continue;
      }
      // A quote opens a quoted field only as the field's first character. Elsewhere it is kept
      // literally.
      if (c == '"' && field.length() == 0) { quoted = true; inField = true; continue; }
      if (c == delim) { row.add(field.toString()); field.setLength(0); inField = true; continue; }
      if (c == '\r' || c == '\n') {
        if (c == '\r' && i + 1 < n && text.charAt(i + 1) == '\n') i++;
        row.add(field.toString()); field.setLength(0);
        // A line with no separator, no quote and no text is dropped, but a line holding just "" is
        // kept as one empty field.
        if (inField || row.size() > 1 || !row.get(0).isEmpty()) rows.add(row);   // skip blank lines
        row = new ArrayList<>();
        inField = false;
        if (maxRows > 0 && rows.size() >= maxRows) return rows;
        continue;
      }
      field.append(c); inField = true;
    }
    // Keeps a last row without a trailing line break. A file ending in a line break adds no extra
    // empty row.
    if (inField || field.length() > 0 || !row.isEmpty()) { row.add(field.toString()); rows.add(row); }
    return rows;
  }

  /** The fully parsed file: its rows plus how it was understood. */
  static final class Csv {
    String encoding;
    String delimiter;                 // the separator as a display string ("tab" for \t)
    List<List<String>> rows = new ArrayList<>();
  }

  /** Read a file into rows, detecting (or using the forced) encoding and separator. */
  static Csv read(String path, String forcedEnc, String forcedDelim) throws IOException {
    byte[] data = Files.readAllBytes(Paths.get(path));
    Charset cs = charsetOf(data, forcedEnc);
    String text = text(data, cs);
    Csv csv = new Csv();
    csv.encoding = cs.name();
    char delim;
    if (forcedDelim == null || forcedDelim.isEmpty() || forcedDelim.equalsIgnoreCase("auto")) {
      delim = detectDelimiter(text);
    } else if (forcedDelim.equalsIgnoreCase("tab") || forcedDelim.equals("\\t")) {
      delim = '\t';
    } else {
      // Only the first character of a forced separator is used.
      delim = forcedDelim.charAt(0);
    }
    csv.delimiter = delim == '\t' ? "tab" : String.valueOf(delim);
    csv.rows = parse(text, delim, 0);
    return csv;
  }

  // ---------------- type guessing ----------------

  /** The date as yyyy-MM-dd, or null if the value isn't a date in any known layout. */
  static String isoDate(String v) {
    String s = v.trim();
    if (s.isEmpty()) return null;
    for (String pat : DATE_IN) {
      try {
        SimpleDateFormat f = new SimpleDateFormat(pat, Locale.UK);
        f.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date d = f.parse(s, pos);
        // With a ParsePosition, parse returns null on failure instead of throwing. Non-lenient
        // parsing also rejects impossible days such as 31/02.
        if (d == null || pos.getIndex() != s.length()) continue;     // trailing junk = not this layout
        Calendar c = Calendar.getInstance(); c.setTime(d);
        int y = c.get(Calendar.YEAR);
        // Rejects years a four-digit layout reads from short input. For example, "20-05-12" under
        // yyyy-MM-dd gives year 20, so later layouts get a turn.
        if (y < 1900 || y > 2200) continue;
        return new SimpleDateFormat("yyyy-MM-dd").format(d);
      } catch (Exception ignore) {}
    }
    return null;
  }

  static boolean isInt(String v) {
    // At most 18 digits, so the value always fits in a long. A leading zero is refused except for
    // a lone "0".
    return v.matches("-?\\d{1,18}") && (v.length() <= 1 || !v.startsWith("0"));  // keep codes like 0042 as text
  }

  static boolean isNum(String v) {
    // No exponent or leading '+'. "0.5" is accepted, "00.5" isn't.
    return v.matches("-?\\d+([.]\\d+)?") && (v.length() <= 1 || !v.startsWith("0") || v.startsWith("0."));
  }

  static boolean photoName(String name) {
    String n = name.toLowerCase().replaceAll("[^a-z0-9]", "");
    return n.contains("photo") || n.contains("picture") || n.contains("image") || n.equals("img") || n.contains("headshot");
  }

  /** True when a value names an image file, whatever the column is called. */
  static boolean looksLikeImageFile(String v) {
    String s = v.trim().toLowerCase();
    return s.endsWith(".jpg") || s.endsWith(".jpeg") || s.endsWith(".png") || s.endsWith(".bmp") || s.endsWith(".gif");
  }

  /** Guess a column's type from its heading and data values: PHOTO for image-file
   *  names, then DATE, INTEGER, REAL, else TEXT. Columns named like IDs and
   *  phone/card numbers are kept as text even when all digits. */
  static String guessType(String heading, List<String> values) {
    int nonBlank = 0, ints = 0, nums = 0, dates = 0, images = 0;
    for (String v : values) {
      String s = v.trim();
      if (s.isEmpty()) continue;
      nonBlank++;
      if (isInt(s)) ints++;
      if (isNum(s)) nums++;
      if (looksLikeImageFile(s)) images++;
      else if (isoDate(s) != null) dates++;
    }
    if (nonBlank == 0) return "TEXT";
    // Mostly image files, or photo-named and at least one - a photo column, even
    // when some rows are blank or mislabelled.
    if (images * 10 >= nonBlank * 8 || (photoName(heading) && images > 0)) return "PHOTO";
    if (dates == nonBlank) return "DATE";
    String h = heading.toLowerCase().replaceAll("[^a-z0-9]", "");
    // Matches headings such as "StaffID", "EmployeeNo" or "Mobile Phone" once punctuation and case
    // are removed.
    boolean idLike = h.endsWith("id") || h.endsWith("no") || h.endsWith("number") || h.contains("phone") || h.contains("mobile") || h.contains("card");
    if (!idLike) {
      if (ints == nonBlank) return "INTEGER";
      if (nums == nonBlank) return "REAL";
    }
    return "TEXT";
  }

  /** Turn a CSV heading into something that is a safe SQL identifier: letters,
   *  numbers and single underscores, not starting with a digit. */
  public static String cleanName(String heading) {
    // Example: " 2nd  Name! " becomes "2nd_Name", then "C2nd_Name". A null or blank heading
    // becomes "Column".
    String n = heading == null ? "" : heading.trim().replaceAll("[^A-Za-z0-9_]+", "_").replaceAll("_+", "_").replaceAll("^_|_$", "");
    if (n.isEmpty()) n = "Column";
    if (Character.isDigit(n.charAt(0))) n = "C" + n;
    return n;
  }

  // ---------------- preview ----------------

  /** Parse the file and summarise it: delimiter, headings, the first rows, and each
   *  column's guessed type, non-blank count and example. */
  public static String peek(String path, String forcedEnc, String forcedDelim, boolean hasHeader, int sample) {
    Map<String, Object> res = new LinkedHashMap<>();
    try {
      File f = new File(path);
      if (!f.isFile()) throw new FileNotFoundException("the file was not found: " + path);
      // The whole file is read into memory, so its size is checked first.
      if (f.length() > 512L * 1024 * 1024) throw new IOException("the file is larger than 512 MB");
      Csv csv = read(path, forcedEnc, forcedDelim);
      if (csv.rows.isEmpty()) throw new IOException("the file is empty");
      int maxCols = 0;
      for (List<String> r : csv.rows) maxCols = Math.max(maxCols, r.size());
      // Hundreds of columns usually means the wrong separator or a file that isn't CSV.
      if (maxCols > 500) throw new IOException("the file has " + maxCols + " columns - is it really a CSV file?");

      // Headings: blank names get a positional fallback and duplicates a suffix, so
      // every heading is unambiguous.
      List<String> headings = new ArrayList<>();
      List<String> head = csv.rows.get(0);
      Set<String> seen = new HashSet<>();
      for (int c = 0; c < maxCols; c++) {
        String h = hasHeader && c < head.size() ? head.get(c).trim() : "";
        if (h.isEmpty()) h = "Column" + (c + 1);
        String base = h, unique = h;
        // Case-insensitive: "Name" then "name" gives "Name" and "name_2". A fallback such as
        // Column2 clashing with a real heading is suffixed the same way.
        for (int i = 2; seen.contains(unique.toLowerCase()); i++) unique = base + "_" + i;
        seen.add(unique.toLowerCase());
        headings.add(unique);
      }

      int startRow = hasHeader ? 1 : 0;
      List<List<String>> sampleRows = new ArrayList<>();
      // Per-column accumulators for the whole file (so type and non-blank count reflect all rows).
      List<List<String>> colVals = new ArrayList<>();
      for (int c = 0; c < maxCols; c++) colVals.add(new ArrayList<>());
      for (int r = startRow; r < csv.rows.size(); r++) {
        List<String> row = csv.rows.get(r);
        // Short rows are padded with "" so every column list has one entry per data row.
        for (int c = 0; c < maxCols; c++) colVals.get(c).add(c < row.size() ? row.get(c) : "");
        if (sampleRows.size() < sample) {
          List<String> padded = new ArrayList<>(row);
          while (padded.size() < maxCols) padded.add("");
          sampleRows.add(padded);
        }
      }

      List<Object> columns = new ArrayList<>();
      for (int c = 0; c < maxCols; c++) {
        List<String> vals = colVals.get(c);
        int nonBlank = 0;
        Set<String> distinct = new HashSet<>();
        String example = "";
        for (String v : vals) {
          String s = v.trim();
          if (s.isEmpty()) continue;
          nonBlank++;
          distinct.add(s);
          if (example.isEmpty()) example = s.length() > 60 ? s.substring(0, 60) + "..." : s;
        }
        Map<String, Object> col = new LinkedHashMap<>();
        col.put("heading", headings.get(c));
        col.put("name", cleanName(headings.get(c)));
        col.put("type", guessType(headings.get(c), vals));
        col.put("filled", nonBlank);
        col.put("distinct", distinct.size());
        col.put("example", example);
        columns.add(col);
      }

      res.put("ok", true); res.put("error", "");
      res.put("encoding", csv.encoding);
      res.put("delimiter", csv.delimiter);
      res.put("rows", csv.rows.size() - startRow);
      res.put("headings", headings);
      res.put("sample", sampleRows);
      res.put("columns", columns);
    } catch (Throwable t) {
      res.put("ok", false);
      res.put("error", t.getMessage() == null ? t.toString() : t.getMessage());
    }
    return LicJson.str(res);
  }

  // ---------------- existing table inspection ----------------

  /** Does the database already hold a table with this name, and which columns does
   *  it have? */
  public static String tableInfo(String db, String table) {
    Map<String, Object> res = new LinkedHashMap<>();
    res.put("exists", false); res.put("columns", new ArrayList<>()); res.put("rows", 0);
    File f = new File(db);
    if (!f.isFile()) return LicJson.str(res);
    try {
      Class.forName("org.sqlite.JDBC");
      try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + f.getAbsolutePath());
           Statement st = conn.createStatement()) {
        List<String> cols = (List<String>) res.get("columns");
        try (ResultSet rs = st.executeQuery("PRAGMA table_info(" + q(cleanName(table)) + ")")) {
          while (rs.next()) cols.add(rs.getString("name"));
        }
        if (!cols.isEmpty()) {
          res.put("exists", true);
          try (ResultSet rs = st.executeQuery("SELECT count(*) FROM " + q(cleanName(table)))) {
            if (rs.next()) res.put("rows", rs.getLong(1));
          }
        }
      }
    } catch (Exception e) { res.put("error", e.getMessage()); }
    return LicJson.str(res);
  }

  // ---------------- background job ----------------

  private static volatile boolean running;
  private static volatile long done, total;
  private static volatile String result = "";

  /** Progress: [running, processed, total, resultJson]. */
  public static List<Object> poll() {
    // The fields are read one by one, so the four values may come from slightly different moments.
    // The result stays blank until the job ends.
    return new ArrayList<>(Arrays.asList(running, done, total, running ? "" : result));
  }

  /** Start the load (a daemon thread - an import can be large). Returns false if one
   *  is already running. */
  public static synchronized boolean build(String path, String forcedEnc, String forcedDelim,
                                           boolean hasHeader, String columnsJson, String keyHeading,
                                           String db, String table, String mode, String extraKeep) {
    // The method is synchronized, so two callers can't both pass this check and start two jobs.
    if (running) return false;
    running = true; done = 0; total = 0; result = "";
    Thread t = new Thread(() -> {
      Map<String, Object> res;
      try {
        res = buildNow(path, forcedEnc, forcedDelim, hasHeader, columnsJson, keyHeading, db, table, mode, extraKeep);
      } catch (Throwable th) {
        res = new LinkedHashMap<>();
        res.put("ok", false);
        res.put("error", th.getMessage() == null ? th.toString() : th.getMessage());
        Diagnostics.write("[Import] CSV import failed: " + res.get("error"));
      }
      result = LicJson.str(res);
      // Cleared after result is written, so a poll that sees running false also sees the finished
      // result.
      running = false;
    }, "csv-import");
    t.setDaemon(true);
    t.start();
    return true;
  }

  /**
   * Doubles embedded quotes: a"b becomes "a""b".
   */
  static String q(String ident) { return "\"" + ident.replace("\"", "\"\"") + "\""; }

  /** The load itself. mode: "replace" drops and recreates the table, "new" refuses
   *  to touch an existing table; otherwise an existing table is kept and rows are
   *  added by the key column. extraKeep is a comma-separated list of further TEXT
   *  columns the table should have. */
  static Map<String, Object> buildNow(String path, String forcedEnc, String forcedDelim, boolean hasHeader,
          String columnsJson, String keyHeading, String db, String table, String mode, String extraKeep) throws Exception {
    long t0 = System.currentTimeMillis();
    Class.forName("org.sqlite.JDBC");

    // The chosen columns: [{name,type,src,...}] where src is the index of the
    // CSV column. Normalise names and find the key column.
    Object chosenObj = LicJson.parse(columnsJson);
    if (!(chosenObj instanceof List) || ((List<?>) chosenObj).isEmpty()) throw new IllegalArgumentException("no columns chosen");
    List<Map<String, Object>> columns = new ArrayList<>();
    Set<String> colNames = new HashSet<>();
    for (Object o : (List<?>) chosenObj) {
      Map<String, Object> c = LicJson.map(o);
      String name = cleanName(LicJson.s(c, "name"));
      // Checked after cleaning, so "First Name" and "First-Name" clash as First_Name.
      if (!colNames.add(name.toLowerCase())) throw new IllegalArgumentException("two columns are called " + name);
      c.put("name", name);
      columns.add(c);
    }
    String tbl = cleanName(table);
    String key = keyHeading == null || keyHeading.isEmpty() ? "" : cleanName(keyHeading);
    boolean rowIdKey = key.isEmpty();
    if (rowIdKey) {
      // No natural key wanted - rows get a fresh automatic id, and re-running the
      // import simply appends. The id column's name avoids a chosen column
      // already called rowid.
      key = colNames.contains("rowid") ? "Row_ID" : "RowID";
    } else if (!colNames.contains(key.toLowerCase())) {
      throw new IllegalArgumentException("the key column " + key + " is not one of the columns");
    }
    int keyPos = -1;
    for (int i = 0; i < columns.size(); i++) if (LicJson.s(columns.get(i), "name").equalsIgnoreCase(key)) keyPos = i;

    List<String> keep = new ArrayList<>();
    if (extraKeep != null) for (String n : extraKeep.split(",")) if (!n.trim().isEmpty() && !colNames.contains(cleanName(n).toLowerCase())) keep.add(cleanName(n));

    Csv csv = read(path, forcedEnc, forcedDelim);
    int startRow = hasHeader ? 1 : 0;
    total = Math.max(0, csv.rows.size() - startRow);
    // Absolute first, so a bare file name still has a parent folder.
    File baseDir = new File(path).getAbsoluteFile().getParentFile();

    File dbFile = new File(db);
    // Creates missing folders so SQLite can create the database file.
    if (dbFile.getParentFile() != null) dbFile.getParentFile().mkdirs();

    int added = 0, updated = 0, missingKey = 0, duplicates = 0, photos = 0, missingPhotos = 0, badDates = 0, badNums = 0;
    List<String> notes = new ArrayList<>();

    try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath())) {
      // Waits up to 15 s for locks held by other connections instead of failing at once.
      try (Statement st = conn.createStatement()) { st.execute("PRAGMA busy_timeout = 15000"); }
      boolean exists;
      try (ResultSet rs = conn.getMetaData().getTables(null, null, tbl, new String[]{"TABLE"})) { exists = rs.next(); }
      if (exists && mode.equals("new")) throw new IllegalStateException("the database already has a table called " + tbl);

      // With auto-commit off, rows go in batches committed every 500. A DROP or CREATE is
      // committed together with the first batch.
      conn.setAutoCommit(false);
      Set<String> present = new HashSet<>();
      if (exists && mode.equals("replace")) {
        try (Statement st = conn.createStatement()) { st.execute("DROP TABLE " + q(tbl)); }
        exists = false;
      }
      if (!exists) {
        StringBuilder ddl = new StringBuilder("CREATE TABLE " + q(tbl) + " (");
        if (rowIdKey) ddl.append(q(key)).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        for (int i = 0; i < columns.size(); i++) {
          Map<String, Object> c = columns.get(i);
          String name = LicJson.s(c, "name");
          ddl.append(i == 0 ? "" : ", ").append(q(name)).append(' ').append(sqlType(LicJson.s(c, "type")));
          // The natural key becomes the primary key, which also satisfies the ON CONFLICT target.
          if (!rowIdKey && name.equalsIgnoreCase(key)) ddl.append(" PRIMARY KEY");
        }
        for (String n : keep) ddl.append(", ").append(q(n)).append(" TEXT");
        ddl.append(")");
        try (Statement st = conn.createStatement()) { st.execute(ddl.toString()); }
        for (Map<String, Object> c : columns) present.add(LicJson.s(c, "name").toLowerCase());
      } else {
        // Merge into the existing table: add any chosen columns it doesn't have yet,
        // and make sure its key is enforced as unique so rows can be matched by it.
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("PRAGMA table_info(" + q(tbl) + ")")) {
          while (rs.next()) present.add(rs.getString("name").toLowerCase());
        }
        // Appending to an existing table by automatic id needs that id column to exist already.
        if (rowIdKey && !present.contains(key.toLowerCase()))
          throw new IllegalStateException("the table has no " + key + " column to add rows by - choose its key column");
        for (Map<String, Object> c : columns) {
          String name = LicJson.s(c, "name");
          if (!present.contains(name.toLowerCase())) {
            try (Statement st = conn.createStatement()) { st.execute("ALTER TABLE " + q(tbl) + " ADD COLUMN " + q(name) + " " + sqlType(LicJson.s(c, "type"))); }
            present.add(name.toLowerCase());
            notes.add("column " + name + " added to the table");
          }
        }
        for (String n : keep) if (!present.contains(n.toLowerCase())) {
          try (Statement st = conn.createStatement()) { st.execute("ALTER TABLE " + q(tbl) + " ADD COLUMN " + q(n) + " TEXT"); }
        }
        if (!rowIdKey) {
          try (Statement st = conn.createStatement()) {
            // SQLite accepts ON CONFLICT(key) only when the key has a unique index or primary key,
            // so one is created here. Creating it fails if the table already repeats a key. IF NOT
            // EXISTS makes a second merge into the same table harmless.
            st.execute("CREATE UNIQUE INDEX IF NOT EXISTS " + q("ux_" + tbl + "_" + key) + " ON " + q(tbl) + " (" + q(key) + ")");
          } catch (SQLException e) {
            throw new IllegalStateException("rows can't be added by " + key + ": the table already holds the same " + key + " more than once");
          }
        }
      }

      // The insert - an upsert keyed on the key column, so a re-import updates rows
      // rather than duplicating them. Auto-id tables just append.
      StringBuilder ic = new StringBuilder("INSERT INTO " + q(tbl) + " (");
      StringBuilder vals = new StringBuilder(), upd = new StringBuilder();
      for (int i = 0; i < columns.size(); i++) {
        String name = LicJson.s(columns.get(i), "name");
        ic.append(i == 0 ? "" : ", ").append(q(name));
        vals.append(i == 0 ? "?" : ", ?");
        // The key itself is never in the update list.
        if (!name.equalsIgnoreCase(key)) upd.append(upd.length() == 0 ? "" : ", ").append(q(name)).append(" = excluded.").append(q(name));
      }
      ic.append(") VALUES (").append(vals).append(")");
      // Example with key ID and one other column: INSERT INTO "T" ("ID", "Name") VALUES (?, ?) ON
      // CONFLICT("ID") DO UPDATE SET "Name" = excluded."Name". When the key is the only column
      // there is nothing to update, so the clause becomes DO NOTHING.
      if (!rowIdKey) ic.append(" ON CONFLICT(").append(q(key)).append(") DO ").append(upd.length() == 0 ? "NOTHING" : "UPDATE SET " + upd);

      // Counting added vs updated needs to know which keys were already in the table.
      Set<String> preExisting = new HashSet<>();
      Set<String> seen = new HashSet<>();
      // Only a merge can meet keys already in the table; a new or replaced table starts empty.
      if (!rowIdKey && mode.equals("merge")) {
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT " + q(key) + " FROM " + q(tbl))) {
          while (rs.next()) preExisting.add(String.valueOf(rs.getString(1)).trim());
        }
      }

      try (PreparedStatement ins = conn.prepareStatement(ic.toString())) {
        for (int r = startRow; r < csv.rows.size(); r++) {
          List<String> row = csv.rows.get(r);
          // Set before the key check so progress also advances over rows that get skipped.
          done = r - startRow + 1;
          if (!rowIdKey) {
            int keySrc = (int) LicJson.l(columns.get(keyPos), "src", -1L);
            String k = keySrc >= 0 && keySrc < row.size() ? row.get(keySrc).trim() : "";
            // Rows with a blank key are not inserted at all.
            if (k.isEmpty()) { missingKey++; continue; }
            // A key repeated within the file counts as a duplicate, but the row is still sent.
            // Under DO UPDATE the later row overwrites the earlier one.
            if (!seen.add(k)) duplicates++;
            else if (preExisting.contains(k)) updated++;
            else added++;
          } else {
            added++;
          }
          for (int i = 0; i < columns.size(); i++) {
            Map<String, Object> c = columns.get(i);
            int src = (int) LicJson.l(c, "src", -1L);
            String v = src >= 0 && src < row.size() ? row.get(src) : "";
            String type = LicJson.s(c, "type");
            String t = v.trim();
            // Blank values become NULL, with a BLOB type hint for photo columns.
            if (t.isEmpty()) { ins.setNull(i + 1, type.equals("PHOTO") ? Types.BLOB : Types.VARCHAR); continue; }
            switch (type) {
              case "INTEGER":
                // The plain digit test also lets through leading-zero values, so 0042 is stored as
                // 42. Anything that doesn't parse is kept as text and counted.
                if (isInt(t) || t.matches("-?\\d{1,18}")) ins.setLong(i + 1, Long.parseLong(t));
                else { ins.setString(i + 1, t); badNums++; }
                break;
              case "REAL":
                // Double.parseDouble also accepts forms such as "1e3".
                try { ins.setDouble(i + 1, Double.parseDouble(t)); }
                catch (NumberFormatException e) { ins.setString(i + 1, t); badNums++; }
                break;
              case "DATE": {
                String iso = isoDate(t);
                // A value that fits no date layout is kept as the original text.
                if (iso == null) { ins.setString(i + 1, t); badDates++; }
                else ins.setString(i + 1, iso);
                break;
              }
              case "PHOTO": {
                byte[] img = readPhoto(t, baseDir);
                if (img == null) { ins.setNull(i + 1, Types.BLOB); missingPhotos++; }
                else { ins.setBytes(i + 1, img); photos++; }
                break;
              }
              default:
                ins.setString(i + 1, v.trim());
            }
          }
          ins.addBatch();
          // done counts skipped keyless rows too, so batches follow file position. Batches already
          // committed stay if a later row fails.
          if (done % 500 == 0) { ins.executeBatch(); conn.commit(); }
        }
        ins.executeBatch();
      }
      conn.commit();
    }

    Map<String, Object> res = new LinkedHashMap<>();
    res.put("ok", true); res.put("error", "");
    res.put("db", dbFile.getAbsolutePath());
    res.put("table", tbl);
    res.put("key", key);
    res.put("rowId", rowIdKey);
    res.put("added", added);
    res.put("updated", updated);
    res.put("noKey", missingKey);
    res.put("duplicates", duplicates);
    res.put("photos", photos);
    res.put("missingPhotos", missingPhotos);
    res.put("badDates", badDates);
    res.put("badNumbers", badNums);
    res.put("notes", notes);
    res.put("ms", System.currentTimeMillis() - t0);
    Diagnostics.write("[Import] " + new File(path).getName() + " -> " + dbFile.getName() + " table " + tbl
        + ": " + added + " added, " + updated + " updated, " + missingKey + " without " + key + ", " + duplicates + " duplicate(s), "
        + photos + " photo(s)" + (missingPhotos > 0 ? ", " + missingPhotos + " photo file(s) not found" : "") + " in " + res.get("ms") + " ms");
    return res;
  }

  static String sqlType(String t) {
    switch (t == null ? "" : t) {
      case "INTEGER": return "INTEGER";
      case "REAL": return "REAL";
      case "PHOTO": return "BLOB";
      default: return "TEXT";
    }
  }

  /** Read a photo by filename - absolute, or relative to the CSV's folder - and
   *  make sure it is a real image. Null if it can't be. */
  static byte[] readPhoto(String name, File baseDir) {
    try {
      File f = new File(name);
      // A relative name is resolved against the CSV's folder, not the working directory.
      if (!f.isAbsolute()) f = new File(baseDir, name);
      if (!f.isFile() || f.length() > 25L * 1024 * 1024) return null;
      byte[] bytes = Files.readAllBytes(f.toPath());
      // ImageIO.read returns null when no reader recognises the data. The stored bytes are the
      // file as read, not re-encoded.
      if (ImageIO.read(new ByteArrayInputStream(bytes)) == null) return null;
      return bytes;
    } catch (Exception e) { return null; }
  }
}
