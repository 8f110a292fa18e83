/*
 * Starts the stand-ins for tests and Start: the backend stand-in (with every URL of the app
 * pointed at it through the JVM's proxy setting) and the POS host stand-in.
 */
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralvelix.shop.volley.VolleySingleton;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import java.util.function.BooleanSupplier;

public class StandIns {
    public final Backend backend;
    public final PosHost posHost;

    public StandIns() throws Exception {
        newRequestQueue();
        routeHttps();
        backend = new Backend();
        posHost = new PosHost(backend);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(backend.port()));
    }

    public void stop() {
        newRequestQueue();
        posHost.stop();
        backend.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Drops the app's request queue, so that a request a test left unanswered (its reply cleared
     * with the test's looper) can't hold back the same URL in the next test.
     */
    private static void newRequestQueue() {
        try {
            Field instance = VolleySingleton.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            VolleySingleton old = (VolleySingleton) instance.get(null);
            if (old != null) {
                old.getRequestQueue().stop();
            }
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /*
     * The https addresses that the app names reach the stand-in like the http ones: https URLs
     * open as plain http, which the proxy setting points at the backend stand-in.
     */
    private static void routeHttps() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    return new URL("http", u.getHost(), u.getPort(), u.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier start in this JVM
        }
    }

    /** Runs the main looper until the condition holds (at most 10 s); true when it held. */
    public static boolean await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }
}
