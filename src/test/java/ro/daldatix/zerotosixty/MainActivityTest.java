/*
 * Checks the shell of MainActivity. It covers the start state, the drawer swapping the three
 * screens and the FAB acting for the current one, the drawer items that hand off to other apps
 * with their fallbacks, and the exit on a double back. Started intents are read from Robolectric's
 * record of started activities instead of being launched.
 */
package ro.daldatix.zerotosixty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    private MainActivity activity;

    @Before
    public void start() {
        activity = startMain();
    }

    @Test
    public void startsOnTheHomeForm() {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.carDataInput).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.powerTxt).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.estimateNewBox).getVisibility());
        // The FAB is visible from the start on the home form.
        assertTrue(MainActivity.fab.isShown());
    }

    @Test
    public void drawerOpensEachScreenAndTheFabRunsItsAction() {
        // drawerItem idles the main looper, so the new fragment's views already exist for the
        // lookups that follow.
        drawerItem(activity, R.id.nav_search_time);
        assertEquals(activity.getString(R.string.time_lable), activity.getSupportActionBar().getTitle());
        ((EditText) activity.findViewById(R.id.timeTxt)).setText("0");
        // Here the FAB runs the time search, which rejects a time of zero.
        MainActivity.fab.performClick();
        assertTrue(dialogText().contains(activity.getString(R.string.greater_than_zero)));

        drawerItem(activity, R.id.nav_search_car);
        assertEquals(activity.getString(R.string.car_lable), activity.getSupportActionBar().getTitle());
        // The trim picker starts at the prompt text.
        assertEquals(activity.getString(R.string.please_select), text(activity, R.id.trimTxt));

        drawerItem(activity, R.id.nav_home);
        assertEquals(activity.getString(R.string.estimation_lable), activity.getSupportActionBar().getTitle());
        ((EditText) activity.findViewById(R.id.powerTxt)).setText("150");
        ((EditText) activity.findViewById(R.id.weigthTxt)).setText("1500");
        ((TextView) activity.findViewById(R.id.drivetrainTxt)).setText("x");
        ((TextView) activity.findViewById(R.id.gearboxTxt)).setText("x");
        // With "x" in both picker fields, the FAB still gives the 9.4s that HomeTest gets from the
        // first drivetrain and gearbox.
        MainActivity.fab.performClick();
        assertEquals("9.4s", text(activity, R.id.resTxt));

        // Offline, the search-by-car item shows the connection error, and the title stays on the
        // estimation screen, so the screen did not change.
        offline();
        drawerItem(activity, R.id.nav_search_car);
        assertTrue(dialogText().contains(activity.getString(R.string.eroare_conexiune)));
        assertEquals(activity.getString(R.string.estimation_lable), activity.getSupportActionBar().getTitle());
    }

    @Test
    public void drawerItemsShareSuggestMoreAppsRateAndAbout() {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        drawerItem(activity, R.id.nav_share);
        // The started intent wraps the share intent in EXTRA_INTENT, so the share text is read
        // from the inner one.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=ro.daldatix.zerotosixty"));
        // Choosing an item also closes the drawer opened above.
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        drawerItem(activity, R.id.nav_suggest);
        // A toast is shown before the mail intent starts.
        assertEquals(activity.getString(R.string.start_client_mail), ShadowToast.getTextOfLatestToast());
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("contact@carstats.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        drawerItem(activity, R.id.nav_more_apps);
        // More apps and rate open market: addresses, checked as the data of each started intent.
        assertEquals("market://search?q=pub:ExampleDev", shadowOf(activity).getNextStartedActivity().getDataString());
        drawerItem(activity, R.id.nav_rate);
        assertEquals("market://details?id=ro.daldatix.zerotosixty", shadowOf(activity).getNextStartedActivity().getDataString());

        drawerItem(activity, R.id.nav_about);
        // The about dialog shows the description, then a newline, a space and the version.
        assertTrue(dialogText().contains(activity.getString(R.string.app_description) + "\n v1.0"));

        // nothing on this machine takes a mail or a store address
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, startActivity finds no handler, so the suggest item falls back
        // to the no_client_mail toast.
        drawerItem(activity, R.id.nav_suggest);
        assertEquals(activity.getString(R.string.no_client_mail), ShadowToast.getTextOfLatestToast());
        drawerItem(activity, R.id.nav_more_apps);
        // The more-apps item shows a toast that starts with "Could not open".
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not open"));
        drawerItem(activity, R.id.nav_rate);  // opens nothing, and goes on

        // Sharing also needs a connection and shows the connection error without one.
        offline();
        drawerItem(activity, R.id.nav_share);
        assertTrue(dialogText().contains(activity.getString(R.string.eroare_conexiune)));
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        // The first back only shows the warning toast.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.press_twice_to_exit), ShadowToast.getTextOfLatestToast());
        // Waiting 2.1 s passes the two-second window, so the next back again counts as a first
        // press.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        // The second back shows a second toast and the activity keeps running.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
        // Only a back within the window finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
