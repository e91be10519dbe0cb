package ro.daldatix.zerotosixty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    @Test
    public void startsOnTheHomeForm() {
        MainActivity activity = startMain();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.carDataInput).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.powerTxt).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.estimateNewBox).getVisibility());
        assertTrue(MainActivity.fab.isShown());
    }
}
