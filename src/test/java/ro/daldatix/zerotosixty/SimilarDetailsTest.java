/*
 * Checks that the details screen shows the car it is opened with: car 7 is fetched as JSON and
 * passed in, then the shown make, year, acceleration time and picture are compared with expected
 * values.
 */
package ro.daldatix.zerotosixty;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimilarDetailsTest extends AppTestBase {

    @Test
    public void showsTheCarItWasOpenedWith() throws Exception {
        JSONObject car = service("getTimeForCar.php?carid=7").getJSONObject(0);
        Intent intent = new Intent().putExtra("resultJson", car.toString());
        // setup() takes the activity through creation, start and resume, so its views are filled
        // before they are read.
        SimilarDetails details = Robolectric.buildActivity(SimilarDetails.class, intent).setup().get();
        assertEquals("Alfa Romeo Giulia 2.0 Turbo", text(details, R.id.detailMake));
        assertEquals("2017", text(details, R.id.detailYear));
        assertEquals("5.5s", text(details, R.id.detailAcc));
        ImageView picture = details.findViewById(R.id.detailImg);
        // The width check goes through waitFor instead of a single assertion, and passes once the
        // drawable's bitmap is 160 pixels wide.
        waitFor(() -> ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 160);
    }
}
