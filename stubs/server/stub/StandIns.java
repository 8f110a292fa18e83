/*
 * Starts the stand-ins for tests and Start: the backend stand-in (with every URL of the app
 * pointed at it through the JVM's proxy setting) and the POS host stand-in.
 */
package stub;

public class StandIns {
    public final Backend backend;
    public final PosHost posHost;

    public StandIns() throws Exception {
        backend = new Backend();
        posHost = new PosHost(backend);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(backend.port()));
    }

    public void stop() {
        posHost.stop();
        backend.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
