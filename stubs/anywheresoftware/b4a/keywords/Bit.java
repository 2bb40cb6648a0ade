// Stand-in for the B4J runtime, written from the callers: bit operations and stream helpers.
package anywheresoftware.b4a.keywords;

public class Bit {
    public static byte[] InputStreamToBytes(java.io.InputStream in) throws java.io.IOException {
        try (in) {
            return in.readAllBytes();
        }
    }
}
