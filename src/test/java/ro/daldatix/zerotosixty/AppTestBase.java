package ro.daldatix.zerotosixty;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.jsoup.Jsoup;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import carstats.CarStatsServer;

/**
 * Starts the car data stand-in once, on a free port, and points the app at it before MainActivity
 * reads the setting. Helpers to wait for the app's background work and to read its dialogs.
 */
abstract class AppTestBase {

    static final String API;

    static {
        try {
            CarStatsServer server = new CarStatsServer(0, Paths.get("stubs/server/carstats/cars.csv"));
            API = "http://127.0.0.1:" + server.port() + "/api/";
            System.setProperty("carstats.api", API);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** What the stand-in answers to a request, read the way the app reads it. */
    static JSONArray service(String request) throws Exception {
        return new JSONArray(Jsoup.connect(API + request).ignoreContentType(true).execute().body());
    }

    static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps a drawer item and lets the fragment replacement run. */
    static void drawerItem(Activity activity, int id) {
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Runs the main looper until the background work makes the condition true, 10 s at most. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps the new calculation (or new search) button of the screen's result box. */
    static void newCalculation(Activity activity) {
        ViewGroup box = activity.findViewById(R.id.estimateNewBox);
        box.getChildAt(box.getChildCount() - 1).performClick();
    }

    /** All the text that the latest dialog shows. */
    static String dialogText() {
        StringBuilder text = new StringBuilder();
        collectText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectText(((ViewGroup) view).getChildAt(i), text);
        }
    }

    /**
     * Picks a row of the single-choice dialog on screen (none for -1), confirms it and waits for what
     * OK fetches.
     */
    static void pick(int position) throws InterruptedException {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        if (position >= 0) list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !dialog.isShowing()
                && ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }
}
