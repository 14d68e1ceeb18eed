/*
 * Backs the contacts authority with one in-memory SQLite table that tests fill through add. query
 * hands the projection, selection and sort order straight to that table for any URI, so callers
 * must use the Phone column names or sort_key. Inserts, deletes and updates coming from the app
 * throw.
 */
package com.dalsanix.cherrymusic.pet;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

/** The phone's contacts provider with the phone numbers a test gives it (Phone.CONTENT_URI only). */
public class Contacts extends ContentProvider {
    private SQLiteDatabase db;

    /** Registers the provider under the contacts authority. */
    static Contacts install() {
        // setupContentProvider runs onCreate, so db exists before the chained add calls use it.
        return Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    /** Adds a contact with one phone number. */
    Contacts add(String name, String number) {
        ContentValues values = new ContentValues();
        values.put(Phone.DISPLAY_NAME, name);
        values.put(Phone.NUMBER, number);
        // sort_key is filled with the display name, so a query ordered by it sorts contacts by
        // name.
        values.put("sort_key", name);
        db.insert("phones", null, values);
        return this;
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so every installed provider starts empty.
        db = SQLiteDatabase.create(null);
        // _ID is an INTEGER PRIMARY KEY, so SQLite assigns it on each insert and add need not set
        // it.
        db.execSQL("CREATE TABLE phones (" + Phone._ID + " INTEGER PRIMARY KEY, " + Phone.DISPLAY_NAME
                + " TEXT, " + Phone.NUMBER + " TEXT, sort_key TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return Phone.CONTENT_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
