/*
 * Starts the Python script in stubs/ on a free local port once per JVM, points the foodie.api and
 * foodie.geocoder system properties at it, and stops it on demand or at JVM exit. startStub starts
 * a new process whenever none is running, so it also recovers after stopStub or a crash. waitFor
 * polls a condition while pumping the Robolectric main looper, so results that background threads
 * post back to the main thread get applied.
 */
package uk.co.miretra.foodie;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: the stand-in of stubs/ started once per JVM with the settings pointing at it, and
 * a wait that keeps the main looper running while background threads work.
 */
public class TestUtil {
    /**
     * Shared by all tests in the JVM and guarded by the class lock through the synchronized
     * methods.
     */
    private static Process stub;
    private static int port;

    public static synchronized int startStub() throws Exception {
        if (stub == null || !stub.isAlive()) {
            // Binding port 0 lets the OS pick a free port; the socket is closed so the script can
            // bind that port itself.
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            File dir = new File(System.getProperty("user.dir"), "stubs");
            stub = new ProcessBuilder("python3", new File(dir, "foodie_stub.py").getPath(), String.valueOf(port))
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // A hook is added on each start, and stopStub acts on whichever process is current, so
            // the latest one is destroyed at exit.
            Runtime.getRuntime().addShutdownHook(new Thread(TestUtil::stopStub));
            long end = System.currentTimeMillis() + 10000;
            // Connects every 50 ms until the script accepts, and fails the test after 10 s.
            while (true) {
                try (Socket ignored = new Socket("127.0.0.1", port)) {
                    break;
                } catch (Exception e) {
                    assertTrue("stub did not start", System.currentTimeMillis() < end);
                    Thread.sleep(50);
                }
            }
        }
        // Set on every call, even when the process was already running, so the properties always
        // name the live port.
        System.setProperty("foodie.api", "http://127.0.0.1:" + port);
        System.setProperty("foodie.geocoder", "http://127.0.0.1:" + port + "/");
        return port;
    }

    public static synchronized void stopStub() {
        if (stub != null) {
            stub.destroy();
            try {
                stub.waitFor();
            } catch (InterruptedException ignored) {
            }
        }
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling before each check lets main-thread callbacks run; without it, a condition set
            // by a posted callback would never turn true.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
