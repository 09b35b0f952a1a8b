package com.gallerex.tar_one;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import com.gallerex.tar_one.model.Usuario;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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

    /** Makes the phone's content provider of that authority (call log, contacts) answer these rows. */
    protected static void provide(String authority, MatrixCursor rows) {
        Rows.cursor = rows;
        Robolectric.setupContentProvider(Rows.class, authority);
    }

    public static class Rows extends ContentProvider {
        static MatrixCursor cursor;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            cursor.moveToPosition(-1);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
