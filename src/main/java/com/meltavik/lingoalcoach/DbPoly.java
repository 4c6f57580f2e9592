/*
 * Opens an SQLite database through SQLiteAssetHelper and turns query results into strings for
 * callers. query returns every row as a JSON array string of objects keyed by column name.
 * queryToArray returns only the first column. Both execSQL overloads log the statement before
 * running it. The constructor needs PolyApplication.currentActivity to be set, because it takes
 * the application context from it.
 */
package com.meltavik.lingoalcoach;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DbPoly extends SQLiteAssetHelper {

    public SQLiteDatabase db;

    public DbPoly(String name) {
        super(PolyApplication.currentActivity.getApplicationContext(), name, null, 1);
        // Opens the database once at construction, so db is ready before any query or statement
        // runs.
        db = getWritableDatabase();
    }

    public String query(String sql, String[] selectionArgs) {
        JSONArray result = new JSONArray();
        Cursor dbCursor = db.rawQuery(sql, selectionArgs);
        String resultStr = "";
        if (dbCursor != null) {
            String[] columnNames = dbCursor.getColumnNames();
            int[] columnIndices = new int[columnNames.length];
            for (int i = 0; i < columnIndices.length; ++i) {
                // Column indices are looked up once per query, not once per row.
                columnIndices[i] = dbCursor.getColumnIndex(columnNames[i]);
            }
            if (dbCursor.moveToFirst()) {
                int row = 0;
                do {
                    JSONObject jRecord = new JSONObject();
                    for (int col = 0; col < columnIndices.length; ++col) {
                        // Every value is read as text, so numbers come back as strings and SQL
                        // NULL turns into "". A NULL and an empty string therefore look the same.
                        String value = dbCursor.getString(columnIndices[col]);
                        if (value == null) value = "";
                        try {
                            jRecord.put(columnNames[col], value);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        // Rows keep cursor order at indices 0, 1, 2 and so on.
                        result.put(row++, jRecord);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } while (dbCursor.moveToNext());
            }
            dbCursor.close();
            // An empty result gives "" rather than "[]". For example, one row with id 3 and a NULL
            // word gives [{"id":"3","word":""}].
            resultStr = result.length() == 0? "" :  result.toString();
        }
        // Logs the SQL, the arguments and the whole result string at debug level.
        Log.d("poly db" , String.format("query: %s args: %s result: %s", sql, Arrays.toString(selectionArgs), resultStr));
        return resultStr;
    }

    public String[] queryToArray(String sql, String[] selectionArgs) {
        ArrayList<String> result = new ArrayList<>();
        Cursor dbCursor = db.rawQuery(sql, selectionArgs);
        if (dbCursor != null) {
            if (dbCursor.moveToFirst()) {
                do {
                    // Only column 0 is read, and any other selected columns are ignored. A NULL in
                    // column 0 becomes "".
                    String value = dbCursor.getString(0);
                    if (value == null) value = "";
                    result.add(value);
                } while (dbCursor.moveToNext());
            }
            dbCursor.close();
            return result.toArray(new String[result.size()]);
        }
        // Reached only when rawQuery returns a null cursor.
        return new String[0];
    }

    public void execSQL(String sql, String[] bindArgs) {
        Log.d("poly db" , String.format("execSQL: %s args: %s", sql, Arrays.toString(bindArgs)));
        db.execSQL(sql, bindArgs);
    }
    public void execSQL(String sql) {
        Log.d("poly db" , String.format("execSQL: %s", sql));
        db.execSQL(sql);
    }
}
