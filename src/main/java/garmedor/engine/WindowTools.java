/*
 * Adds edge-and-corner resizing to an undecorated JavaFX window without compiling against JavaFX:
 * every class and method is looked up through the window's own class loader and called by
 * reflection. edgeResize builds a single EventHandler as a dynamic proxy and installs it as a
 * scene filter for all mouse events. Across events the handler shares two arrays, the geometry
 * captured on press and the grabbed-edge mask, so a press on an edge must come before the drags it
 * drives, and a release clears it.
 */
package garmedor.engine;

import java.lang.reflect.Proxy;

/**
 * Window helpers for undecorated (transparent) JavaFX windows. JavaFX is reached through
 * reflection, as everywhere in the engine.
 */
final class WindowTools {
    private WindowTools() {}

    /**
     * Lets the window be resized by dragging any edge or corner within margin pixels of the
     * scene's border. window is a javafx Stage, or a form object with a public field "stage".
     */
    static void edgeResize(Object window, double margin) throws Exception {
        ClassLoader cl = window.getClass().getClassLoader();
        Class<?> winC = Class.forName("javafx.stage.Window", true, cl);
        // A javafx Window is used as is; any other object must have a public "stage" field, or
        // getField throws NoSuchFieldException out of edgeResize.
        Object stage = winC.isInstance(window) ? window : window.getClass().getField("stage").get(window);
        Object scene = winC.getMethod("getScene").invoke(stage);
        Class<?> h = Class.forName("javafx.event.EventHandler", true, cl);
        Class<?> cursorC = Class.forName("javafx.scene.Cursor", true, cl);
        // Index 0 and 1 hold the pointer's screen x and y at the press, and 2 to 5 hold the
        // stage's x, y, width and height at that moment.
        double[] start = new double[6];
        int[] edge = { 0 };    // 1 left, 2 right, 4 top, 8 bottom
        // The proxy also answers hashCode, equals and toString, so the scene can keep and compare
        // it like any handler.
        Object handler = Proxy.newProxyInstance(h.getClassLoader(), new Class<?>[] { h }, (proxy, method, a) -> {
            if (!method.getName().equals("handle") || a == null || a.length != 1)
                return switch (method.getName()) {
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == a[0];
                    case "toString" -> "EdgeResize";
                    default -> null;
                };
            Object ev = a[0];
            String type = String.valueOf(call(ev, "getEventType"));
            double x = (Double) call(ev, "getSceneX"), y = (Double) call(ev, "getSceneY");
            double w = (Double) call(scene, "getWidth"), hh = (Double) call(scene, "getHeight");
            // Left is tested before right and top before bottom, so at most one of each pair is
            // set; for example margin 6 in an 800 by 600 scene with the pointer at 3, 597 gives 1
            // | 8 = 9, the bottom-left corner.
            int at = (x < margin ? 1 : x > w - margin ? 2 : 0) | (y < margin ? 4 : y > hh - margin ? 8 : 0);
            switch (type) {
                case "MOUSE_MOVED" -> {
                    // Mask 9 builds "S" + "W", which selects Cursor.SW_RESIZE; mask 0 builds ""
                    // and selects DEFAULT.
                    String c = ((at & 4) != 0 ? "N" : (at & 8) != 0 ? "S" : "") + ((at & 1) != 0 ? "W" : (at & 2) != 0 ? "E" : "");
                    scene.getClass().getMethod("setCursor", cursorC).invoke(scene,
                            cursorC.getField(c.isEmpty() ? "DEFAULT" : c + "_RESIZE").get(null));
                }
                case "MOUSE_PRESSED" -> {
                    // The mask is stored even when it is 0, so a press inside the content leaves
                    // later drags inactive and passes through unconsumed.
                    edge[0] = at;
                    if (at == 0) return null;
                    start[0] = (Double) call(ev, "getScreenX");
                    start[1] = (Double) call(ev, "getScreenY");
                    String[] g = { "getX", "getY", "getWidth", "getHeight" };
                    for (int i = 0; i < 4; i++) start[i + 2] = (Double) call(stage, g[i]);
                    call(ev, "consume");
                }
                case "MOUSE_DRAGGED" -> {
                    if (edge[0] == 0) return null;
                    double dx = (Double) call(ev, "getScreenX") - start[0], dy = (Double) call(ev, "getScreenY") - start[1];
                    // The smallest size is the larger of three margins and the stage's own
                    // minimum, for example 18 for a margin of 6.
                    double minW = Math.max(margin * 3, (Double) call(stage, "getMinWidth"));
                    double minH = Math.max(margin * 3, (Double) call(stage, "getMinHeight"));
                    double nx = start[2], ny = start[3], nw = start[4], nh = start[5];
                    // Dragging the left edge keeps the right edge fixed: from x 100 and width 400,
                    // a dx of -50 gives width 450 and x 100 + 400 - 450 = 50.
                    if ((edge[0] & 1) != 0) { nw = Math.max(minW, start[4] - dx); nx = start[2] + start[4] - nw; }
                    if ((edge[0] & 2) != 0) nw = Math.max(minW, start[4] + dx);
                    if ((edge[0] & 4) != 0) { nh = Math.max(minH, start[5] - dy); ny = start[3] + start[5] - nh; }
                    if ((edge[0] & 8) != 0) nh = Math.max(minH, start[5] + dy);
                    String[] s = { "setX", "setY", "setWidth", "setHeight" };
                    double[] v = { nx, ny, nw, nh };
                    // Every drag sets all four values from the press-time geometry rather than
                    // adding to the current size, so rounding does not pile up.
                    for (int i = 0; i < 4; i++) winC.getMethod(s[i], double.class).invoke(stage, v[i]);
                    call(ev, "consume");
                }
                case "MOUSE_RELEASED" -> {
                    // Only a release that ends a resize is consumed; any other release reaches the
                    // content.
                    if (edge[0] != 0) call(ev, "consume");
                    edge[0] = 0;
                }
                default -> { }
            }
            return null;
        });
        Class<?> etC = Class.forName("javafx.event.EventType", true, cl);
        // MouseEvent.ANY covers the moved, pressed, dragged and released types the handler
        // switches on.
        Object any = Class.forName("javafx.scene.input.MouseEvent", true, cl).getField("ANY").get(null);
        // A filter sees the press before the window's own content, so an edge drag never also
        // moves the window or reaches a control.
        scene.getClass().getMethod("addEventFilter", etC, h).invoke(scene, any, handler);
    }

    /**
     * The public no-argument method is found on the runtime class, and primitive results come back
     * boxed, hence the Double casts.
     */
    private static Object call(Object o, String name) throws Exception {
        return o.getClass().getMethod(name).invoke(o);
    }
}
