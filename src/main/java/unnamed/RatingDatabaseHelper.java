package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local store of the user's own votes, one row per build (lower-cased file name) with the id the
 * ratings server gave the vote and the four ratings.
 */
public class RatingDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "ratings.db";
    private static final int DATABASE_VERSION = 1;
    static final String TABLE_NAME = "rating_table";

    /** Opened writable by the constructor; closed by close(). */
    public SQLiteDatabase database;

    public RatingDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        database = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + "build TEXT PRIMARY KEY, "
                + "idRecordOnline INTEGER, "
                + "rateGeneral INTEGER, "
                + "rateStability INTEGER, "
                + "rateBattery INTEGER, "
                + "ratePerformance INTEGER)");
    }

    /**
     * Only one version exists so far; a newer schema starts from an empty table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }
}
