/*
 * Caches the account's streams in one SQLite table with no key. replaceStreams swaps in a panel
 * answer for one category type and scope inside a transaction, hasStream asks whether any matching
 * row exists, and clear empties the table. Category "-1" in hasStream and "all" in replaceStreams
 * both mean every category.
 */
package app.account.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The account's streams in SQLite. Category "-1" stands for all categories. */
public class StreamDatabase extends SQLiteOpenHelper {

    public StreamDatabase(Context context) {
        super(context, "streams.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE streams (stream_id TEXT, name TEXT, category_id TEXT,"
                + " category_type TEXT, stream_type TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** True when a stream of streamType is stored under categoryId ("-1": any) of categoryType. */
    public boolean hasStream(String categoryId, String categoryType, String streamType) {
        // categoryId is bound twice: once against '-1' to switch the category filter off, once
        // against category_id. For example, ("-1", "tv_archive", "tv_archive") matches any
        // tv_archive row.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT 1 FROM streams WHERE (? = '-1' OR category_id = ?)"
                + " AND category_type = ? AND stream_type = ? LIMIT 1",
                new String[]{categoryId, categoryId, categoryType, streamType})) {
            return cursor.moveToFirst();
        }
    }

    /**
     * Replaces the streams of categoryType under scope ("all", or one category id) with the
     * panel's answer; nothing changes when the answer can't be read.
     */
    public void replaceStreams(String categoryType, String scope, JSONArray streams) throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        // The delete and the inserts share one transaction. If a stream lacks stream_id or name,
        // getString throws and setTransactionSuccessful is skipped, so endTransaction rolls the
        // delete back and the old rows stay.
        db.beginTransaction();
        try {
            if ("all".equals(scope)) {
                db.delete("streams", "category_type = ?", new String[]{categoryType});
            } else {
                db.delete("streams", "category_type = ? AND category_id = ?", new String[]{categoryType, scope});
            }
            for (int i = 0; i < streams.length(); i++) {
                JSONObject stream = streams.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("stream_id", stream.getString("stream_id"));
                values.put("name", stream.getString("name"));
                // A missing category_id is stored as an empty string. A missing stream_type falls
                // back to categoryType, so a tv_archive entry without one is stored with
                // stream_type tv_archive.
                values.put("category_id", stream.optString("category_id"));
                values.put("category_type", categoryType);
                values.put("stream_type", stream.optString("stream_type", categoryType));
                db.insert("streams", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void clear() {
        getWritableDatabase().delete("streams", null, null);
    }
}
