/*
 * Stand-in for the app's whole back end: starts the IM socket server (ImServer) and the HTTP/HTTPS
 * API server (ApiServer) over one Seed (stubs/data). main() runs them in the foreground (README,
 * "Stand-ins"); tests call startOnce(). Host names reach them through stubs/hosts, HTTPS is trusted
 * through stubs/standin.jks.
 */
package standin;

import java.net.BindException;

public final class StandIn {

    /** Ports the code's host names carry: https for service/api/app/qr/portal.example (and im/downloads.example), http 8082 and 8180. */
    public static final int HTTPS_PORT = 443;
    public static final int[] HTTP_PORTS = {8082, 8180};
    /** The IM port main() uses unless given one (the code's own default, Constants.PORT). */
    public static final int DEFAULT_IM_PORT = 4530;

    private static Seed seed;
    private static ImServer im;
    private static ApiServer api;

    private StandIn() {
    }

    public static void main(String[] args) throws Exception {
        int imPort = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_IM_PORT);
        log("IM server on port " + imPort + "; HTTP API on ports " + HTTP_PORTS[0] + ", " + HTTP_PORTS[1]
                + " and HTTPS on " + HTTPS_PORT + " (data " + Seed.DIR.getAbsolutePath() + ")");
        Thread.currentThread().join();
    }

    /**
     * Starts the stand-ins in this JVM the first time (IM on a free port) and returns the IM port.
     * The JVM-wide mark is a system property, so a second class loader (another Robolectric
     * sandbox) gets the port of the running servers, while its im()/api()/seed() stay null.
     */
    public static synchronized int startOnce() throws Exception {
        if (System.getProperty("standin.im.port") == null) {
            start(0);
        }
        return Integer.parseInt(System.getProperty("standin.im.port"));
    }

    private static int start(int imPort) throws Exception {
        seed = Seed.load();
        im = new ImServer(seed);
        im.setAppServer(new AppServer(seed, im));
        int port = im.start(imPort);
        api = new ApiServer(seed, port);
        for (int wait = 0; ; wait++) {
            try {
                api.start(HTTPS_PORT, HTTP_PORTS);
                break;
            } catch (BindException e) {
                // another stand-in holds the ports (a test run in another JVM): wait for it to end
                if (wait == 300) {
                    throw e;
                }
                if (wait % 30 == 0) {
                    log("HTTP ports busy, waiting for them");
                }
                Thread.sleep(1000);
            }
        }
        System.setProperty("standin.im.port", String.valueOf(port));
        return port;
    }

    public static Seed seed() {
        return seed;
    }

    public static ImServer im() {
        return im;
    }

    public static ApiServer api() {
        return api;
    }

    static void log(String line) {
        System.out.println("[standin] " + line);
    }
}
