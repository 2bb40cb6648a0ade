/*
 * Installs JavaFX table cell factories entirely through reflection and dynamic proxies, so this
 * code compiles without FX classes. install() sets a Callback proxy on one column, and that proxy
 * builds a new TableCell for each call. Each cell carries a ChangeListener proxy on its item and
 * empty properties that calls update(). update() looks up the FX methods once into shared static
 * fields, splits the item text on SEP, and renders it according to the mode string.
 */
package garmedor.engine;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

/** Rich table cells: {@code pill} and {@code status} columns show their value
 *  as a pill, {@code avatar} reads {@code text SEP initial SEP colorHex}; any
 *  other mode shows plain text. Cells use the Studio's pill CSS. Reflective,
 *  so the engine needs no FX dependency; the cell factory and listeners go
 *  through {@link Proxy}. */
public final class TableCells {
private TableCells(){}

/** Object methods for the dispatch proxies: identity equals/hashCode and a plain toString. */
static Object objectMethod(Object p, java.lang.reflect.Method m, Object[] a){
    return switch(m.getName()){
        case "equals" -> p == a[0];
        case "hashCode" -> System.identityHashCode(p);
        case "toString" -> "TableCells$" + Integer.toHexString(System.identityHashCode(p));
        default -> null; };
}
/**
 * The separator between parts of a cell's item text; TableSort.cellText splits on the same
 * character.
 */
public static final char SEP = '\u001F';

  /**
   * The column is fetched by index from getColumns(), so col must be in range. The factory
   * captures mode, and each cell it creates uses that mode.
   */
  public static void install(Object table, int col, String mode) throws Exception {
    Object c = ((java.util.List<?>)table.getClass().getMethod("getColumns").invoke(table)).get(col);
    Class<?> cb = Class.forName("javafx.util.Callback");
    InvocationHandler h = (p, m, a) -> m.getName().equals("call") ? newCell(mode) : objectMethod(p, m, a);
    Object factory = Proxy.newProxyInstance(cb.getClassLoader(), new Class<?>[]{cb}, h);
    c.getClass().getMethod("setCellFactory", cb).invoke(c, factory);
  }

  /** A fresh TableCell that re-renders through update() whenever its item or
   *  empty state changes; the ChangeListener is a proxy. */
  static Object newCell(String mode) throws Exception {
    Class<?> cellCls = Class.forName("javafx.scene.control.TableCell");
    Object cell = cellCls.getConstructor().newInstance();
    Class<?> obs = Class.forName("javafx.beans.value.ObservableValue");
    Class<?> chg = Class.forName("javafx.beans.value.ChangeListener");
    InvocationHandler h = (p, m, a) -> {
      if (m.getName().equals("changed")) { update(cell, mode); return null; }
      return objectMethod(p, m, a); };
    Object lis = Proxy.newProxyInstance(chg.getClassLoader(), new Class<?>[]{chg}, h);
    var add = obs.getMethod("addListener", chg);
    // Both properties are watched: a row can become empty while its item is unchanged, and only
    // the empty property reports that.
    add.invoke(cellCls.getMethod("itemProperty").invoke(cell), lis);
    add.invoke(cellCls.getMethod("emptyProperty").invoke(cell), lis);
    return cell;
  }

  private static java.lang.reflect.Method getItem, isEmpty, setText, setGraphic, setGap, getStyleClass, setStyle;
  private static java.lang.reflect.Constructor<?> newLabel;
  /**
   * The method is synchronized and getItem is assigned last. If any lookup throws, getItem stays
   * null and the next call retries the whole set.
   */
  static synchronized void lookups() throws Exception {
    if (getItem != null) return;
    Class<?> cellCls = Class.forName("javafx.scene.control.TableCell");
    Class<?> labeled = Class.forName("javafx.scene.control.Labeled");
    Class<?> node = Class.forName("javafx.scene.Node");
    Class<?> labelCls = Class.forName("javafx.scene.control.Label");
    isEmpty = cellCls.getMethod("isEmpty");
    setText = labeled.getMethod("setText", String.class);
    setGraphic = labeled.getMethod("setGraphic", node);
    setGap = labeled.getMethod("setGraphicTextGap", double.class);
    getStyleClass = node.getMethod("getStyleClass");
    setStyle = node.getMethod("setStyle", String.class);
    newLabel = labelCls.getConstructor(String.class);
    getItem = cellCls.getMethod("getItem");   // set last: it marks the lookups as done
  }

  static void update(Object cell, String mode) {
    try {
      lookups();
      Object item = getItem.invoke(cell);
      // Clearing both text and graphic stops a reused cell from showing a previous row's content.
      if ((Boolean) isEmpty.invoke(cell) || item == null) {
        setText.invoke(cell, (Object) null); setGraphic.invoke(cell, (Object) null); return;
      }
      // Limit -1 keeps trailing empty parts. Example: "Jane SEP J SEP #16A34A" gives label "Jane",
      // initial "J" and colour "#16A34A".
      String[] parts = item.toString().split(String.valueOf(SEP), -1);
      String label = parts[0];
      switch (mode) {
        case "pill" -> {
          setText.invoke(cell, (Object) null);
          if (label.trim().isEmpty()) { setGraphic.invoke(cell, (Object) null); return; }
          Object pill = label(label, "pill");
          // The pill's background is overridden only when the second part starts with '#'.
          if (parts.length > 1 && parts[1].startsWith("#")) style(pill, "-fx-background-color: " + parts[1] + ";");
          setGraphic.invoke(cell, pill);
        }
        case "status" -> {
          setText.invoke(cell, (Object) null);
          if (label.trim().isEmpty()) { setGraphic.invoke(cell, (Object) null); return; }
          // The style class is "status-" plus the label without spaces; for example "On Hold" gets
          // classes "pill" and "status-OnHold".
          setGraphic.invoke(cell, label(label, "pill status-" + label.replace(" ", "")));
        }
        case "avatar" -> {
          String initial = parts.length > 1 ? parts[1] : "";
          // A missing or non-'#' third part falls back to the blue "#2563EB".
          String hex = parts.length > 2 && parts[2].startsWith("#") ? parts[2] : "#2563EB";
          Object av = label(initial, "pill");
          style(av, "-fx-background-color: " + hex + "; -fx-background-radius: 14; -fx-min-width: 28; -fx-min-height: 28; -fx-max-height: 28; -fx-alignment: center; -fx-padding: 0;");
          setGraphic.invoke(cell, av);
          // The avatar pill is the graphic and the label is the text beside it, 8 px apart.
          setGap.invoke(cell, 8.0);
          setText.invoke(cell, label);
        }
        // Any unrecognised mode shows only the first part as plain text.
        default -> { setGraphic.invoke(cell, (Object) null); setText.invoke(cell, label); }
      }
    } catch (Exception ignore) {}
  }

  static Object label(String text, String cls) throws Exception {
    Object l = newLabel.newInstance(text);
    java.util.List<String> sc = (java.util.List<String>) getStyleClass.invoke(l);
    // Each space-separated class is added separately, and empty pieces from repeated spaces are
    // skipped.
    for (String s : cls.split(" ")) if (!s.isEmpty()) sc.add(s);
    return l;
  }
  /**
   * setStyle replaces the node's whole inline style rather than adding to it.
   */
  static void style(Object node, String css) throws Exception { setStyle.invoke(node, css); }
}
