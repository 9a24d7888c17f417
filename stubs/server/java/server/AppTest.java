package server;

import org.junit.After;
import org.junit.Before;

/**
 * The base of the job tests: each test gets a fresh server stand-in and a Device to run the app
 * on, started before the test (server first) and shut down after it (device first). A subclass's
 * own @Before runs after this one and its own @After before this one.
 */
public abstract class AppTest {

    protected ApiServer server;
    protected Device device;

    @Before
    public final void startServerAndDevice() throws Exception {
        server = ApiServer.start();
        device = new Device();
    }

    @After
    public final void stopDeviceAndServer() {
        device.shutDown();
        server.stop();
    }
}
