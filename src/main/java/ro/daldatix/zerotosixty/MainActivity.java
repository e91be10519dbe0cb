/*
 * Runs the app's single activity, which swaps three screens into one fragment host and either
 * estimates a car's time from standstill to sixty or looks such times up. The floating button acts
 * according to activeFragment. The home form computes a time locally and then asks the car data
 * service for three cars with similar times. The time form lists the cars near an entered time.
 * The car form walks chained pickers (year, make, model, trim), where each OK starts a background
 * request that fills the static choice arrays the next picker reads. A chosen car opens
 * SimilarDetails with its JSON, and back returns to the form before exiting.
 */
package ro.daldatix.zerotosixty;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.example.flatdialoglibrary.dialog.FlatDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import ro.daldatix.zerotosixty.ui.CustomListViewAdapter;
import ro.daldatix.zerotosixty.ui.gallery.SearchCarFragment;
import ro.daldatix.zerotosixty.ui.gallery.SearchTimeFragment;
import ro.daldatix.zerotosixty.ui.home.HomeFragment;

/**
 * Acts as its own drawer listener, so onNavigationItemSelected receives the drawer item clicks.
 * The choice arrays, the three similar cars and their image views are static, so background tasks,
 * dialogs and listeners share them without passing them along.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Public and static, and looked up again with findViewById before each hide or show call in
     * this class.
     */
    public static FloatingActionButton fab;
    private DrawerLayout drawer;
    /**
     * Values held by activeFragment. The fab click, onBackPressed, NewCalculation and
     * ParseSimilar0To60 all branch on them.
     */
    final int ACTIVE_FRAGMENT_HOME = 0;
    final int ACTIVE_FRAGMENT_TIME = 1;
    final int ACTIVE_FRAGMENT_CAR = 2;
    /**
     * Written only in onCreate and in onNavigationItemSelected when a fragment is committed.
     * Readers check it when they run, so they act on the screen last committed.
     */
    private int activeFragment = ACTIVE_FRAGMENT_HOME;
    private FragmentManager fm;
    /**
     * The car last sent to SimilarDetails, assigned just before each launch. getSimCar exposes it
     * statically, and it stays null until a car is opened.
     */
    static JSONObject simCar;
    private Context mContext;
    /**
     * Static reference to this activity, set in onCreate. ParseSimilar0To60 builds its list
     * adapter with it.
     */
    public static Activity mActivity;
    /**
     * The view that had focus during onCreate, which may be null. It is passed as the view
     * argument where NewCalculation is called from code rather than from a click.
     */
    private static View mView;
    /**
     * The committed row of each picker, also used as the preselected row when that dialog opens
     * again. Confirming a higher picker resets the lower ones to 0, and the background requests
     * index the choice arrays with these values, e.g. ParseModel sends ArrayMake[IdxMake].
     */
    int IdxMake = 0;
    int IdxModel = 0;
    int IdxTrim = 0;
    int IdxDrivetrain = 0;
    int IdxYear = 0;
    int IdxGearbox = 0;
    /**
     * Lists shown by the pickers. Drivetrain, gearbox and year are filled in onCreate. Make, model
     * and trim are replaced as whole new arrays by ParseMake, ParseModel and ParseTrim on a worker
     * thread, and only when the reply is a non-empty array.
     */
    public static CharSequence[] ArrayMake;
    public static CharSequence[] ArrayModel;
    /**
     * Same length and order as ArrayModel. The picker shows ArrayModel, but ParseTrim sends the
     * entry of this array at IdxModel.
     */
    public static CharSequence[] ArrayModelTrue;
    public static CharSequence[] ArrayTrim;
    public static CharSequence[] ArrayDrivetrain;
    public static CharSequence[] ArrayYear;
    public static CharSequence[] ArrayGearbox;
    /**
     * Parallel to ArrayTrim: entry i is the CarId parsed for trim i, and ParseTimeFromCar requests
     * the entry at IdxTrim.
     */
    public static int[] ArrayCarId;
    /**
     * Last bitmap decoded by LoadImage. bitmapArray collects the decoded bitmaps in card order so
     * onPostExecute can place them by count.
     */
    static Bitmap bitmap;
    static ArrayList<Bitmap> bitmapArray = new ArrayList<Bitmap>();
    /**
     * Image views of the three similar-car cards. setSimilarTimes looks them up before LoadImage
     * starts, and LoadImage fills them after setSimilarTimes has returned, so they are kept in
     * fields.
     */
    private static ImageView carImg1;
    private static ImageView carImg2;
    private static ImageView carImg3;

    /**
     * Up to three cars picked from a similar-times reply. A null slot hides its card in
     * setSimilarTimes.
     */
    static JSONObject simCar1;
    static JSONObject simCar2;
    static JSONObject simCar3;
    private AppBarConfiguration mAppBarConfiguration;
    /**
     * Adapter over listWithCars. It is recreated in ParseSimilar0To60.onPreExecute for each
     * time-form search and attached to the list only after the reply arrives.
     */
    private static CustomListViewAdapter listAdapter ;
    /**
     * One map per listed car, with keys make, year, acceleration and carImg, appended on the
     * worker thread in reply order.
     */
    static ArrayList<HashMap<String, String>> listWithCars;
    /**
     * True for two seconds after a back press that would have exited; a second press inside that
     * window finishes the activity.
     */
    private boolean doubleBackToExitPressedOnce;
    // Base address of the car data service; the system property "carstats.api" points it elsewhere.
    static String apiBase = System.getProperty("carstats.api", "https://carstats.example/api/");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // activeFragment is read at click time, not when the listener is set, so after a
                // drawer switch the same button runs the new screen's action.
                switch (activeFragment) {
                    case ACTIVE_FRAGMENT_TIME:
                        GetCarsFromTime(view);
                        break;
                    case ACTIVE_FRAGMENT_CAR:
                        GetTimeFromCar(view);
                        break;
                    case ACTIVE_FRAGMENT_HOME:
                        CalculateTimeToSixty(view);
                        break;
                }
            }
        });

        drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawers();
        NavigationView navigationView = findViewById(R.id.nav_view);

        // nav_home and nav_about are declared as top-level destinations with the drawer attached,
        // and onSupportNavigateUp passes this configuration to NavigationUI.
        mAppBarConfiguration = new AppBarConfiguration.Builder(R.id.nav_home, R.id.nav_about)
                .setDrawerLayout(drawer)
                .build();
        // The toggle links the toolbar icon to the drawer; syncState draws the icon to match the
        // drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);

        mContext = this;
        mActivity = this;
        mView = getCurrentFocus();

        // Fixed picker lists from resources; the row index chosen in each one selects a factor in
        // CalculateTimeToSixty, so their order matters.
        ArrayDrivetrain = getResources().getStringArray(R.array.drivetrains);
        ArrayGearbox = getResources().getStringArray(R.array.gearboxes);
        //filling ArrayYear
        int index = 0;
        // Holds 72 years, newest first: index 0 is "2021" and index 71 is "1950" (2021 - 1950 + 1
        // = 72). So IdxYear 0, the default, means 2021.
        ArrayYear = new CharSequence[72];
        for(int i=2021;i>=1950;i--)
        {
            ArrayYear[index] = "" + i;
            index++;
        }

        // The home form is committed directly through the fragment manager, and activeFragment
        // starts at its value so the first fab click computes an estimate.
        fm = getSupportFragmentManager();
        fm.beginTransaction().replace(R.id.nav_host_fragment, new HomeFragment()).commit();
        activeFragment = ACTIVE_FRAGMENT_HOME;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Lets the navigation controller handle up with the top-level configuration first, and falls
     * back to the default handling when it does not act.
     */
    @Override
    public boolean onSupportNavigateUp() {
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        return NavigationUI.navigateUp(navController, mAppBarConfiguration)
                || super.onSupportNavigateUp();
    }


    /**
     * Layout click handler. Drivetrain, like year and gearbox, has no prerequisite, unlike make,
     * model and trim.
     */
    public void ChooseDrivetrain(View v)
    {
        onCreateDialogSingleChoiceDrivetrain().show();
    }

    /**
     * Opens only after a year is chosen, because ArrayMake is fetched per year. The year field
     * counts as unset while it is blank or shows the prompt.
     */
    public void ChooseMake(View v)
    {
        TextView yearTxt = findViewById(R.id.yearTxt);

        // The prompt comes from resources and is compared ignoring case, so the field must hold
        // that exact localized text (apart from case) to count as unset.
        if(yearTxt.getText().toString().equalsIgnoreCase(getResources().getString(R.string.please_select)) || yearTxt.getText().toString().equalsIgnoreCase(""))
        {
            ShowInfoDialog(getResources().getString(R.string.invalid_input), getResources().getString(R.string.complete_upper_fields));
            return;
        }

        onCreateDialogSingleChoiceMake().show();
    }

    /**
     * Needs a chosen make, since ParseModel is started only when a make is confirmed. A failed
     * model fetch sets the make field back to the prompt, which closes this path again.
     */
    public void ChooseModel(View v)
    {
        TextView makeTxt = findViewById(R.id.makeTxt);

        if(makeTxt.getText().toString().equalsIgnoreCase(getResources().getString(R.string.please_select)) || makeTxt.getText().toString().equalsIgnoreCase(""))
        {
            ShowInfoDialog(getResources().getString(R.string.invalid_input), getResources().getString(R.string.complete_upper_fields));
            return;
        }

        onCreateDialogSingleChoiceModel().show();
    }

    public void ChooseYear(View v)
    {
        onCreateDialogSingleChoiceYear().show();
    }

    /**
     * Needs a chosen model. The trim list and car ids come from ParseTrim, which starts when a
     * model is confirmed.
     */
    public void ChooseTrim(View v)
    {
        TextView modelTxt = findViewById(R.id.modelTxt);

        if(modelTxt.getText().toString().equalsIgnoreCase(getResources().getString(R.string.please_select)) || modelTxt.getText().toString().equalsIgnoreCase(""))
        {
            ShowInfoDialog(getResources().getString(R.string.invalid_input), getResources().getString(R.string.complete_upper_fields));
            return;
        }

        onCreateDialogSingleChoiceTrim().show();
    }

    /**
     * Builds the make picker. The single-element array lets the anonymous listeners, which can
     * only capture final locals, record the tapped row. IdxMake changes only on OK, so dismissing
     * keeps the previous make. OK also sets model and trim back to the prompt with index 0, since
     * their lists belong to the old make, and then fetches models for the new make.
     */
    public Dialog onCreateDialogSingleChoiceMake()
    {
        // Use the Builder class for convenient dialog construction
        final int[] tempIdx = {IdxMake};
        final TextView makeTxt = findViewById(R.id.makeTxt);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.make_choise_title))
                .setSingleChoiceItems(ArrayMake, IdxMake, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        tempIdx[0] = which;
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        IdxMake = tempIdx[0];
                        makeTxt.setText(ArrayMake [IdxMake]);
                        TextView modelTxt = findViewById(R.id.modelTxt);
                        modelTxt.setText(getResources().getString(R.string.please_select));
                        IdxModel = 0;

                        TextView trimTxt = findViewById(R.id.trimTxt);
                        trimTxt.setText(getResources().getString(R.string.please_select));
                        IdxTrim = 0;

                        // ParseModel reads IdxYear and the IdxMake assigned above on its worker
                        // thread, so it must start after that assignment.
                        new ParseModel().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        closeKeyboard();
                    }
                });

        return builder.create();
    }

    /**
     * Same pattern for models: OK commits IdxModel, sets trim back to the prompt and index 0, then
     * fetches the trims and car ids for the chosen year, make and model.
     */
    public Dialog onCreateDialogSingleChoiceModel()
    {
        // Use the Builder class for convenient dialog construction
        final int[] tempIdx = {IdxModel};
        final TextView modelTxt = findViewById(R.id.modelTxt);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.model_choise_title))
                .setSingleChoiceItems(ArrayModel, IdxModel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        tempIdx[0] = which;
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        IdxModel = tempIdx[0];
                        modelTxt.setText(ArrayModel [IdxModel]);

                        TextView trimTxt = findViewById(R.id.trimTxt);
                        trimTxt.setText(getResources().getString(R.string.please_select));
                        IdxTrim = 0;
                        closeKeyboard();

                        // ParseTrim reads IdxModel when it runs, which is after the assignment at
                        // the top of this handler.
                        new ParseTrim().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });

        return builder.create();
    }

    /**
     * OK only commits IdxTrim. GetTimeFromCar later requests ArrayCarId at that index, so the rows
     * shown here must line up with ArrayCarId, as ParseTrim builds them.
     */
    public Dialog onCreateDialogSingleChoiceTrim()
    {
        final int[] tempIdx = {IdxTrim};
        final TextView trimTxt = findViewById(R.id.trimTxt);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.trim_choise_title))
                .setSingleChoiceItems(ArrayTrim, IdxTrim, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        tempIdx[0] = which;
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        IdxTrim = tempIdx[0];
                        trimTxt.setText(ArrayTrim [IdxTrim]);
                        closeKeyboard();
                    }
                });

        return builder.create();
    }

    /**
     * Its committed index feeds the drivetrain factor in CalculateTimeToSixty; nothing is fetched.
     */
    public Dialog onCreateDialogSingleChoiceDrivetrain()
    {

        final int[] tempIdx = {IdxDrivetrain};
        final TextView drivetrainTxt = findViewById(R.id.drivetrainTxt);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.drivetrain_choise_title))
                .setSingleChoiceItems(ArrayDrivetrain, IdxDrivetrain, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        tempIdx[0] = which;
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        IdxDrivetrain = tempIdx[0];
                        drivetrainTxt.setText(ArrayDrivetrain [IdxDrivetrain]);
                        closeKeyboard();
                    }
                });

        return builder.create();
    }

    /**
     * On OK, starts ParseMake for the new year and sets make, model and trim back to the prompt
     * with index 0. ParseMake reads only IdxYear, so it is not affected by the resets that follow
     * it on the UI thread.
     */
    public Dialog onCreateDialogSingleChoiceYear()
    {
        // Use the Builder class for convenient dialog construction
        final int[] tempIdx = {IdxYear};
        final TextView yearTxt = findViewById(R.id.yearTxt);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.year_choise_title))
                .setSingleChoiceItems(ArrayYear, IdxYear, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        tempIdx[0] = which;

                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        IdxYear = tempIdx[0];
                        yearTxt.setText(ArrayYear [IdxYear]);
                        closeKeyboard();
                        new ParseMake().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        TextView makeTxt = findViewById(R.id.makeTxt);
                        makeTxt.setText(getResources().getString(R.string.please_select));
                        IdxMake = 0;

                        TextView modelTxt = findViewById(R.id.modelTxt);
                        modelTxt.setText(getResources().getString(R.string.please_select));
                        IdxModel = 0;

                        TextView trimTxt = findViewById(R.id.trimTxt);
                        trimTxt.setText(getResources().getString(R.string.please_select));
                        IdxTrim = 0;
                    }
                });

        return builder.create();
    }



    public void ChooseGearbox(View v)
    {
        onCreateDialogSingleChoiceGearbox().show();
    }

    /**
     * Commits IdxGearbox on OK; that index selects the gearbox factor in CalculateTimeToSixty.
     */
    public Dialog onCreateDialogSingleChoiceGearbox()
    {

        final int[] tempIdx = {IdxGearbox};
        final TextView gearboxTxt = findViewById(R.id.gearboxTxt);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.gearbox_choise_title))
                .setSingleChoiceItems(ArrayGearbox, IdxGearbox, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        tempIdx[0] = which;
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        IdxGearbox = tempIdx[0];
                        gearboxTxt.setText(ArrayGearbox [IdxGearbox]);
                        closeKeyboard();
                    }
                });

        return builder.create();
    }


    /**
     * Fab action on the time form. A blank field gets one message and a value at or below zero
     * another. A positive time swaps the input panel for the list, hides the fab and asks the
     * service for every car near that time.
     */
    public void GetCarsFromTime(View v)
    {
        double accTime = 0;
        EditText timeTxt = findViewById(R.id.timeTxt);

        if(!timeTxt.getText().toString().equalsIgnoreCase(""))
        {
            accTime = Double.parseDouble(timeTxt.getText().toString());
            if(accTime > 0)
            {
                // The output is shown before the connection check, so when offline the error
                // dialog appears over an empty list. Back or NewCalculation then restores the
                // input.
                RelativeLayout carDataOutput = this.findViewById(R.id.estimateNewBox);
                carDataOutput.setVisibility(View.VISIBLE);
                ListView carList = this.findViewById(R.id.carDataOutput);
                carList.setVisibility(View.VISIBLE);

                RelativeLayout input = this.findViewById(R.id.carDataInput);
                input.setVisibility(View.INVISIBLE);
                fab = findViewById(R.id.fab);
                fab.hide();

                //preiau lista cu timpii similari din baza de date
                if(isNetworkAvailable())
                    new ParseSimilar0To60().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Double.toString(accTime).replaceAll(",", "."));
                else
                    ShowInfoDialog(getResources().getString(R.string.titlu_eroare_conexiune), getResources().getString(R.string.eroare_conexiune));
            }
            else
            {
                ShowInfoDialog(getResources().getString(R.string.invalid_input), getResources().getString(R.string.greater_than_zero));
            }
        }
        else
        {
            ShowInfoDialog(getResources().getString(R.string.invalid_input), getResources().getString(R.string.complete_all_fields));
        }

    }

    /**
     * Fab action on the car form. Only the trim field is checked against the prompt. The car id at
     * IdxTrim is then requested, and ParseTimeFromCar opens the details screen on success.
     */
    public void GetTimeFromCar(View v)
    {
        TextView trimTxt = findViewById(R.id.trimTxt);

        if(trimTxt.getText().toString().equalsIgnoreCase(getResources().getString(R.string.please_select)))
        {
            ShowInfoDialog(getResources().getString(R.string.invalid_input), getResources().getString(R.string.complete_all_fields));
            return;
        }

        //preiau accTime-ul din baza de date
        if(isNetworkAvailable())
            new ParseTimeFromCar().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Double.toString(0).replaceAll(",", "."));
        else
            ShowInfoDialog(getResources().getString(R.string.titlu_eroare_conexiune), getResources().getString(R.string.eroare_conexiune));


    }


    /**
     * Fab action on the home form. Validates the fields, shows the disclaimer the first time,
     * computes the estimate locally and displays it, then asks the service for cars with similar
     * times to fill the three cards.
     */
    public void CalculateTimeToSixty(View v)
    {
        double power = 0, weigth = 0, result = 0;
        double drivetrainFactor = 0;
        double gearboxFactor = 0;
        EditText powerTxt = findViewById(R.id.powerTxt);
        EditText weigthTxt = findViewById(R.id.weigthTxt);
        TextView drivetrainTxt = findViewById(R.id.drivetrainTxt);
        TextView gearboxTxt = findViewById(R.id.gearboxTxt);

        // Drivetrain and gearbox are text views set by their pickers, so for them this only tests
        // that the text is not blank.
        if(powerTxt.getText().toString().equalsIgnoreCase("") || weigthTxt.getText().toString().equalsIgnoreCase("") ||
                drivetrainTxt.getText().toString().equalsIgnoreCase("") || gearboxTxt.getText().toString().equalsIgnoreCase(""))
        {
            ShowInfoDialog(getResources().getString(R.string.invalid_input), getResources().getString(R.string.complete_all_fields));
        }
        else if(Double.parseDouble(powerTxt.getText().toString()) <= 0)
        {
            ShowInfoDialog(getResources().getString(R.string.invalid_input), getResources().getString(R.string.greater_than_zero));
        }
        else
        {


            // The flag is saved as soon as the dialog is shown, so later runs skip it. apply
            // writes in the background, and the estimate continues in this same call while the
            // dialog is up.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            if(!prefs.getBoolean("bDisclaimerShown", false)){
                ShowInfoDialog(getResources().getString(R.string.disclaimer_title), getResources().getString(R.string.disclaimer));
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("bDisclaimerShown", true);
                editor.apply();
            }


            power = Double.parseDouble(powerTxt.getText().toString());
            weigth = Double.parseDouble(weigthTxt.getText().toString());
            // Scales the weight by 2.2046 before it is divided by the power.
            weigth = 2.2046 * weigth;
            // Drivetrain row 1 gives 0.90, row 2 gives 0.85 and any other row 1.0. Gearbox row 1
            // gives 1.10, row 2 gives 0.925 and others 1.0. These rows follow the resource arrays,
            // so reordering an array changes the estimates.
            drivetrainFactor = (IdxDrivetrain==1? 0.90D : (IdxDrivetrain==2? 0.85D : 1.0D));
            gearboxFactor = (IdxGearbox == 1 ? 1.10D : (IdxGearbox == 2? 0.925D : 1.0D));
            result = weigth / power;
            result = result * drivetrainFactor * gearboxFactor * 0.90D;
            // Worked example with power 100, weight 1000 and the first row of both pickers: 1000 *
            // 2.2046 = 2204.6, divided by 100 is 22.046, times 1.0 * 1.0 * 0.90 is 19.841, and
            // raised to 0.75 gives about 9.4015.
            result = Math.pow(result, (0.75D));
            // round down to one decimal
            result = (Math.floor(result*10))/10;
            // Continuing the example, floor(94.015) / 10 = 9.4, shown as "9.4s". A result below
            // 0.1, such as 0 from a zero weight, is raised to 0.1 so zero is not shown.
            if(result <0.1D) result =0.1D;


            RelativeLayout carDataOutput = this.findViewById(R.id.estimateNewBox);
            carDataOutput.setVisibility(View.VISIBLE);

            // The output id is cast to RelativeLayout on the home form but to ListView on the time
            // form; each cast relies on the layout of the form that is active.
            RelativeLayout carList = this.findViewById(R.id.carDataOutput);
            carList.setVisibility(View.VISIBLE);

            RelativeLayout input = this.findViewById(R.id.carDataInput);
            input.setVisibility(View.INVISIBLE);
            fab = findViewById(R.id.fab);
            fab.hide();

            //afiseaza rezultatul
            TextView resultTxt = findViewById(R.id.resTxt);
            resultTxt.setText(Double.toString(result) + "s");

            TextView simTxt = this.findViewById(R.id.simTimesLabel);

            //preiau lista cu timpii similari din baza de date
            if(isNetworkAvailable())
            {
                // The estimate is sent already rounded, e.g. "9.4". This label is later replaced
                // by the no-similar-times text in ParseSimilar0To60 or by the similar-times title
                // once LoadImage finishes.
                simTxt.setText(getResources().getString(R.string.searching_similar_times));
                new ParseSimilar0To60().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Double.toString(result).replaceAll(",", "."));
            }
            else
            {
                simTxt.setText(getResources().getString(R.string.no_internet_similar_times));
            }



        }
    }


    /**
     * Returns the current form to input mode. On the home form it empties the card titles, puts
     * the logo back in the image slots, hides the cards and nulls simCar1 to simCar3, so a later
     * reply with fewer cars does not bring back old ones. On the time form it hides the list and
     * empties the adapter. The fab is shown again for every screen.
     */
    public void NewCalculation(View v) {

        if(activeFragment == ACTIVE_FRAGMENT_HOME) {
            TextView simCarMake1Txt = this.findViewById(R.id.simCarMake1);
            TextView simCarMake2Txt = this.findViewById(R.id.simCarMake2);
            TextView simCarMake3Txt = this.findViewById(R.id.simCarMake3);

            simCarMake1Txt.setText("");
            simCarMake2Txt.setText("");
            simCarMake3Txt.setText("");

            CardView simCarViewItem1 = this.findViewById(R.id.firstSimilar);
            CardView simCarViewItem2 = this.findViewById(R.id.secondSimilar);
            CardView simCarViewItem3 = this.findViewById(R.id.thirdSimilar);
            ImageView simCarImgPlaceHolder1 = this.findViewById(R.id.simCarPlaceHolder1);
            ImageView simCarImgPlaceHolder2 = this.findViewById(R.id.simCarPlaceHolder2);
            ImageView simCarImgPlaceHolder3 = this.findViewById(R.id.simCarPlaceHolder3);

            simCarImgPlaceHolder1.setImageDrawable(getResources().getDrawable(R.drawable.logo));
            simCarImgPlaceHolder2.setImageDrawable(getResources().getDrawable(R.drawable.logo));
            simCarImgPlaceHolder3.setImageDrawable(getResources().getDrawable(R.drawable.logo));

            simCarViewItem1.setVisibility(View.INVISIBLE);
            simCarViewItem2.setVisibility(View.INVISIBLE);
            simCarViewItem3.setVisibility(View.INVISIBLE);

            simCar1 = null;
            simCar2 = null;
            simCar3 = null;

            RelativeLayout aView = this.findViewById(R.id.estimateNewBox);
            aView.setVisibility(View.INVISIBLE);
            RelativeLayout il = this.findViewById(R.id.carDataOutput);
            il.setVisibility(View.INVISIBLE);

            RelativeLayout input = this.findViewById(R.id.carDataInput);
            input.setVisibility(View.VISIBLE);

        }
        else
        if(ACTIVE_FRAGMENT_TIME == activeFragment)
        {
            RelativeLayout aView = this.findViewById(R.id.estimateNewBox);
            aView.setVisibility(View.INVISIBLE);
            ListView il = this.findViewById(R.id.carDataOutput);
            il.setVisibility(View.INVISIBLE);

            RelativeLayout input = this.findViewById(R.id.carDataInput);
            input.setVisibility(View.VISIBLE);
            // No adapter exists yet when the first search found no connection.
            if(listAdapter != null)
            {
                listAdapter.clear();
                listAdapter.notifyDataSetChanged();
            }
        }

        fab = findViewById(R.id.fab);
        fab.show();

    }

    /**
     * Static accessor for simCar, the car last sent to SimilarDetails.
     */
    public static JSONObject getSimCar()
    {
        return simCar;
    }


    /**
     * Fills the three result cards from simCar1 to simCar3 on the UI thread after
     * ParseSimilar0To60 succeeds. A null slot hides its card. A present one shows BrandModel, Year
     * and AccTime (with commas turned into points), and a click on it opens SimilarDetails with
     * that car's JSON. The three image addresses are then passed to a single LoadImage task.
     */
    void setSimilarTimes()
    {
        //carcard 1
        TextView simCarMake1Txt = this.findViewById(R.id.simCarMake1);
        TextView simCarYear1Txt = this.findViewById(R.id.simCarYear1);
        TextView simCarAcc1Txt = this.findViewById(R.id.simCarAcc1);
        CardView simCarViewItem1 = this.findViewById(R.id.firstSimilar);
        String tempImg1 = "";
        String tempImg2 = "";
        String tempImg3 = "";

        try
        {
            if(simCar1!=null)
            {
                String make = simCar1.getString("BrandModel");
                // Names longer than 18 characters are cut to 15 plus three dots, keeping the label
                // at 18. A 20-character name shows its first 15 then "...", and an 18-character
                // name is kept whole.
                if(make.length()>18) make = make.substring(0, 15) +"...";
                simCarMake1Txt.setText(make);
                simCarYear1Txt.setText(simCar1.getString("Year"));
                simCarAcc1Txt.setText(simCar1.getString("AccTime").replaceAll(",", "."));
                tempImg1 = simCar1.getString("Img");
                simCarViewItem1.setVisibility(View.VISIBLE);//visible
                // The listener reads the static simCar1 when clicked, not when it is set, so it
                // opens whatever that field holds at that moment.
                simCarViewItem1.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        simCar = simCar1;
                        Intent intent = new Intent(MainActivity.this, SimilarDetails.class);
                        Bundle b = new Bundle();
                        b.putString("resultJson", simCar.toString());
                        intent.putExtras(b);
                        startActivity(intent);

                    }
                });
            }
            else
            {
                simCarViewItem1.setVisibility(View.INVISIBLE);
            }


            //carcard 2

            TextView simCarMake2Txt = this.findViewById(R.id.simCarMake2);
            TextView simCarYear2Txt = this.findViewById(R.id.simCarYear2);
            TextView simCarAcc2Txt = this.findViewById(R.id.simCarAcc2);
            CardView simCarViewItem2 = this.findViewById(R.id.secondSimilar);

            if(simCar2!=null)
            {
                String make = simCar2.getString("BrandModel");
                if(make.length()>18) make = make.substring(0, 15) +"...";
                simCarMake2Txt.setText(make);
                simCarYear2Txt.setText(simCar2.getString("Year"));
                simCarAcc2Txt.setText(simCar2.getString("AccTime").replaceAll(",", "."));
                tempImg2 = simCar2.getString("Img");
                simCarViewItem2.setVisibility(View.VISIBLE);
                simCarViewItem2.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        simCar = simCar2;
                        Intent intent = new Intent(MainActivity.this, SimilarDetails.class);
                        Bundle b = new Bundle();
                        b.putString("resultJson", simCar.toString());
                        intent.putExtras(b);
                        startActivity(intent);

                    }
                });
            }
            else
            {
                simCarViewItem2.setVisibility(View.INVISIBLE);
            }


            //carcard 3
            TextView simCarMake3Txt = this.findViewById(R.id.simCarMake3);
            TextView simCarYear3Txt = this.findViewById(R.id.simCarYear3);
            TextView simCarAcc3Txt = this.findViewById(R.id.simCarAcc3);
            CardView simCarViewItem3 = this.findViewById(R.id.thirdSimilar);

            if(simCar3!=null)
            {
                String make = simCar3.getString("BrandModel");
                if(make.length()>18) make = make.substring(0, 15) +"...";
                simCarMake3Txt.setText(make);
                simCarYear3Txt.setText(simCar3.getString("Year"));
                simCarAcc3Txt.setText(simCar3.getString("AccTime").replaceAll(",", "."));
                tempImg3 = simCar3.getString("Img");
                simCarViewItem3.setVisibility(View.VISIBLE);
                simCarViewItem3.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        simCar = simCar3;
                        Intent intent = new Intent(MainActivity.this, SimilarDetails.class);
                        Bundle b = new Bundle();
                        b.putString("resultJson", simCar.toString());
                        intent.putExtras(b);
                        startActivity(intent);

                    }
                });
            }
            else
            {
                simCarViewItem3.setVisibility(View.INVISIBLE);
            }

            // Stored in static fields because LoadImage's onPostExecute sets these views after
            // this method has returned.
            carImg1 = findViewById(R.id.simCarPlaceHolder1);
            carImg2 = findViewById(R.id.simCarPlaceHolder2);
            carImg3 = findViewById(R.id.simCarPlaceHolder3);

            // Uses AsyncTask's default serial executor, while the parse tasks use the thread pool.
            // The three addresses go in card order, and LoadImage keeps that order.
            new LoadImage().execute(tempImg1, tempImg2, tempImg3);



        }
        catch (JSONException e)
        {
            // A missing key in a car's JSON ends up here and skips the remaining cards and the
            // image load; cards filled before the error stay visible.
            e.printStackTrace();
        }
    }

    // Async task class that downloads the images of the similar cars
    private class LoadImage extends AsyncTask<String, String, Bitmap>
    {

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        /**
         * Downloads the addresses in card order into bitmapArray, which is cleared first. The
         * first failure adds the logo for that slot and returns without trying later slots: if the
         * second download fails, the list holds the first image and the logo, size 2. The first
         * attempt adds an entry either way, so the list ends with one to three entries.
         */
        @Override
        protected Bitmap doInBackground(String... args)
        {
            bitmapArray.clear();
            try (InputStream in = new URL(args[0]).openConnection().getInputStream())
            {
                bitmap = BitmapFactory.decodeStream(in);
                bitmapArray.add(bitmap);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
                bitmapArray.add(bitmap);
                return bitmap;
            }

            try (InputStream in = new URL(args[1]).openConnection().getInputStream())
            {
                bitmap = BitmapFactory.decodeStream(in);
                bitmapArray.add(bitmap);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
                bitmapArray.add(bitmap);
                return bitmap;
            }

            try (InputStream in = new URL(args[2]).openConnection().getInputStream())
            {
                bitmap = BitmapFactory.decodeStream(in);
                bitmapArray.add(bitmap);
            }
            catch (Exception e)
            {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
                bitmapArray.add(bitmap);
                return bitmap;
            }


            return bitmap;
        }


        @Override
        protected void onPostExecute(Bitmap image)
        {
            // Sets as many image views as entries were collected, in card order. Views beyond the
            // count keep what they showed before.
            switch(bitmapArray.size())
            {
                case 1:
                    carImg1.setImageBitmap(bitmapArray.get(0));
                    break;
                case 2:
                    carImg1.setImageBitmap(bitmapArray.get(0));
                    carImg2.setImageBitmap(bitmapArray.get(1));
                    break;
                case 3:
                    carImg1.setImageBitmap(bitmapArray.get(0));
                    carImg2.setImageBitmap(bitmapArray.get(1));
                    carImg3.setImageBitmap(bitmapArray.get(2));
                    break;
            }
            // Finishing the image load is what replaces the searching text with the similar-times
            // title.
            TextView simCarViewItem1 = findViewById(R.id.simTimesLabel);

            simCarViewItem1.setText(getResources().getString(R.string.similar_times));
        }
    }





    /**
     * While results are visible on the home or time form, back returns to the input through
     * NewCalculation instead of leaving. Otherwise the first press only shows a toast and sets
     * doubleBackToExitPressedOnce, and a second press within 2000 ms runs the default back
     * handling. The car form always takes this second path.
     */
    @Override
    public void onBackPressed()
    {
        boolean bShowData = false;
        if(activeFragment == ACTIVE_FRAGMENT_HOME)
        {
            RelativeLayout aView = this.findViewById(R.id.carDataOutput);
            if(aView.getVisibility() == View.VISIBLE)
                bShowData = true;
        } else if(ACTIVE_FRAGMENT_TIME == activeFragment)
        {
            ListView il = this.findViewById(R.id.carDataOutput);
            if(il.getVisibility() == View.VISIBLE)
                bShowData = true;
        }


        if(bShowData)
            NewCalculation(mView);
        else {
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
                return;
            }

            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, getResources().getString(R.string.press_twice_to_exit), Toast.LENGTH_SHORT).show();

            // A Handler built with no arguments uses the calling thread's looper, so on this
            // main-thread call the flag is reset on the UI thread after two seconds.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    /**
     * Opens a plain-text share chooser with the invitation text and the store page of this
     * package. onNavigationItemSelected calls it only while a network is available.
     */
    public void shareIt()
    {
        //sharing implementation here
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = getResources().getString(R.string.try_app) + "\n" + "https://play.google.com/store/apps/details?id="+"ro.daldatix.zerotosixty"+"\n";
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.try_app));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_with)));
    }

    /**
     * Opens an email chooser addressed to the app's contact, with subject and body from resources,
     * after a toast announcing the mail client. If no activity takes the intent, a second toast
     * says there is no mail client.
     */
    public void EmailSugest()
    {
        Toast.makeText(this, getResources().getString(R.string.start_client_mail), Toast.LENGTH_LONG).show();
        String[] recipients={"contact@carstats.example"};
        Intent email = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
        email.setType("message/rfc822");
        email.putExtra(Intent.EXTRA_EMAIL, recipients);
        email.putExtra(Intent.EXTRA_SUBJECT,getResources().getString(R.string.subiect_mail));
        email.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.text_mail));
        try
        {
            startActivity(Intent.createChooser(email,getResources().getString(R.string.client_mail)));
        }
        catch (ActivityNotFoundException ex)
        {
            Toast.makeText(this, getResources().getString(R.string.no_client_mail), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles drawer item clicks by swapping fragments or starting outside actions. Screen changes
     * commit a new fragment into nav_host_fragment and update activeFragment and the toolbar title
     * together, so the fab and the back handler follow the new screen. Car search and share are
     * refused offline, and true is returned for every item, including ids with no case.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        switch(id)
        {
            case R.id.nav_home:
                fm.beginTransaction().replace(R.id.nav_host_fragment, new HomeFragment()).commit();
                activeFragment = ACTIVE_FRAGMENT_HOME;
                getSupportActionBar().setTitle(getResources().getString(R.string.estimation_lable));
                break;
            case R.id.nav_search_car:
                // The car form's make, model and trim pickers are filled from the service. This is
                // the only screen change refused when offline, and in that case activeFragment
                // stays unchanged.
                if(isNetworkAvailable())
                {
                    fm.beginTransaction().replace(R.id.nav_host_fragment, new SearchCarFragment()).commit();
                    activeFragment = ACTIVE_FRAGMENT_CAR;
                    getSupportActionBar().setTitle(getResources().getString(R.string.car_lable));
                }
                else
                {
                    ShowInfoDialog(getResources().getString(R.string.titlu_eroare_conexiune), getResources().getString(R.string.eroare_conexiune));
                }

                break;
            case R.id.nav_search_time:
                fm.beginTransaction().replace(R.id.nav_host_fragment, new SearchTimeFragment()).commit();
                activeFragment = ACTIVE_FRAGMENT_TIME;
                getSupportActionBar().setTitle(getResources().getString(R.string.time_lable));
                break;
            case R.id.nav_share:
                if(isNetworkAvailable())
                    shareIt();
                else
                    ShowInfoDialog(getResources().getString(R.string.titlu_eroare_conexiune), getResources().getString(R.string.eroare_conexiune));

                break;
            case R.id.nav_suggest:
                EmailSugest();
                break;
            case R.id.nav_more_apps:
                M_Intent2developerpage();
                break;
            case R.id.nav_rate:
                // Opens the store app's page for this package. If no activity handles the market
                // scheme, MyStartActivity returns false and nothing else happens.
                MyStartActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id="
                                + "ro.daldatix.zerotosixty")));
                break;
            case R.id.nav_about:

                try
                {
                    // The version name comes from the installed package info. If the lookup fails,
                    // the error is only logged and no dialog appears.
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    ShowInfoDialog(getResources().getString(R.string.app_name), getResources().getString(R.string.app_description)+
                            "\n v" + pInfo.versionName);
                } catch (PackageManager.NameNotFoundException e)
                {
                    e.printStackTrace();
                }
                break;
        }
        // Closes the drawer for every item, including items that start another activity or only
        // show a dialog.
        drawer.closeDrawer(Gravity.LEFT);
        return true;
    }

    /**
     * Shows a FlatDialog with the given title and text and a single OK button that dismisses it.
     * Callers keep running after showing it; in CalculateTimeToSixty, for example, the disclaimer
     * appears while the estimate fills in.
     */
    private void ShowInfoDialog(String title, String body)
    {

        final FlatDialog flatDialog = new FlatDialog(this);
        flatDialog.setTitle(title).setSubtitle(body)
                .setFirstButtonText("OK")
                .setFirstButtonColor(getResources().getColor(R.color.colorAction))
                .setBackgroundColor(Color.TRANSPARENT)
                .withFirstButtonListner(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        flatDialog.dismiss();
                    }
                })
                .show();

    }


    /**
     * True only when there is an active network that reports itself both available and connected.
     * It tests the link, not the service, so requests can still fail and return NOK.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isAvailable()
                &&  connectivityManager.getActiveNetworkInfo().isConnected();

    }



    /**
     * Tries the store app's publisher search first and falls back to the store's web page. A toast
     * appears only when neither intent finds an activity.
     */
    private void M_Intent2developerpage() {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://search?q=pub:ExampleDev"));
        if (!MyStartActivity(intent))
        {
            intent.setData(Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID"));
            if (!MyStartActivity(intent))
            {
                Toast.makeText(this, "Could not open Android Google PlayStore, please install the Google play app.",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Starts the intent and reports whether an activity took it, turning ActivityNotFoundException
     * into false so callers can try a fallback.
     */
    public boolean MyStartActivity(Intent aIntent)
    {
        try
        {
            startActivity(aIntent);
            return true;
        }

        catch(ActivityNotFoundException e)
        {
            return false;
        }
    }



    /**
     * Fetches the makes for the selected year into ArrayMake. An empty reply leaves the previous
     * ArrayMake in place. Returns "" on success and "NOK" on any failure, including the 10-second
     * timeout or unparsable JSON, which shows the connection error and sets the year back to the
     * prompt.
     */
    private class ParseMake extends AsyncTask<String, Void, String>
    {
        JSONArray resultJson;
        /**
         * Non-cancelable, so it blocks the screen from onPreExecute until onPostExecute dismisses
         * it on either outcome; the other parse tasks use the same pattern.
         */
        ProgressDialog pDialog = new ProgressDialog(MainActivity.this);

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            pDialog.setTitle(getResources().getString(R.string.please_wait));
            pDialog.setCancelable(false);
            pDialog.show();

        }

        @Override
        protected String doInBackground(String... args0)
        {
            StringBuffer result = new StringBuffer();
           // IdxYear is read here on the worker thread when the task runs, not when it was queued.
           String search = apiBase + "getTimeForCar.php?year="+ArrayYear[IdxYear];
            try
            {
                // Jsoup sends browser-like headers and, with ignoreContentType, accepts a body
                // that is not HTML. doc.text() returns the body's text, which JSONArray parses; a
                // 10-second timeout or a parse error ends in the catch below.
                Document doc = Jsoup.connect(search)
                        .header("Accept", "application/json,text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
                        .userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64) " +
                                "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/66.0.3359.181 Safari/537.36")
                        .header("Upgrade-Insecure-Requests", "1")
                        .header("Accept-Encoding", "gzip, deflate")
                        .header("Accept-Language", "en-US,en;q=0.9")
                        .ignoreContentType(true).timeout(10000).get();
                // extrag stringul
                String iString = doc.text();

                resultJson = new JSONArray(iString);
                if(resultJson.length()>0)
                {
                    ArrayMake = new CharSequence[resultJson.length()];
                    for(int i=0; i<resultJson.length(); i++)
                    {
                        ArrayMake[i] = resultJson.getJSONObject(i).getString("Brand");

                    }
                }

                result.append("");
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                result.append("NOK");
            }
            return result.toString();
        }


        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);


            pDialog.dismiss();
            // Without the list the next picker stays closed until this choice is made again.
            if(result.equalsIgnoreCase("NOK"))
            {
                ShowInfoDialog(getResources().getString(R.string.titlu_eroare_conexiune), getResources().getString(R.string.eroare_conexiune));
                TextView yearTxt = findViewById(R.id.yearTxt);
                yearTxt.setText(getResources().getString(R.string.please_select));
            }
        }
    }//Async task end

    /**
     * Fetches the models for the chosen year and make into ArrayModel and ArrayModelTrue, which
     * are rebuilt together so index i refers to the same entry in both. An empty reply keeps the
     * old arrays. A failure returns NOK, shows the connection error and sets the make back to the
     * prompt.
     */
    private class ParseModel extends AsyncTask<String, Void, String>
    {
        JSONArray resultJson;
        ProgressDialog pDialog = new ProgressDialog(MainActivity.this);

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            pDialog.setTitle(getResources().getString(R.string.please_wait));
            pDialog.setCancelable(false);
            pDialog.show();

        }

        @Override
        protected String doInBackground(String... args0)
        {
            StringBuffer result = new StringBuffer();
            // The year and the make text are added to the query string as they stand.
            String search = apiBase + "getTimeForCar.php?year="+ArrayYear[IdxYear] + "&brand="+ArrayMake[IdxMake].toString();
            try
            {
                Document doc = Jsoup.connect(search)
                        .header("Accept", "application/json,text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
                        .userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64) " +
                                "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/66.0.3359.181 Safari/537.36")
                        .header("Upgrade-Insecure-Requests", "1")
                        .header("Accept-Encoding", "gzip, deflate")
                        .header("Accept-Language", "en-US,en;q=0.9")
                        .ignoreContentType(true).timeout(10000).get();
                // extrag stringul
                String iString = doc.text();

                resultJson = new JSONArray(iString);
                if(resultJson.length()>0)
                {
                    ArrayModel = new CharSequence[resultJson.length()];
                    ArrayModelTrue = new CharSequence[resultJson.length()];
                    for(int i=0; i<resultJson.length(); i++)
                    {
                        ArrayModel[i] = resultJson.getJSONObject(i).getString("Model");
                        ArrayModelTrue[i] = resultJson.getJSONObject(i).getString("ModelTrue");
                    }
                }

                result.append("");
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                result.append("NOK");
            }
            return result.toString();
        }


        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);


            pDialog.dismiss();
            // Without the list the next picker stays closed until this choice is made again.
            if(result.equalsIgnoreCase("NOK"))
            {
                ShowInfoDialog(getResources().getString(R.string.titlu_eroare_conexiune), getResources().getString(R.string.eroare_conexiune));
                TextView makeTxt = findViewById(R.id.makeTxt);
                makeTxt.setText(getResources().getString(R.string.please_select));
            }
        }
    }//Async task end

    /**
     * Fetches trims and car ids for the chosen year, make and model into ArrayTrim and ArrayCarId,
     * which are rebuilt together at equal length. Any exception, including a CarId that
     * Integer.parseInt rejects, returns NOK, shows the connection error and sets the model back to
     * the prompt.
     */
    private class ParseTrim extends AsyncTask<String, Void, String>
    {
        JSONArray resultJson;
        ProgressDialog pDialog = new ProgressDialog(MainActivity.this);

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            pDialog.setTitle(getResources().getString(R.string.please_wait));
            pDialog.setCancelable(false);
            pDialog.show();

        }

        @Override
        protected String doInBackground(String... args0)
        {
            StringBuffer result = new StringBuffer();
            // Sends ArrayModelTrue at IdxModel as the model parameter, not the displayed
            // ArrayModel text.
            String search = apiBase + "getTimeForCar.php?brand="+ArrayMake[IdxMake].toString()+"&model="+ArrayModelTrue[IdxModel].toString()+ "&year="+ArrayYear[IdxYear];
            try
            {
                Document doc = Jsoup.connect(search)
                        .header("Accept", "application/json,text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
                        .userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64) " +
                                "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/66.0.3359.181 Safari/537.36")
                        .header("Upgrade-Insecure-Requests", "1")
                        .header("Accept-Encoding", "gzip, deflate")
                        .header("Accept-Language", "en-US,en;q=0.9")
                        .ignoreContentType(true).timeout(10000).get();
                // extrag stringul
                String iString = doc.text();

                resultJson = new JSONArray(iString);
                if(resultJson.length()>0)
                {
                    ArrayTrim = new CharSequence[resultJson.length()];
                    ArrayCarId = new int[resultJson.length()];
                    for(int i=0; i<resultJson.length(); i++)
                    {
                        ArrayTrim[i] = resultJson.getJSONObject(i).getString("Trim");
                        ArrayCarId[i] = Integer.parseInt(resultJson.getJSONObject(i).getString("CarId"));

                    }
                }

                result.append("");
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                result.append("NOK");
            }
            return result.toString();
        }


        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);


            pDialog.dismiss();
            // Without the list the next picker stays closed until this choice is made again.
            if(result.equalsIgnoreCase("NOK"))
            {
                ShowInfoDialog(getResources().getString(R.string.titlu_eroare_conexiune), getResources().getString(R.string.eroare_conexiune));
                TextView modelTxt = findViewById(R.id.modelTxt);
                modelTxt.setText(getResources().getString(R.string.please_select));
            }
        }
    }//Async task end

    /**
     * Requests the record for ArrayCarId[IdxTrim]. On success it stores the first object of the
     * reply in simCar and opens SimilarDetails with its JSON. A request or parse failure shows the
     * connection error, while a reply with no object at index 0 is only logged.
     */
    private class ParseTimeFromCar extends AsyncTask<String, Void, String>
    {
        JSONArray resultJson;
        ProgressDialog pDialog = new ProgressDialog(MainActivity.this);

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            pDialog.setTitle(getResources().getString(R.string.please_wait));
            pDialog.setCancelable(false);
            pDialog.show();

        }

        @Override
        protected String doInBackground(String... args0)
        {
            StringBuffer result = new StringBuffer();

            String search = apiBase + "getTimeForCar.php?carid=" + ArrayCarId[IdxTrim];
            try
            {
                Document doc = Jsoup.connect(search)
                        .header("Accept", "application/json,text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
                        .userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64) " +
                                "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/66.0.3359.181 Safari/537.36")
                        .header("Upgrade-Insecure-Requests", "1")
                        .header("Accept-Encoding", "gzip, deflate")
                        .header("Accept-Language", "en-US,en;q=0.9")
                        .ignoreContentType(true).timeout(10000).get();
                // extrag stringul
                String iString = doc.text();

                resultJson = new JSONArray(iString);


                result.append("");
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                result.append("NOK");
            }
            return result.toString();
        }


        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);


            pDialog.dismiss();
            // resultJson is only set when the request succeeded
            if(!result.equalsIgnoreCase("NOK"))
            {
                try
                {
                    simCar = resultJson.getJSONObject(0);
                    Intent intent = new Intent(MainActivity.this, SimilarDetails.class);
                    Bundle b = new Bundle();
                    b.putString("resultJson", simCar.toString());
                    intent.putExtras(b);
                    startActivity(intent);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            else
                ShowInfoDialog(getResources().getString(R.string.titlu_eroare_conexiune), getResources().getString(R.string.eroare_conexiune));
        }
    }//Async task end

    /**
     * Asks the service for cars whose time is near the value in the first argument and routes the
     * reply by activeFragment. On the time form every car becomes a list row; otherwise up to
     * three cars are picked into simCar1 to simCar3. activeFragment is read again in each phase,
     * so each step follows the screen current when it runs.
     */
    private class ParseSimilar0To60 extends AsyncTask<String, Void, String>
    {
        JSONArray resultJson;
        ProgressDialog pDialog = new ProgressDialog(MainActivity.this);

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Only the time form gets a fresh list, adapter and blocking progress dialog. The home
            // form instead relies on the searching label set by CalculateTimeToSixty.
            if(ACTIVE_FRAGMENT_TIME == activeFragment )
            {
                listWithCars = new ArrayList<HashMap<String, String>>();
                listAdapter = new CustomListViewAdapter(mActivity, listWithCars);
                pDialog.setTitle(getResources().getString(R.string.please_wait));
                pDialog.setCancelable(false);
                pDialog.show();
            }

        }

        @Override
        protected String doInBackground(String... args0)
        {
            StringBuffer result = new StringBuffer();
            try
            {
                // The time arrives as text, e.g. "9.4" from the home estimate.
                String search = apiBase + "get0to60.php?accTime=" +args0[0];
                Document doc = Jsoup.connect(search)
                        .header("Accept", "application/json,text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
                        .userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64) " +
                                "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/66.0.3359.181 Safari/537.36")
                        .header("Upgrade-Insecure-Requests", "1")
                        .header("Accept-Encoding", "gzip, deflate")
                        .header("Accept-Language", "en-US,en;q=0.9")
                        .ignoreContentType(true).timeout(10000).get();

                String iString = doc.text();
                resultJson = new JSONArray(iString);

                switch (activeFragment) {
                    case ACTIVE_FRAGMENT_TIME:
                        // An empty reply counts as NOK here, which later shows the no-car dialog
                        // and returns to the input.
                        if(resultJson.length()>0)
                        {
                            for(int i=0; i<resultJson.length(); i++)
                            {
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("make", resultJson.getJSONObject(i).getString("BrandModel"));
                                map.put("year", resultJson.getJSONObject(i).getString("Year"));
                                map.put("acceleration", resultJson.getJSONObject(i).getString("AccTime"));
                                map.put("carImg", resultJson.getJSONObject(i).getString("Img"));
                                // Rows are appended on the worker thread to the list the adapter
                                // was built on in onPreExecute. The adapter is attached to the
                                // view only after this method returns.
                                listWithCars.add(map);
                            }
                        }
                        else result.append("NOK");

                        break;
                    case ACTIVE_FRAGMENT_CAR:
                        break;
                    default:
                        int indexC1 = -1;
                        int indexC2 = -1;
                        int indexC3 = -1;
                        int lengthVect =0;
                        // With more than three cars, the first pick is random from the upper half
                        // of the reply. With 10 cars, lengthVect is 10 - 5 + 1 = 6 and indexC1 is
                        // 5 + nextInt(5), so 5 to 9.
                        if(resultJson.length()>3)
                        {
                            lengthVect = resultJson.length() - ((resultJson.length() / 2))+1;
                            //merg de la random de la jumate incolo
                            Random rand = new Random();
                            indexC1 = (resultJson.length() / 2) + rand.nextInt(lengthVect -1);
                            // Picks up to length - 3 take the next two cars; later ones take the
                            // two before. With 10 cars, 9 gives 8 and 7. With 4 cars, indexC1 is 2
                            // or 3, both above 1, so the picks are 2,1,0 or 3,2,1, all in range.
                            if(indexC1 <=(resultJson.length()-3))
                            {
                                indexC2 = indexC1+1;
                                indexC3 = indexC1+2;
                            }
                            else
                            {
                                indexC2 = indexC1-1;
                                indexC3 = indexC1-2;
                            }

                        }
                        else
                        {
                            // Three or fewer cars are all taken by falling through the cases: 3
                            // sets indices 2, 1 and 0; 2 sets 1 and 0; 1 sets only 0. An empty
                            // reply leaves indexC1 at -1, which marks NOK below.
                            switch(resultJson.length())
                            {
                                case 3:
                                    indexC3 =2;
                                case 2:
                                    indexC2 =1;
                                case 1:
                                    indexC1=0;
                            }
                        }
                        // Only the selected slots are written, so with one car simCar2 and simCar3
                        // keep whatever they held; NewCalculation is what sets them to null
                        // between searches.
                        if(indexC1>=0)
                            simCar1 = resultJson.getJSONObject(indexC1);
                        if(indexC2>=0)
                            simCar2 = resultJson.getJSONObject(indexC2);
                        if(indexC3>=0)
                            simCar3 = resultJson.getJSONObject(indexC3);
                        if(indexC1<0)
                            result.append("NOK");
                        break;
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                result.append("NOK");
            }
            return result.toString();
        }


        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            switch (activeFragment) {
                // Any screen other than the time form takes this branch.
                case ACTIVE_FRAGMENT_HOME:
                default:
                    //daca a mers fii linistit
                    if(!result.equalsIgnoreCase("NOK"))
                    {
                        // Cards are filled only on success. On NOK the label reports no similar
                        // times, and the cards stay as they were.
                        setSimilarTimes();
                    }else
                    {
                        TextView simCarMake1Txt = findViewById(R.id.simTimesLabel);

                        simCarMake1Txt.setText(getResources().getString(R.string.no_similar_times));
                    }
                    break;
                case ACTIVE_FRAGMENT_TIME:
                    if(!result.equalsIgnoreCase("NOK"))
                    {
                        // The list is bound to the adapter only now, after the worker has filled
                        // listWithCars, and notifyDataSetChanged refreshes it.
                        ListView carList = findViewById(R.id.carDataOutput);
                        carList.setAdapter(listAdapter);
                        carList.setCacheColorHint(Color.TRANSPARENT);
                        carList.setDividerHeight(0);
                        listAdapter.notifyDataSetChanged();
                        // position maps straight to the reply index because rows were added in
                        // reply order with none skipped.
                        carList.setOnItemClickListener( new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                                try
                                {
                                    simCar = resultJson.getJSONObject(position);
                                    Intent intent = new Intent(MainActivity.this, SimilarDetails.class);
                                    Bundle b = new Bundle();
                                    b.putString("resultJson", simCar.toString());
                                    intent.putExtras(b);
                                    startActivity(intent);
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }

                            }
                        });
                    }
                    else
                    {
                        // When there are no cars for the entered time, the dialog is shown and the
                        // form is restored at once, clearing the list.
                        ShowInfoDialog(getResources().getString(R.string.title_no_car), getResources().getString(R.string.no_car));
                        NewCalculation(mView);
                    }
                    // Dismissed on both outcomes of the time branch, matching the show in
                    // onPreExecute, which happens only for that form.
                    pDialog.dismiss();

                    break;
            }

        }
    }//Async task end


    /**
     * Called from the OK handler of each of the six pickers to hide the soft keyboard for the view
     * that has focus.
     */
    private void closeKeyboard() {
        // this will give us the view
        // which is currently focus
        // in this layout
        View view = getCurrentFocus();

        // if nothing is currently
        // focus then this will protect
        // the app from crash
        if (view != null) {

            // now assign the system
            // service to InputMethodManager
            InputMethodManager manager
                    = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            manager
                    .hideSoftInputFromWindow(
                            view.getWindowToken(), 0);
        }
    }
}
