/*
 * Counts the contacts that the device's contacts provider exposes, by querying
 * ContactsContract.Contacts and taking the row count of the cursor.
 */
package app.restore;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

/**
 * ContentProviderを利用してdevice内に有効なアドレスが幾つあるのかを取得するクラス
 */
public class ContactCounter {

    private Context context;

    public ContactCounter(Context context) {
        this.context = context;
    }

    /* コンタクト数を取得する
     */
    public int getContactCount() {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        try {
            int count = 0;
            // No selection is given, so every row of the Contacts table is counted; only
            // LOOKUP_KEY is projected because the code uses just the row count.
            cursor = cr.query(ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Contacts.LOOKUP_KEY},
                    null,
                    null,
                    null);
            // A null cursor gives a count of 0.
            if (cursor != null) {
                count = cursor.getCount();
            }
            return count;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
