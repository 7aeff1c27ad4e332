package br.gov.tordetra.govi;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.Map;

import br.gov.tordetra.govi.db.DbHelper;
import br.gov.tordetra.govi.stub.GoviStubServer;
import br.gov.tordetra.govi.ui.activity.DecoderActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the stand-in server, which starts once per JVM. AsyncTasks
 * run inline, so a job's network call has finished when the click or start that began it returns
 * and the main looper is idle.
 */
@RunWith(RobolectricTestRunner.class)
// With Conscrypt first among the providers, the JDK's own TLS (the stand-in's) fails to start.
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class GoviTestCase {
    private static final String BADGE_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";
    protected static GoviStubServer stub;
    private static volatile Thread testThread;
    private static Thread clock;
    protected Context context;
    protected SharedPreferences prefs;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = GoviStubServer.startOnce();
    }

    /**
     * With AsyncTasks inline, a wait in the app's background work (TicketFragment sleeps 10 s after
     * each load) would pass on the test thread: this plays the passing of that time by waking the
     * test thread from any Thread.sleep that the app's own code called.
     */
    private static void passWaitingTime() {
        while (true) {
            Thread thread = testThread;
            if (thread != null && thread.getState() == Thread.State.TIMED_WAITING) {
                StackTraceElement[] stack = thread.getStackTrace();
                if (stack.length > 1 && stack[0].getClassName().equals(Thread.class.getName())
                        && stack[0].getMethodName().equals("sleep")
                        && stack[1].getClassName().startsWith("br.gov.tordetra.govi.")) {
                    thread.interrupt();
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Before
    public void setUpApp() throws Exception {
        // Each test starts the app afresh: the process-wide singletons of the last test's
        // application (its database, its local broadcast receivers) go with it.
        setStatic(DbHelper.class, "sInstance", null);
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        testThread = Thread.currentThread();
        if (clock == null) {
            clock = new Thread(GoviTestCase::passWaitingTime, "app-clock");
            clock.setDaemon(true);
            clock.start();
        }
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("profile_info", Context.MODE_PRIVATE);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // On a device FirebaseInitProvider does this when the process starts.
        FirebaseApp.initializeApp(context);
        prefs.edit().putString("version", "v1").apply();
    }

    /** Logs the stand-in's user of this CPF in, and stores the session as a login would. */
    protected GoviStubServer.Session logIn(String cpf) {
        Map<String, Object> user = stub.find("users", "cpf", cpf);
        GoviStubServer.Session session = stub.login(user);
        prefs.edit().putString("access_token", session.accessToken)
                .putString("refresh_token", session.refreshToken)
                .putString("userDisplayName", String.valueOf(user.get("nome")))
                .putString("userid", String.valueOf(user.get("id")))
                .putString("BASE_URL", "https://p-app.shipyard.example")
                .apply();
        return session;
    }

    /**
     * Opens the QR scanner with a back camera and its permission, plays the camera reading the
     * text, and returns the scanner, whose next started intent is where the code leads.
     */
    protected DecoderActivity scan(String text) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        DecoderActivity decoder = Robolectric.buildActivity(DecoderActivity.class).setup().get();
        decoder.onQRCodeRead(text, new PointF[] {new PointF(1, 1)});
        return decoder;
    }

    /** The text of the TextView with this id on the screen. */
    protected static String text(Activity activity, int id) {
        return text(activity.findViewById(android.R.id.content), id);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The first TextView (or Button) under root that shows the text, or null. */
    protected static TextView withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The view laid out at 480 x 800 px, so that a list places its rows. */
    protected static <T extends View> T laidOut(T view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        return view;
    }

    /** A quick right-to-left swipe across a row of the list. */
    protected static void flingLeft(View list, View row) {
        long down = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 400, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, 250, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, 100, y, 0));
    }

    /** Pulls the list down as a user would to refresh it. */
    protected static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        idle();
    }

    /** Plays a launcher that shows the app's badge (it takes ShortcutBadger's default broadcast). */
    protected void showBadges() {
        ComponentName launcher = new ComponentName("launcher.example", "launcher.example.BadgeReceiver");
        shadowOf(context.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(context.getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter(BADGE_UPDATE));
    }

    /** The last count that the app put on its launcher badge, or -1. */
    protected int badge() {
        int count = -1;
        for (Intent sent : shadowOf((Application) context).getBroadcastIntents()) {
            if (BADGE_UPDATE.equals(sent.getAction())) {
                count = sent.getIntExtra("badge_count", -1);
            }
        }
        return count;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
