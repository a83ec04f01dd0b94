/*
 * Controfigura della ricerca in rubrica del telefono (ContactsContract.PhoneLookup, autorita'
 * "com.android.contacts"), che Robolectric non ha. Non fa parte dell'app: una prova la registra
 * con Robolectric.setupContentProvider(Rubrica.class, "com.android.contacts").
 */
package it.mirolin.blocca.telefono;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

public final class Rubrica extends ContentProvider {

    /** I numeri dei contatti; l'_ID di un contatto e' la sua posizione piu' uno. */
    private final List<String> numeri = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Aggiunge il numero di un contatto (colonna PhoneLookup.NUMBER). */
    @Override
    public Uri insert(Uri uri, ContentValues valori) {
        numeri.add(valori.getAsString(PhoneLookup.NUMBER));
        return ContentUris.withAppendedId(uri, numeri.size());
    }

    /**
     * phone_lookup/numero: l'_ID di ogni contatto con lo stesso numero, confrontato come fa il
     * telefono.
     */
    @Override
    public Cursor query(Uri uri, String[] colonne, String selezione, String[] argomenti,
            String ordine) {
        String cercato = uri.getLastPathSegment();
        MatrixCursor trovati = new MatrixCursor(new String[] { PhoneLookup._ID });
        for (int i = 0; i < numeri.size(); i++) {
            if (PhoneNumberUtils.compare(numeri.get(i), cercato)) {
                trovati.addRow(new Object[] { i + 1 });
            }
        }
        return trovati;
    }

    @Override
    public int delete(Uri uri, String selezione, String[] argomenti) {
        throw new UnsupportedOperationException();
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
