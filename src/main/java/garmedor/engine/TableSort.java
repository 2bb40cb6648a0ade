package garmedor.engine;

/** Table sorting: engine-side comparators that sort text columns
 *  case-insensitively as text and number/date columns by value, registered on
 *  every column so the click-to-sort header arrows reorder correctly. The sort
 *  itself is JavaFX's (TableView sortOrder); the comparator is the whole point —
 *  plain text compare would sort 10 below 9 and "apple" after "Zebra". */
public final class TableSort {
private TableSort(){}

private static final java.util.regex.Pattern NUM =
    java.util.regex.Pattern.compile("[-+]?\\d{1,15}([.,]\\d+)?");
private static final java.util.regex.Pattern DMY =
    java.util.regex.Pattern.compile("(\\d{1,2})[/.-](\\d{1,2})[/.-](\\d{4})(\\s.*)?");
private static final java.util.regex.Pattern YMD =
    java.util.regex.Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})([ T].*)?");
/**
 * SECONDARY strength ignores case but still separates accents.
 */
private static final java.text.Collator COLLATOR = java.text.Collator.getInstance(java.util.Locale.UK);
static { COLLATOR.setStrength(java.text.Collator.SECONDARY); }   // case-insensitive alphabetic

/** The sortable text of a cell's content, reaching INTO controls: a Labeled
 *  sorts by its text, a container by its last non-empty child.
 *  Strings stored SEP-joined (e.g. 'text SEP colour') sort by their first part. */
static String cellText(Object cell) {
    if (cell == null) return "";
    if (cell instanceof CharSequence) { String s = cell.toString(); int i = s.indexOf('\u001F'); return i >= 0 ? s.substring(0, i) : s; }
    if (cell instanceof Number || cell instanceof Boolean) return cell.toString();
    try {
        Class<?> labeled = Class.forName("javafx.scene.control.Labeled");
        if (labeled.isInstance(cell)) {
            Object t = labeled.getMethod("getText").invoke(cell);
            return t == null ? "" : t.toString();
        }
        Class<?> parent = Class.forName("javafx.scene.Parent");
        if (parent.isInstance(cell)) {            // last NON-empty child
            @SuppressWarnings("unchecked") java.util.List<Object> kids =
                (java.util.List<Object>) parent.getMethod("getChildrenUnmodifiable").invoke(cell);
            String sort = "";
            // Later non-blank children overwrite earlier ones, and whitespace-only children are
            // skipped.
            for (Object k : kids) { String t = cellText(k); if (!t.trim().isEmpty()) { sort = t; } }
            return sort;
        }
    } catch (Exception ignore) {}
    // Other objects, or any reflection failure, fall back to toString().
    return cell.toString();
}

/** The cell value as a number for comparison: plain or decimal (point or comma). */
static Double number(String s) {
    // Accepts up to 15 integer digits and no exponent. A comma is read as a decimal point, so
    // "3,5" is 3.5 and "1,234" is 1.234.
    if (!NUM.matcher(s).matches()) return null;
    try { return Double.valueOf(s.replace(',', '.')); } catch (Exception e) { return null; }
}

/** The cell value as a date for comparison, as a comparable sort key (epoch day):
 *  ISO yyyy-MM-dd (with an optional time tail) and dd/MM/yyyy (also '.' or '-'
 *  separated); null if neither matches or the date is invalid. */
static Long date(String s) {
    try {
        // ISO is tried first. Impossible dates such as 2024-02-30 throw, give null, and so sort as
        // text.
        java.util.regex.Matcher m = YMD.matcher(s);
        if (m.matches()) return java.time.LocalDate.of(Integer.parseInt(m.group(1)),
            Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))).toEpochDay();
        m = DMY.matcher(s);
        // For example, "31/12/2024" is day 31 of month 12, year 2024. Two-digit years don't match.
        if (m.matches()) return java.time.LocalDate.of(Integer.parseInt(m.group(3)),
            Integer.parseInt(m.group(2)), Integer.parseInt(m.group(1))).toEpochDay();
    } catch (Exception ignore) {}
    return null;
}

/** numbers before dates before text; empty cells sort last */
static int compareCells(Object a, Object b) {
    String sa = cellText(a).trim(), sb = cellText(b).trim();
    // The comparator itself puts empty cells after all others, and two empty cells are equal.
    if (sa.isEmpty() || sb.isEmpty()) return sa.isEmpty() == sb.isEmpty() ? 0 : sa.isEmpty() ? 1 : -1;
    Double na = number(sa), nb = number(sb);
    // Dates are only tried for values that aren't numbers, so "2024" sorts as a number.
    Long da = na == null ? date(sa) : null, db = nb == null ? date(sb) : null;
    int ka = na != null ? 0 : da != null ? 1 : 2, kb = nb != null ? 0 : db != null ? 1 : 2;
    if (ka != kb) return Integer.compare(ka, kb);
    // Equal numbers or dates fall through to the text comparison, as with "1.0" and "1,0".
    int r = ka == 0 ? Double.compare(na, nb) : ka == 1 ? Long.compare(da, db) : 0;
    if (r == 0) r = COLLATOR.compare(sa, sb);                       // case-insensitive text
    // The exact comparison gives a fixed order to values that differ only in case, such as "abc"
    // and "ABC".
    return r != 0 ? r : sa.compareTo(sb);                           // exact tie-break
}

static final java.util.Comparator<Object> CELLS = TableSort::compareCells;

@SuppressWarnings("unchecked")
static java.util.List<?> columns(Object table) throws Exception {
    return (java.util.List<?>) table.getClass().getMethod("getColumns").invoke(table);
}

/** Register the smart comparator on every column; clicking a header then sorts correctly. */
@SuppressWarnings("unchecked")
public static void install(Object table) throws Exception {
    // Every column gets the same comparator regardless of its content.
    for (Object col : columns(table))
        col.getClass().getMethod("setComparator", java.util.Comparator.class).invoke(col, CELLS);
}

/** Sort by one column ascending/descending. */
@SuppressWarnings({"unchecked","rawtypes"})
public static void sortBy(Object table, int col, boolean ascending) throws Exception {
    Object column = columns(table).get(col);
    Class<?> sortType = Class.forName("javafx.scene.control.TableColumn$SortType");
    Object dir = Enum.valueOf((Class<Enum>) sortType, ascending ? "ASCENDING" : "DESCENDING");
    column.getClass().getMethod("setSortType", sortType).invoke(column, dir);
    java.util.List<Object> order = (java.util.List<Object>) table.getClass().getMethod("getSortOrder").invoke(table);
    // Clearing first makes this column the only sort key.
    order.clear();
    order.add(column);
}

}
