package com.garvanix.cmromdownloader.activities;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.garvanix.cmromdownloaderadfree.R;

import unnamed.RatingDatabaseHelper;
import unnamed.LoadRatingsTask;
import unnamed.RatingOneStarListener;
import unnamed.RatingBarEnableListener;
import unnamed.RatingBarEnableAllListener;
import unnamed.RatingBarEnableButtonsListener;
import unnamed.SendRatingsClickListener;
import unnamed.RatingFetcher;
import unnamed.LineageUtils;

/**
 * Shows and collects the four ratings of one build; the static accessors let the listeners and
 * tasks built below read and change this activity's state.
 */
public class RatingsActivity extends AppCompatActivity {
    private int generalRating;
    private int stabilityRating;
    private int batteryRating;
    private int performanceRating;
    //recordId>=0 valido;recordId==-1 non valido.
    private int recordId;
    private String buildName;
    //Consente di sapere se si è già votato.
    private boolean rated=false;
    private RatingDatabaseHelper dbHelper;
    private SharedPreferences preferences;

    /**
     * Each static setter returns the value it stored, so a caller can assign and use it in one
     * expression.
     */
    public static int setGeneralRating(RatingsActivity ratingsActivity, int n) {
        ratingsActivity.generalRating = n;
        return n;
    }

    public static String getBuildName(RatingsActivity ratingsActivity) {
        return ratingsActivity.buildName;
    }

    public static int getStabilityRating(RatingsActivity ratingsActivity) {
        return ratingsActivity.stabilityRating;
    }

    public static int setStabilityRating(RatingsActivity ratingsActivity, int n) {
        ratingsActivity.stabilityRating = n;
        return n;
    }

    public static int getBatteryRating(RatingsActivity ratingsActivity) {
        return ratingsActivity.batteryRating;
    }

    public static int setBatteryRating(RatingsActivity ratingsActivity, int n) {
        ratingsActivity.batteryRating = n;
        return n;
    }

    public static int getPerformanceRating(RatingsActivity ratingsActivity) {
        return ratingsActivity.performanceRating;
    }

    public static int setPerformanceRating(RatingsActivity ratingsActivity, int n) {
        ratingsActivity.performanceRating = n;
        return n;
    }

    public static int getGeneralRating(RatingsActivity ratingsActivity) {
        return ratingsActivity.generalRating;
    }

    public static int setRecordId(RatingsActivity ratingsActivity, int n) {
        ratingsActivity.recordId = n;
        return n;
    }

    public static int getRecordId(RatingsActivity ratingsActivity) {
        return ratingsActivity.recordId;
    }

    public static boolean isRated(RatingsActivity ratingsActivity) {
        return ratingsActivity.rated;
    }


    public static RatingDatabaseHelper getDbHelper(RatingsActivity ratingsActivity) {
        return ratingsActivity.dbHelper;
    }

    /**
     * Always returns true; once set, nothing in this class clears the rated flag.
     */
    public static boolean markRated(RatingsActivity ratingsActivity) {
        ratingsActivity.rated = true;
        return true;
    }

    public static SharedPreferences getPreferences(RatingsActivity ratingsActivity) {
        return ratingsActivity.preferences;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.complete_rating_activity);
        buildName=getIntent().getStringExtra("name_buildIntentExtra");//ricevo l'extra.
        preferences=PreferenceManager.getDefaultSharedPreferences(this);
        boolean cameFromPreviousBuild=preferences.getBoolean("camePreviousBuild",false);//sapere se sono venuto dalle build precedenti.

        //Nome completo della build.
        TextView nameFullBuild_tv=(TextView) findViewById(R.id.nameBuild_ratingsactivity);
        nameFullBuild_tv.setText(RatingFetcher.getFullBuildName(buildName));
        //Effettuo il toLowerCase del nome della build, con cui interrogo il database locale.
        buildName=buildName.toLowerCase();
        RatingBar ratingBarGeneral = findViewById(R.id.generalRatingBar);
        RatingBar ratingBarStability=findViewById(R.id.stabilityRatingBar);
        RatingBar ratingBarBattery=findViewById(R.id.batteryRatingBar);
        RatingBar ratingBarPerformance=findViewById(R.id.performanceRatingBar);
        TextView installed_tv=(TextView)findViewById(R.id.installedIndication_txtView);
        String installedLabel;
        if(buildName.equals(LineageUtils.getBuildFileName()))
        {
            installedLabel="("+getString(R.string.installed)+")";
        }
        else
        {
            installedLabel="("+getString(R.string.notInstalled)+")";
        }
        installed_tv.setText(installedLabel);

        //Disabilito gli elementi,a meno che la build da votare è la build attualmente installata, oppure sono arrivato alla seguente attività dalle build precedenti.
        // Non permette di votare build "arbitrarie" e non installate.
        if(!buildName.equals(LineageUtils.getBuildFileName()) && !cameFromPreviousBuild)//Se la build da votare è di un'altra versione, disabilito il supporto al rating.
        {
            ratingBarGeneral.setEnabled(false);
            ratingBarStability.setEnabled(false);
            ratingBarBattery.setEnabled(false);
            ratingBarPerformance.setEnabled(false);
        }
        dbHelper=new RatingDatabaseHelper(this);
        //Se connessi, carico i ratings del database remoto nel database locale.
        if(LineageUtils.isNetworkAvailable(this))
        {
            new LoadRatingsTask(this, this).execute();
        }
        //Interrogo il database e vedo se passando il nome della build riesco a recuperare il recordID. Se questo è -1, allora la build non è mai stata votata dall'utente.
        //Se il recordID è diverso da -1, allora l'utente ha già votato la build e la suddetta attività si limita a visualizzare i rate forniti.
        Cursor cursor=dbHelper.database.rawQuery("SELECT idRecordOnline, rateGeneral, rateStability, rateBattery, ratePerformance FROM rating_table WHERE build = ?", new String[]{buildName});
        // Layout: index 0 is the online record id, 1 to 4 are general, stability, battery and
        // performance; {-1} means no saved vote, and then only index 0 is read.
        int[] ratings;
        if(cursor!=null)
        {
            if(cursor.moveToFirst())
            {
                int onlineRecordId=cursor.getInt(cursor.getColumnIndex("idRecordOnline"));
                int rateGeneral=cursor.getInt(cursor.getColumnIndex("rateGeneral"));
                int rateStability=cursor.getInt(cursor.getColumnIndex("rateStability"));
                int rateBattery=cursor.getInt(cursor.getColumnIndex("rateBattery"));
                int ratePerformance=cursor.getInt(cursor.getColumnIndex("ratePerformance"));
                cursor.close();
                ratings=new int[]{onlineRecordId,rateGeneral,rateStability,rateBattery,ratePerformance};
            }
            else
            {
                cursor.close();
                ratings=new int[]{-1};
            }
        }
        else
        {
            // A null cursor is handled the same as a build with no saved vote.
            ratings=new int[]{-1};
        }
        // -1 is the "never voted" marker, so a stored idRecordOnline of -1 would also show the
        // build as not rated.
        recordId=ratings[0];
        if(recordId!=-1)//Insert the values of ratings in the correct start.
        {
            rated=true;
            // Saved values are restored before the change listeners are attached, so these
            // setRating calls do not reach those listeners.
            ratingBarGeneral.setRating(ratings[1]);
            ratingBarStability.setRating(ratings[2]);
            ratingBarBattery.setRating(ratings[3]);
            ratingBarPerformance.setRating(ratings[4]);
        }

        Button button = findViewById(R.id.sendRatingButton);
        Button comment_button=findViewById(R.id.sendCommentButton);

        ratingBarGeneral.setOnRatingBarChangeListener(new RatingOneStarListener(this,comment_button,button));
        ratingBarStability.setOnRatingBarChangeListener(new RatingBarEnableListener(this,comment_button,button));
        ratingBarBattery.setOnRatingBarChangeListener(new RatingBarEnableAllListener(this,comment_button,button));
        ratingBarPerformance.setOnRatingBarChangeListener(new RatingBarEnableButtonsListener(this,comment_button,button));
        // One listener instance serves both buttons and receives all four bars so it can read
        // their current values.
        SendRatingsClickListener sendRatingsClickListener=new SendRatingsClickListener(this,this,ratingBarGeneral,ratingBarStability,ratingBarBattery,ratingBarPerformance);
        button.setOnClickListener(sendRatingsClickListener);
        comment_button.setOnClickListener(sendRatingsClickListener);//Anche su comment_button viene inserito l'OnClickListener.
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // dbHelper is created in onCreate, so it is only non-null here if onCreate got that far.
        dbHelper.close();//chiudo il database.
    }
}
