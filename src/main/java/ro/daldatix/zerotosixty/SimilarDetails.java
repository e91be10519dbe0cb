/*
 * Reads the car JSON handed over by the search screens, fills the detail views from its keys and
 * starts the picture download on the thread pool, where DownloadImage later sets the bitmap or the
 * logo.
 */
package ro.daldatix.zerotosixty;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

import ro.daldatix.zerotosixty.ui.DownloadImage;

/**
 * Shows the car that a search opened, passed as the JSON string extra "resultJson": its name,
 * year, 0-60 time and picture. Back returns to MainActivity.
 */
public class SimilarDetails extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.activity_similar_details);

        try
        {
            // A missing key makes getString throw. Views already filled keep their text, and the
            // rest keep the layout's text.
            JSONObject car = new JSONObject(getIntent().getExtras().getString("resultJson"));
            TextView makeTxt = findViewById(R.id.detailMake);
            TextView yearTxt = findViewById(R.id.detailYear);
            TextView accTxt = findViewById(R.id.detailAcc);
            makeTxt.setText(car.getString("BrandModel"));
            yearTxt.setText(car.getString("Year"));
            // A decimal comma becomes a point and the unit is added, so "6,5" shows as "6.5s".
            accTxt.setText(car.getString("AccTime").replaceAll(",", ".") + "s");

            ImageView carImg = findViewById(R.id.detailImg);
            // THREAD_POOL_EXECUTOR lets this download run beside other tasks, not queued behind
            // those started with execute().
            new DownloadImage(carImg, car.getString("Img")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
}
