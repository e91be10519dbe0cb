/*
 * Drives the estimation screen as a user would: it types power and weight, confirms the drivetrain
 * and gearbox pickers, taps the shared FAB and then checks the shown time, the three similar-time
 * cards, the details intent and the reset done by a new calculation. Cards are matched against
 * what the test server itself answers for the same time, so the check holds whichever cars fill
 * which card. Each test starts a new MainActivity, but MainActivity.fab and simCar1 are static and
 * outlive it.
 */
package ro.daldatix.zerotosixty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestBase {

    /**
     * One row per similar-car card: the card, then its name, year, time and picture view ids, read
     * as card[0] to card[4].
     */
    private static final int[][] CARDS = {
            {R.id.firstSimilar, R.id.simCarMake1, R.id.simCarYear1, R.id.simCarAcc1, R.id.simCarPlaceHolder1},
            {R.id.secondSimilar, R.id.simCarMake2, R.id.simCarYear2, R.id.simCarAcc2, R.id.simCarPlaceHolder2},
            {R.id.thirdSimilar, R.id.simCarMake3, R.id.simCarYear3, R.id.simCarAcc3, R.id.simCarPlaceHolder3}};

    private MainActivity activity;

    @Before
    public void start() {
        activity = startMain();
    }

    /**
     * The order matters: pick needs the dialog opened by the click just before it, and waits until
     * that dialog and any progress dialog are gone before the next step.
     */
    private void estimate(String power, String weight, int drivetrain, int gearbox) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.powerTxt)).setText(power);
        ((EditText) activity.findViewById(R.id.weigthTxt)).setText(weight);
        activity.findViewById(R.id.drivetrainTxt).performClick();
        pick(drivetrain);
        activity.findViewById(R.id.gearboxTxt).performClick();
        pick(gearbox);
        // On the home screen the FAB runs the estimate with what was entered above.
        MainActivity.fab.performClick();
    }

    @Test
    public void estimateShowsTheTimeAndCarsWithSimilarTimes() throws Exception {
        // Power 150 and weight 1500 with the first drivetrain and gearbox must give 9.4s.
        estimate("150", "1500", 0, 0);
        assertEquals("9.4s", text(activity, R.id.resTxt));
        assertTrue(dialogText().contains(activity.getString(R.string.disclaimer)));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.carDataInput).getVisibility());
        // The label turns to similar_times only once the background search has found cars and
        // filled the cards.
        waitFor(() -> text(activity, R.id.simTimesLabel).equals(activity.getString(R.string.similar_times)));
        assertFalse(MainActivity.fab.isShown());

        // The same query for 9.4 gives the list that each card must come from.
        JSONArray similar = service("get0to60.php?accTime=9.4");
        for (int[] card : CARDS) {
            assertEquals(View.VISIBLE, activity.findViewById(card[0]).getVisibility());
            assertTrue(isServed(similar, text(activity, card[1]), text(activity, card[2]), text(activity, card[3])));
            // car.png, 160 pixels wide, in place of the 96-pixel logo
            ImageView picture = activity.findViewById(card[4]);
            assertEquals(160, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        }

        activity.findViewById(R.id.secondSimilar).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(SimilarDetails.class.getName(), details.getComponent().getClassName());
        JSONObject car = new JSONObject(details.getStringExtra("resultJson"));
        // The extra must equal the car that MainActivity kept for the tapped card.
        assertEquals(MainActivity.getSimCar().toString(), car.toString());
        assertEquals(car.getString("Year"), text(activity, R.id.simCarYear2));

        // The new calculation shows the form again, hides the cards and brings the FAB back.
        newCalculation(activity);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.carDataInput).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.firstSimilar).getVisibility());
        assertTrue(MainActivity.fab.isShown());
    }

    /** Whether a card shows a car of the service's answer, its name cut to 15 characters past 18. */
    private static boolean isServed(JSONArray cars, String make, String year, String accTime) throws Exception {
        for (int i = 0; i < cars.length(); i++) {
            JSONObject car = cars.getJSONObject(i);
            String name = car.getString("BrandModel");
            // A name longer than 18 characters is cut to 15 plus "...", so a 20-character name
            // becomes 18 characters. A name of exactly 18 stays whole.
            if (name.length() > 18) name = name.substring(0, 15) + "...";
            if (name.equals(make) && car.getString("Year").equals(year) && car.getString("AccTime").equals(accTime)) return true;
        }
        return false;
    }

    @Test
    public void drivetrainAndGearboxFactorsAndTheFloor() throws Exception {
        // Each case gives power, weight, drivetrain index, gearbox index and expected time. The
        // last one, with huge power on little weight, checks that the time never drops below 0.1s.
        String[][] cases = {{"150", "1500", "1", "0", "8.6s"}, {"150", "1500", "2", "1", "8.9s"},
                {"150", "1500", "0", "2", "8.8s"}, {"100000", "100", "0", "0", "0.1s"}};
        for (String[] c : cases) {
            estimate(c[0], c[1], Integer.parseInt(c[2]), Integer.parseInt(c[3]));
            assertEquals(c[4], text(activity, R.id.resTxt));
            // The drivetrain field shows the chosen entry of R.array.drivetrains.
            assertEquals(activity.getResources().getStringArray(R.array.drivetrains)[Integer.parseInt(c[2])],
                    text(activity, R.id.drivetrainTxt));
            // The wait lasts until the similar search has finished either way, so the next
            // estimate does not start while cards are still being filled.
            waitFor(() -> !text(activity, R.id.simTimesLabel).equals(activity.getString(R.string.searching_similar_times)));
            newCalculation(activity);
        }
        // no car within half a second of 0.1s
        assertEquals(activity.getString(R.string.no_similar_times), text(activity, R.id.simTimesLabel));

        activity.findViewById(R.id.drivetrainTxt).performClick();
        pick(2);
        activity.findViewById(R.id.drivetrainTxt).performClick();
        pick(-1);  // OK on the reopened picker keeps the checked choice
        assertEquals(activity.getResources().getStringArray(R.array.drivetrains)[2], text(activity, R.id.drivetrainTxt));
    }

    @Test
    public void anEmptyFieldShowsTheInvalidInputDialog() {
        ((EditText) activity.findViewById(R.id.powerTxt)).setText("150");
        // Weight is left empty, so the estimate is refused.
        MainActivity.fab.performClick();
        assertTrue(dialogText().contains(activity.getString(R.string.complete_all_fields)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.carDataInput).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.estimateNewBox).getVisibility());
    }

    @Test
    public void withoutAConnectionNoSimilarCarsAreSearched() throws Exception {
        // simCar1 is static and may hold a car from an earlier test. Clearing it lets the final
        // check show that no search stored one.
        offline();
        MainActivity.simCar1 = null;
        estimate("150", "1500", 0, 0);
        assertEquals("9.4s", text(activity, R.id.resTxt));
        // The sleep and the idle give the offline branch time to post its label.
        Thread.sleep(300);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.no_internet_similar_times), text(activity, R.id.simTimesLabel));
        assertNull(MainActivity.simCar1);
    }
}
