/*
 * Controfigura della casella SMS del telefono (content://sms), che Robolectric non ha. Non fa parte
 * dell'app: una prova la registra con Robolectric.setupContentProvider(CasellaSms.class, "sms").
 * Tiene i messaggi in una tabella SQLite in memoria con le colonne _id, address, body e date.
 */
package it.mirolin.blocca.telefono;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public final class CasellaSms extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "address TEXT, body TEXT, date INTEGER)");
        return true;
    }

    /** Proiezione, selezione e argomenti passano tali e quali a SQLite. */
    @Override
    public Cursor query(Uri uri, String[] colonne, String selezione, String[] argomenti,
            String ordine) {
        return db.query("sms", colonne, selezione, argomenti, null, null, ordine);
    }

    /** Un SMS arrivato, come lo scrive il telefono nella casella. */
    @Override
    public Uri insert(Uri uri, ContentValues valori) {
        return ContentUris.withAppendedId(uri, db.insert("sms", null, valori));
    }

    /** Cancella il messaggio content://sms/_id; restituisce quanti ne ha tolti. */
    @Override
    public int delete(Uri uri, String selezione, String[] argomenti) {
        return db.delete("sms", "_id = ?", new String[] { uri.getLastPathSegment() });
    }

    @Override
    public int update(Uri uri, ContentValues valori, String selezione, String[] argomenti) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
