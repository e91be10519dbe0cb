/*
 * Tests the search-by-car screen. There the year, make, model and trim pickers must be confirmed
 * from top to bottom, and each one is filled from the test server once the picker above it is
 * chosen. The FAB then fetches the chosen trim's time and opens SimilarDetails with it. The tests
 * also cover pickers that refuse to open while an upper one is unset, and a connection error when
 * requests to MainActivity.apiBase fail. apiBase is static, so a test that changes it must restore
 * it.
 */
package ro.daldatix.zerotosixty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchCarTest extends AppTestBase {

    private MainActivity activity;

    @Before
    public void start() {
        activity = startMain();
        // Every test starts on the search-by-car screen.
        drawerItem(activity, R.id.nav_search_car);
    }

    /** Picks the 2019 Ford Fiesta with the given trim: 0 is the 1.0 EcoBoost, 1 the ST 1.5 EcoBoost. */
    private void pickFiesta(int trim) throws InterruptedException {
        // Each pick waits for the progress dialog of the fetch it starts, so the next picker
        // already has its list when clicked.
        activity.findViewById(R.id.yearTxt).performClick();
        pick(2);  // 2021, 2020, 2019
        activity.findViewById(R.id.makeTxt).performClick();
        pick(2);  // Audi, BMW, Ford
        activity.findViewById(R.id.modelTxt).performClick();
        pick(0);  // Fiesta
        activity.findViewById(R.id.trimTxt).performClick();
        pick(trim);
    }

    @Test
    public void pickedCarOpensWithItsTime() throws Exception {
        pickFiesta(1);
        // OK on a reopened picker keeps the checked choice
        activity.findViewById(R.id.trimTxt).performClick();
        pick(-1);
        // The four picker texts together name the chosen car.
        assertEquals("2019 Ford Fiesta ST 1.5 EcoBoost", text(activity, R.id.yearTxt) + " " + text(activity, R.id.makeTxt)
                + " " + text(activity, R.id.modelTxt) + " " + text(activity, R.id.trimTxt));

        MainActivity.fab.performClick();
        // The latest dialog after the FAB is the progress dialog of the time request. Once it
        // hides, the details intent has been started.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(SimilarDetails.class.getName(), details.getComponent().getClassName());
        JSONObject car = new JSONObject(details.getStringExtra("resultJson"));
        // The extra must equal the service's first object for that car id, and its AccTime must be
        // 6.5.
        assertEquals(service("getTimeForCar.php?carid=22").getJSONObject(0).toString(), car.toString());
        assertEquals("6.5", car.getString("AccTime"));

        activity.findViewById(R.id.yearTxt).performClick();
        pick(-1);
        // Reopening the year picker and confirming with OK keeps 2019.
        assertEquals("2019", text(activity, R.id.yearTxt));

        // another year sets make, model and trim back to the prompt
        activity.findViewById(R.id.yearTxt).performClick();
        ListAdapter years = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        // The years run from 2021 at the top down to 1950 at the bottom.
        assertEquals("2021 1950", years.getItem(0) + " " + years.getItem(years.getCount() - 1));
        pick(0);
        String prompt = activity.getString(R.string.please_select);
        // Choosing another year resets all three lower fields to the prompt.
        assertEquals(prompt + prompt + prompt, text(activity, R.id.makeTxt) + text(activity, R.id.modelTxt) + text(activity, R.id.trimTxt));
    }

    @Test
    public void aFailedRequestShowsTheConnectionErrorAndKeepsTheNextPickerClosed() throws Exception {
        String connectionError = activity.getString(R.string.eroare_conexiune);
        String upperFields = activity.getString(R.string.complete_upper_fields);
        // A path under gone/ makes every request fail. The finally block resets apiBase because
        // the static value would carry into later tests.
        MainActivity.apiBase = API + "gone/";
        try {
            activity.findViewById(R.id.yearTxt).performClick();
            // The request made after confirming the year fails, so the make picker stays closed
            // and asks to fill the upper fields.
            pick(2);
            assertTrue(dialogText().contains(connectionError));
            activity.findViewById(R.id.makeTxt).performClick();
            assertTrue(dialogText().contains(upperFields));

            MainActivity.apiBase = API;
            // The Fiesta is picked with the server working, then the time request alone is made to
            // fail.
            pickFiesta(0);
            MainActivity.apiBase = API + "gone/";
            MainActivity.fab.performClick();
            Dialog progress = ShadowDialog.getLatestDialog();
            waitFor(() -> !progress.isShowing());
            assertTrue(dialogText().contains(connectionError));

            activity.findViewById(R.id.modelTxt).performClick();
            // A failed model change also leaves the trim picker closed.
            pick(1);
            assertTrue(dialogText().contains(connectionError));
            activity.findViewById(R.id.trimTxt).performClick();
            assertTrue(dialogText().contains(upperFields));
        } finally {
            MainActivity.apiBase = API;
        }
    }

    @Test
    public void pickersKeepTheirOrderAndTheTrimIsNeeded() {
        String upperFields = activity.getString(R.string.complete_upper_fields);
        // With nothing chosen, each lower picker refuses to open, and the FAB asks for all fields.
        activity.findViewById(R.id.makeTxt).performClick();
        assertTrue(dialogText().contains(upperFields));
        activity.findViewById(R.id.modelTxt).performClick();
        assertTrue(dialogText().contains(upperFields));
        activity.findViewById(R.id.trimTxt).performClick();
        assertTrue(dialogText().contains(upperFields));
        MainActivity.fab.performClick();
        assertTrue(dialogText().contains(activity.getString(R.string.complete_all_fields)));
    }
}
