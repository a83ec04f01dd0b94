/*
 * Call-screening service that answers each call: outgoing calls and callers found in contacts
 * pass, every other incoming call, including those with no number, is recorded through
 * Archivio.registra and rejected without a call-log entry or notification. Any error during the
 * check still ends in rejection.
 */
package it.mirolin.blocca;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.util.Log;

/**
 * Android chiama questo codice per ogni chiamata (grazie al ruolo di filtro
 * chiamate).
 *
 * Regole:
 * - chiamata non in arrivo: si lascia passare sempre;
 * - numero in rubrica: si lascia passare sempre;
 * - ogni altro numero, anche privato: si registra nell'elenco e si blocca,
 *   senza registro chiamate e senza notifica.
 */
public final class Schermo extends CallScreeningService {

    private static final String TAG = "BloccaTel";

    @Override
    public void onScreenCall(Call.Details dettagli) {
        // Only incoming calls are screened; every other direction gets the default allowing
        // response.
        if (dettagli.getCallDirection() != Call.Details.DIRECTION_INCOMING) {
            lascia(dettagli);
            return;
        }

        Uri handle = dettagli.getHandle();
        // Senza handle il numero e' privato.
        String numero = handle == null ? "" : handle.getSchemeSpecificPart();

        try {
            // An empty number skips the contacts lookup and goes straight to blocking.
            if (!numero.isEmpty() && inRubrica(numero)) {
                lascia(dettagli);
                return;
            }
            // Callers without a number are all counted under the single entry "privato".
            String n = Regole.normalizza(numero);
            Archivio.di(this).registra(
                    n.isEmpty() ? "privato" : n, "chiamata");
            Log.i(TAG, "chiamata bloccata da " + (n.isEmpty() ? "numero privato" : n));
        } catch (RuntimeException e) {
            // Nel dubbio si scarta comunque.
            Log.e(TAG, "errore filtro, chiamata bloccata comunque", e);
        }

        // Disallow and reject end the call; skipping log and notification leaves no trace for the
        // user besides the entry's counter.
        respondToCall(dettagli, new CallResponse.Builder()
                .setDisallowCall(true)
                .setRejectCall(true)
                .setSkipCallLog(true)
                .setSkipNotification(true)
                .build());
    }

    private void lascia(Call.Details dettagli) {
        // An empty builder answers with defaults, letting the call through.
        respondToCall(dettagli, new CallResponse.Builder().build());
    }

    /** Vero se il numero corrisponde a un contatto della rubrica. */
    private boolean inRubrica(String numero) {
        // Without READ_CONTACTS no caller is found in contacts, so every incoming call is blocked.
        if (checkSelfPermission(Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // The number is URL-encoded into the PhoneLookup filter URI, which lets the contacts
        // provider match differently formatted numbers.
        Uri ricerca = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(numero));
        try (Cursor c = getContentResolver().query(ricerca,
                new String[] { ContactsContract.PhoneLookup._ID },
                null, null, null)) {
            // One matching row is enough; a null cursor or a lookup error counts as not a contact.
            return c != null && c.moveToFirst();
        } catch (RuntimeException e) {
            Log.e(TAG, "lettura rubrica", e);
            return false;
        }
    }
}
