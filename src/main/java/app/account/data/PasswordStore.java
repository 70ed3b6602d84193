/*
 * Keeps a single parental password in a one-table SQLite database. Every save writes the row with
 * id 1, and every read looks only at that row.
 */
package app.account.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The parental password in SQLite. */
public class PasswordStore extends SQLiteOpenHelper {

    public PasswordStore(Context context) {
        super(context, "parental.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE password (id INTEGER PRIMARY KEY, password TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The stored password, or defaultPassword when none is stored. */
    public String getPassword(String defaultPassword) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT password FROM password WHERE id = 1", null)) {
            // With no row yet, the caller's default comes back. A row saved with a null password
            // yields null instead.
            return cursor.moveToFirst() ? cursor.getString(0) : defaultPassword;
        }
    }

    /** Stores the password; the row id, above zero on success, -1 on failure. */
    public long savePassword(String password) {
        ContentValues values = new ContentValues();
        // The fixed id plus CONFLICT_REPLACE turns a second save into an overwrite, so a
        // successful save returns 1.
        values.put("id", 1);
        values.put("password", password);
        return getWritableDatabase().insertWithOnConflict("password", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
