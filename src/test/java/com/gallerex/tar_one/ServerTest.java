package com.gallerex.tar_one;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.gallerex.tar_one.model.Usuario;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import centralita.server.StubServer;

/**
 * Base of the tests that reach the server stand-in: a fresh server from the shipped data for
 * each test, at the address url_base names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    protected StubServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(8089, "stubs/server/data.json");
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Stores a logged-in user of company 1234, as registering does. */
    protected void login(int idUsuario) {
        Usuario.setUserID(context, idUsuario);
        Usuario.setUserToken(context, "token");
        Usuario.setCodigoEmpresa(context, 1234);
    }

    /** Runs the main looper until the condition holds, for at most 5 s. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    protected JsonObject user(int id) {
        return server.user(id);
    }
}
