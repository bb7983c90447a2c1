/*
 * An SQLite helper over a single table, ocr, with an autoincrement _id and one text column for
 * each of OcrInfo's two key names. insertOcr copies each entry of encodeAsDic() into a row;
 * getOcrs reads those two columns back into a map and rebuilds an OcrInfo from it, ordered newest
 * _id first. sharedManager shares one instance that is tied to the current application object.
 */
package com.welbelix.shihua;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the recognition records in a database, each row holding an OcrInfo's encodeAsDic() form.
 */
public class DataManager extends SQLiteOpenHelper {
    private static DataManager manager;
    private final Context context;

    private DataManager(Context context) {
        // This is database version 1, and onUpgrade is empty, so raising the version runs no
        // migration.
        super(context, "shihua.db", null, 1);
        this.context = context;
    }

    /** The manager of the running application. */
    public static synchronized DataManager sharedManager() {
        // The instance is rebuilt whenever the application object changes, for example in a new
        // process, so the helper never keeps an earlier context.
        if (manager == null || manager.context != UIApplication.getApp()) {
            manager = new DataManager(UIApplication.getApp());
        }
        return manager;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE ocr (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + OcrInfo.OCR_ID_NAME + " TEXT, " + OcrInfo.OCR_DIGEST_NAME + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insertOcr(OcrInfo ocr) {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, String> e : ocr.encodeAsDic().entrySet()) {
            // Each dictionary key has to match a column created in onCreate for the value to be
            // stored.
            values.put(e.getKey(), e.getValue());
        }
        getWritableDatabase().insert("ocr", null, values);
    }

    /** All records, newest first. */
    public List<OcrInfo> getOcrs() {
        List<OcrInfo> list = new ArrayList<OcrInfo>();
        // Autoincrement ids only grow, so descending _id puts the newest insert first.
        Cursor cursor = getReadableDatabase().query("ocr", null, null, null, null, null, "_id DESC");
        while (cursor.moveToNext()) {
            Map<String, String> dic = new HashMap<String, String>();
            for (String key : new String[] {OcrInfo.OCR_ID_NAME, OcrInfo.OCR_DIGEST_NAME}) {
                // Only these two columns are read back; any other key in encodeAsDic would not
                // return.
                dic.put(key, cursor.getString(cursor.getColumnIndex(key)));
            }
            list.add(new OcrInfo(dic));
        }
        cursor.close();
        return list;
    }
}
