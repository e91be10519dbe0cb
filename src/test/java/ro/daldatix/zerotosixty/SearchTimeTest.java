/*
 * Tests the search-by-time screen. A typed time and the FAB fill the car list from the test server
 * through CustomListViewAdapter, whose rows load their pictures with DownloadImage. Tapping a row
 * opens SimilarDetails with that car's JSON, and a new search empties the list and shows the form
 * again. The tests also cover an empty time, a zero time, a time with no cars and a search with no
 * connection.
 */
package ro.daldatix.zerotosixty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SearchTimeTest extends AppTestBase {

    private MainActivity activity;

    @Before
    public void start() {
        // Every test starts on the search-by-time screen.
        activity = startMain();
        drawerItem(activity, R.id.nav_search_time);
    }

    private void search(String time) {
        ((EditText) activity.findViewById(R.id.timeTxt)).setText(time);
        MainActivity.fab.performClick();
    }

    @Test
    public void listsTheCarsNearATimeAndOpensARow() throws Exception {
        // The typed "6" must list exactly the cars that the service returns for accTime=6.0.
        JSONArray cars = service("get0to60.php?accTime=6.0");
        search("6");
        ListView list = activity.findViewById(R.id.carDataOutput);
        // The adapter is created by the first search, so the wait checks for null before the
        // count.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == cars.length());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.carDataInput).getVisibility());
        assertFalse(MainActivity.fab.isShown());

        for (int i = 0; i < cars.length(); i++) {
            // With no view to reuse, each call inflates a new row and starts that row's own
            // picture download.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(cars.getJSONObject(i).getString("BrandModel"), text(row, R.id.rowMake));
            assertEquals(cars.getJSONObject(i).getString("Year"), text(row, R.id.rowYear));
            assertEquals(cars.getJSONObject(i).getString("AccTime"), text(row, R.id.rowAcc));
            ImageView picture = row.findViewById(R.id.rowImg);
            // The wait lasts until the logo is replaced by the 160-pixel downloaded picture.
            waitFor(() -> ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 160);
        }

        // Tapping the third row must hand over that car's JSON unchanged.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(SimilarDetails.class.getName(), details.getComponent().getClassName());
        assertEquals(cars.getJSONObject(2).toString(), new JSONObject(details.getStringExtra("resultJson")).toString());

        newCalculation(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.carDataInput).getVisibility());
        // The new search empties the list as well as showing the form.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void invalidTimesNoCarAndNoConnectionShowTheirDialogs() throws Exception {
        search("");
        assertTrue(dialogText().contains(activity.getString(R.string.complete_all_fields)));
        search("0");
        assertTrue(dialogText().contains(activity.getString(R.string.greater_than_zero)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.carDataInput).getVisibility());

        // No car is near 30, so the no_car dialog appears and the form and the FAB stay.
        search("30");
        waitFor(() -> dialogText().contains(activity.getString(R.string.no_car)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.carDataInput).getVisibility());
        assertTrue(MainActivity.fab.isShown());

        // as in a new process, where no search has made the list's adapter yet
        Field adapter = MainActivity.class.getDeclaredField("listAdapter");
        // listAdapter is a static field of MainActivity, so it is cleared by reflection on the
        // class, not on an instance.
        adapter.setAccessible(true);
        adapter.set(null, null);
        offline();
        search("6");
        // Offline, the search shows the connection error before any list is made.
        assertTrue(dialogText().contains(activity.getString(R.string.eroare_conexiune)));
        // Back after the error leaves the input form shown.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.carDataInput).getVisibility());
    }
}
