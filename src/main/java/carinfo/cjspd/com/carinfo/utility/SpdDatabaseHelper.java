/*
 * Owns the local SQLite database spd_database and creates an ad table and an lbs table of address,
 * type, latitude, lontitude and timestamp text when the file is first made. Callers get one shared
 * helper through getInstance, then insert, update, delete and query lbs rows. Queries return a
 * Cursor, and getAddress through getTimestamp read single columns from it by position, relying on
 * the column order in SQL_CREATE_LBS.
 */
package carinfo.cjspd.com.carinfo.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SpdDatabaseHelper extends SQLiteOpenHelper {

    public static final String LBS_TABLE_NAME = "lbs";
    public static final String ADVER_TABLE_NAME = "ad";

    /**
     * SQLiteOpenHelper compares this with the version stored in the database file; onCreate runs
     * only for a new file, so editing the CREATE statements alone does not change an existing
     * install.
     */
    private static final int SCHEMA_VERSION = 1;
    private static final String DATABASE_NAME = "spd_database";

    /**
     * Column order here fixes the indexes used by the cursor readers: _id 0, address 1, type 2,
     * latitude 3, lontitude 4, timestamp 5.
     */
    private static final String SQL_CREATE_LBS = "CREATE TABLE IF NOT EXISTS " +
            LBS_TABLE_NAME + "(" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "address TEXT, " +
            "type TEXT, " +
            "latitude TEXT, " +
            "lontitude TEXT, " +
            "timestamp Text)";

    private static final String SQL_DROP_LBS = "drop table if exists plistdblbs";
//广告
    private static final String SQL_CREATE_ADVER = "create table IF NOT EXISTS " +
            ADVER_TABLE_NAME + "(" +
            "_id integer primary key autoincrement,"
            + "ad_id varchar(8),"
            + "end varchar(32),"
            + "title varchar(128),"
            + "url varchar(128),"
            + "typeid varchar(2),"
            + "androidimg varchar(128),"
            + "flag varchar(2))";


    private static final String SQL_DROP_ADVER = "drop table if exists adad";
    private static SpdDatabaseHelper sDbHelper = null;

    /**
     * Built on the first call with that context; later calls return the same helper whatever
     * context they pass.
     */
    public static SpdDatabaseHelper getInstance(Context context) {
        if(sDbHelper == null){
            sDbHelper = new SpdDatabaseHelper(context);
        }
        return sDbHelper;
    }

    public SpdDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, SCHEMA_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        initAllTables(db);
    }

    /**
     * Empty, so raising SCHEMA_VERSION only updates the stored version number.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private void initAllTables(SQLiteDatabase db) {
        // A failed CREATE is printed and swallowed, so onCreate still completes; IF NOT EXISTS
        // lets the statements run again without error.
        try {
            db.execSQL(SQL_CREATE_ADVER);
            db.execSQL(SQL_CREATE_LBS);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void dropAllTables(SQLiteDatabase db) {
        db.execSQL(SQL_DROP_ADVER);
        db.execSQL(SQL_CREATE_ADVER);


        db.execSQL(SQL_DROP_LBS);
        db.execSQL(SQL_CREATE_LBS);
    }

    /**
     * 查询lbs记录
     * @param selectionStatement WHERE条件，为null时不加条件
     * @param orderBy 排序
     * @return Cursor
     */
    public Cursor getAllLBS(String selectionStatement, String orderBy) {
        // SQLite matches table and column names case-insensitively, so LBS and _ID reach the lbs
        // table. Both arguments are inserted as SQL text, so they must be complete clause bodies
        // without the WHERE or ORDER BY keywords.
        StringBuilder queryString = new StringBuilder("SELECT * FROM LBS");
        if (selectionStatement != null) {
            queryString.append(" WHERE ").append(selectionStatement);
        }
        if (orderBy != null) {
            queryString.append(" ORDER BY ").append(orderBy);
        }
        return getReadableDatabase().rawQuery(queryString.toString(), null);
    }

    public Cursor getLBSById(String id) {
        String query = "SELECT * FROM LBS WHERE _ID=?";
        String[] whereDate = new String[] { id };
        return getReadableDatabase().rawQuery(query, whereDate);
    }

    public void insertLBS(String address, String type, String latitude,
                          String lontitude, String timestamp) {

        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("type", type);
        values.put("latitude", latitude);
        values.put("lontitude", lontitude);
        values.put("timestamp", timestamp);
        // timestamp is the null-column hack, used only when values is empty, and here all five
        // columns are always set; the new row id is discarded.
        getWritableDatabase().insert("LBS", "timestamp",
                values);
    }

    /**
     * Removes every row with that timestamp, so duplicates all go; the database is then closed,
     * and the next getWritableDatabase call reopens it.
     */
    public void deleteLBS(String timestamp) {
        SQLiteDatabase db = getWritableDatabase();
        String whereClause = "timestamp=?";
        String[] whereArgs = { timestamp };
        db.delete("LBS", whereClause, whereArgs);
        db.close();
    }

    public void updateLBS(String id, String address, String type,
                          String latitude, String lontitude, String timestamp) {
        ContentValues values = new ContentValues();
        String whereClause = "_ID=?";
        String[] whereArgs = { id };
        values.put("address", address);
        values.put("type", type);
        values.put("latitude", latitude);
        values.put("lontitude", lontitude);
        values.put("timestamp", timestamp);
        // Rewrites all five data columns of the row with that _id; when no row matches, nothing
        // changes.
        getWritableDatabase().update("LBS", values, whereClause,
                whereArgs);
    }

    /** Stays on the cursor's current record, moving to the first one only before it. */
    private boolean moveToRecord(Cursor cursor) {
        // A fresh cursor sits at -1, so max gives 0 and the first row is used; on an empty cursor
        // or one past the last row the move fails and the readers return an empty string.
        return cursor.moveToPosition(Math.max(cursor.getPosition(), 0));
    }

    public String getAddress(Cursor cursor) {
        if (moveToRecord(cursor)) {
            return cursor.getString(1);
        }
        return "";
    }

    public String getType(Cursor cursor) {
        if (moveToRecord(cursor)) {
            return cursor.getString(2);
        }
        return "";
    }

    public String getLatitude(Cursor cursor) {
        if (moveToRecord(cursor)) {
            return cursor.getString(3);
        }
        return "";
    }

    public String getLontitude(Cursor cursor) {
        if (moveToRecord(cursor)) {
            return cursor.getString(4);
        }
        return "";
    }

    public String getTimestamp(Cursor cursor) {
        if (moveToRecord(cursor)) {
            return cursor.getString(5);
        }
        return "";
    }

}
