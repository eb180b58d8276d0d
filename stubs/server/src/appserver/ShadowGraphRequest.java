// Stands in for the Facebook SDK's connection set-up when it runs on the JVM (Robolectric), so that
// its calls reach the Graph replacement (Graph.java).
package appserver;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The SDK puts every connection in chunked streaming mode, which the JVM's HttpURLConnection
 * takes for a request body: each GET fails before it is sent ("cannot write to a URLConnection if
 * doOutput=false"). This opens the connection without that mode. Registered with
 * shadows=appserver.ShadowGraphRequest and instrumentedPackages=com.facebook.
 */
@Implements(className = "com.facebook.GraphRequest", isInAndroidSdk = false)
public class ShadowGraphRequest {
  @Implementation
  protected static HttpURLConnection createConnection(URL url) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
    return connection;
  }
}
