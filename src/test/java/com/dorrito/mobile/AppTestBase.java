package com.dorrito.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.IntentService;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.dorrito.mobile.lib.Dataset;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import routeserver.RouteServer;

/**
 * Runs the app under Robolectric against the route server stand-in, started on a free port and
 * named to the app through the route.endpoint property, as the README's start does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static RouteServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = RouteServer.start(0);
        System.setProperty("route.endpoint", server.getUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Dataset keeps its connection in a static field: each test's app gets a fresh database. */
    @After
    public void closeDatabase() throws Exception {
        Field field = Dataset.class.getDeclaredField("mDatabase");
        field.setAccessible(true);
        SQLiteDatabase database = (SQLiteDatabase) field.get(null);
        if (database != null) database.close();
        field.set(null, null);
    }

    protected static RouteApplication app() {
        return (RouteApplication) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, while the app's threads work. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Opens the activity that the given one started last, as the device would. */
    protected static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Starts the app from its launcher: MainActivity, which opens the login screen. */
    protected static MainActivity launch() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** Types the user and PIN on the login screen that Main opened and waits for its result. */
    protected static LoginActivity typeLogin(MainActivity main, String user, String pin) {
        LoginActivity login = open(main, LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_txt_usuario)).setText(user);
        ((EditText) login.findViewById(R.id.login_txt_pin)).setText(pin);
        login.findViewById(R.id.login_btn_entrar).performClick();
        return login;
    }

    /** Hands the login screen's result back to Main, as the device does when it finishes. */
    protected static void returnResult(Activity main, Activity started) {
        shadowOf(main).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
    }

    /** Launches the app and logs in with a known driver: Main with an active session, back in front. */
    protected static MainActivity login(String user, String pin) {
        MainActivity main = launch();
        LoginActivity login = typeLogin(main, user, pin);
        waitUntil(login::isFinishing);
        returnResult(main, login);
        resume(main);
        return main;
    }

    /** Brings an activity back to the front after the screen it started has finished, as the device does. */
    protected static void resume(Activity activity) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
    }

    /** Runs the next service of that type the app started, as the device would, until it stops itself. */
    protected static void runService(Class<? extends IntentService> type) {
        Intent intent;
        do {
            intent = shadowOf(app()).getNextStartedService();
            assertNotNull("no " + type.getSimpleName() + " started", intent);
        } while (intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName()));
        IntentService service = Robolectric.buildService(type, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        waitUntil(() -> shadowOf(service).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An answer of the device's push service as it reaches the app: the broadcast, then the push service it starts. */
    protected static void pushBroadcast(Intent intent) {
        app().sendBroadcast(intent.addCategory(app().getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        runService(GCMIntentService.class);
    }

    /** Main "Cargar": loads the day's deliveries and pickups of the logged-in driver. */
    protected static void loadRoute(MainActivity main) {
        main.onCargarClick(null);
        waitUntil(() -> !((TextView) main.findViewById(R.id.main_lbl_pendientes_ruta)).getText().toString().startsWith("Ruta: 0E"));
    }

    /** The app's 60 s timer outlives its test: stopped, it starts no service in a later test. */
    @After
    public void stopTimer() {
        app().mServicioTimerTask.cancel();
    }

    /** Runs a count query on the app's database. */
    protected static long count(String sql, String... args) {
        return DatabaseUtils.longForQuery(app().getDataset().getWritableDatabase(), sql, args);
    }

    /** Logs in, waits for the action catalogue and loads the day's route with Main's "Cargar". */
    protected static MainActivity loginWithRoute(String user, String pin) {
        MainActivity main = login(user, pin);
        waitUntil(() -> ShadowToast.showedToast("Cargada la lista de acciones"));
        loadRoute(main);
        return main;
    }

    /** Waits for the app's alert with that title to show, checks its message and hands it back. */
    protected static AlertDialog alert(String title, String message) {
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, String.valueOf(shadowOf(dialog).getMessage()));
        return dialog;
    }

    /** Points the session at a port where no server listens; hands back the endpoint it had. */
    protected static String serverDown() throws IOException {
        String endpoint = app().mSesion.mWsEndpoint;
        try (ServerSocket free = new ServerSocket(0)) {
            app().mSesion.mWsEndpoint = "http://127.0.0.1:" + free.getLocalPort() + "/down";
        }
        return endpoint;
    }

    /** A context-menu item chosen on a row of a list. */
    protected static RoboMenuItem contextItem(int id, ListView list, int position) {
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list, position, position);
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    /** Runs a statement on the app's database: the state the server or a push leaves a delivery in. */
    protected static void sql(String statement, Object... args) {
        app().getDataset().getWritableDatabase().execSQL(statement, args);
    }

    /** Presses the positive button of the dialog in front and runs what the click posts. */
    protected static void positive() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
