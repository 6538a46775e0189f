/*
 * Opens the database through SQLiteOpenHelper and runs the table and index statements held in
 * KeyNames. It runs them when the database is first created, and again on any upgrade from a
 * version below MIGRATE_FROM_VERSION.
 */
package app.db.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.db.DbConstants;
import app.cache.strings.KeyNames;

public class DbHelper extends SQLiteOpenHelper {

    public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    private void createTables(SQLiteDatabase db){
        db.execSQL(KeyNames.SQL_CREATE_TABLE);
        db.execSQL(KeyNames.SQL_CREATE_INDEX);
    }

    @Override
    public void close() {
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Going from 3 to 5 runs createTables again, while going from 4 to 5 changes nothing.
        if(oldVersion < DbConstants.MIGRATE_FROM_VERSION){
            createTables(db);
        }
    }

    private void noOp() {}
}
