/*
 * Reads phone-number rows from the Android contacts provider, either all of them as Contact
 * objects or the display name for a single number. Both queries use the Phone data table, so
 * results are per number, not per person.
 */
package com.dalsanix.cherrymusic.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;

public class ContactUtil {

    /**
     * Holder for one phone row; _id is the Phone row id, not the contact id.
     */
    public static class Contact {
        private long _id;
        private String displayName;
        private String number;

        public Contact(long _id, String displayName, String number) {
            this._id = _id;
            this.displayName = displayName;
            this.number = number;
        }

        public long get_id() {
            return _id;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getNumber() {
            return number;
        }
    }

    public static ArrayList<Contact> getContactList(final Context context) {
        ArrayList<Contact> contacts = new ArrayList<>();
        Cursor cursor = context
                .getContentResolver()
                .query(Phone.CONTENT_URI,
                        new String[] {Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, "sort_key asc");
        // A null cursor yields an empty list, not null.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    contacts.add(new Contact(cursor.getLong(cursor
                            .getColumnIndex(Phone._ID)), cursor.getString(cursor
                            .getColumnIndex(Phone.DISPLAY_NAME)), cursor
                            .getString(cursor.getColumnIndex(Phone.NUMBER))));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return contacts;
    }

    public static String getContactNameByNumber(final Context context, String number) {
        String name = null;
        // Matching is exact string equality on the stored number, tried in two forms.
        final String selection = Phone.NUMBER + "=? OR " + Phone.NUMBER + "=?";
        String value = number;
        String othervalue = null;
        // Covers numbers stored with or without the +86 prefix: "+861234" queries "1234" and
        // "+861234", and "1234" queries the same two values. number must not be null.
        if (number.startsWith("+86")) {
            value = number.substring(3);
            othervalue = number;
        } else {
            value = number;
            othervalue = "+86" + number;
        }
        final String[] selectionArgs = {value,othervalue};
        Cursor cursor = context.getContentResolver()
                .query(Phone.CONTENT_URI, new String[] {Phone.DISPLAY_NAME}, selection, selectionArgs,
                        null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Only the first matching row's name is used; null is returned when nothing
                // matches or the cursor is null.
                name = cursor.getString(0);
            }
            cursor.close();
        }
        return name;
    }
}
