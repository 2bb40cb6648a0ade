// Stand-in for the B4J runtime, written from the callers: the cross-platform view type and its XUI helper.
package anywheresoftware.b4a.objects;

import anywheresoftware.b4a.AbsObjectWrapper;

public class B4XViewWrapper extends AbsObjectWrapper<Object> {

    public static class XUI {
        private static String defaultFolder = System.getProperty("user.dir");

        /** On Windows the data folder is %APPDATA%\name; elsewhere it stays the working folder. */
        public static void SetDataFolder(String name) {
            String appData = System.getenv("APPDATA");
            if (System.getProperty("os.name", "").toLowerCase().startsWith("windows") && appData != null) {
                java.io.File f = new java.io.File(appData, name);
                f.mkdirs();
                defaultFolder = f.toString();
            }
        }

        public static String getDefaultFolder() {
            return defaultFolder;
        }
    }
}
