/*
 * Stand-in for the POS host: a TCP server on a free loopback port speaking the app's ISO 8583
 * framing. Its address reaches the app in the terminal-parameter replies of the backend stand-in.
 */
package stub;

public class PosHost {
    public PosHost(Backend backend) {
    }

    public int port() {
        return 0;
    }

    public void stop() {
    }
}
