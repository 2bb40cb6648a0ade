// Stand-in for the B4J HTTP library's request object, written from the callers (httpjob), on java.net.http.
package anywheresoftware.b4h.okhttp;

import anywheresoftware.b4a.AbsObjectWrapper;
import java.net.URI;
import java.net.http.HttpRequest;
import java.time.Duration;

public class OkHttpClientWrapper {
    /** A request being built: method and body are kept until httputils2service sends it. */
    public static class OkHttpRequest extends AbsObjectWrapper<HttpRequest.Builder> {
        public byte[] body;

        public void InitializePost2(String url, byte[] data) {
            setObject(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30)));
            body = data;
        }

        public void SetContentType(String contentType) {
            SetHeader("Content-Type", contentType);
        }

        public void SetHeader(String name, String value) {
            getObject().setHeader(name, value);
        }

        public void setTimeout(int ms) {
            getObject().timeout(Duration.ofMillis(ms));
        }

        public HttpRequest build() {
            return getObject().POST(HttpRequest.BodyPublishers.ofByteArray(body)).build();
        }
    }
}
