/*
 * Deletes from the system SMS store the messages recorded in cestino within the last seven days
 * and not yet marked as removed. A row is marked with segnaTolto only after a delete succeeds, so
 * a failed delete is retried on later runs while the row is still recent. inSottofondo runs esegui
 * on a new thread after an optional delay; esegui is synchronized so two runs never scan the same
 * rows at the same time.
 */
package it.mirolin.blocca;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

/**
 * Toglie dalla casella SMS i messaggi messi in cestino negli ultimi sette
 * giorni e non ancora tolti. Se la cancellazione non riesce, l'SMS resta
 * nella casella.
 */
final class PuliziaSms {

    private static final String TAG = "BloccaTel";
    /**
     * Root of the system SMS provider; single messages are addressed by appending their _id.
     */
    private static final Uri SMS = Uri.parse("content://sms");

    private PuliziaSms() {
    }

    /** Pulisce in sottofondo, su un thread proprio: chi chiama non aspetta mai. */
    static void inSottofondo(Context contesto, long attesa) {
        // The application context is captured so the thread does not hold an Activity.
        Context applicazione = contesto.getApplicationContext();
        new Thread(() -> {
            // attesa is a delay in milliseconds; 0 starts at once, and an interrupt during the wait
            // cancels the run.
            if (attesa > 0) {
                try {
                    Thread.sleep(attesa);
                } catch (InterruptedException ignorata) {
                    return;
                }
            }
            esegui(applicazione);
        }, "pulizia-sms").start();
    }

    /** Toglie dalla casella gli SMS bloccati. Ritorna quanti ne ha tolti. */
    static synchronized int esegui(Context contesto) {
        // Without READ_SMS nothing is scanned and 0 is returned.
        if (contesto.checkSelfPermission(Manifest.permission.READ_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            return 0;
        }
        Archivio archivio = Archivio.di(contesto);
        int tolti = 0;

        for (Archivio.Messaggio scartato : archivio.cestino(true)) {
            // Cerca dai cinque minuti prima dell'arrivo in cestino.
            try (Cursor c = contesto.getContentResolver().query(SMS,
                    new String[] { "_id", "address", "body" },
                    "date >= ?",
                    new String[] { String.valueOf(scartato.quando
                            - 5 * 60_000) }, null)) {
                if (c == null) continue;
                while (c.moveToNext()) {
                    // The sender is normalized like entries, so it matches only if numero was
                    // stored in Regole.normalizza form.
                    String mittente = Regole.normalizza(c.getString(1));
                    String testo = c.getString(2);
                    // Both sender and full text must match exactly; any other SMS in the window is
                    // skipped.
                    if (!mittente.equals(scartato.numero)
                            || testo == null
                            || !testo.equals(scartato.testo)) {
                        continue;
                    }
                    int cancellati = contesto.getContentResolver().delete(
                            Uri.withAppendedPath(SMS, c.getString(0)), null, null);
                    // Only successful deletes count and mark the row.
                    if (cancellati > 0) {
                        archivio.segnaTolto(scartato.id);
                        tolti++;
                    } else {
                        Log.w(TAG, "SMS non cancellabile (manca WRITE_SMS): "
                                + "resta nella casella, notifica tolta");
                    }
                }
            } catch (RuntimeException e) {
                // The catch sits inside the loop, so an error on one message does not stop the
                // others.
                Log.e(TAG, "pulizia SMS", e);
            }
        }

        if (tolti > 0) {
            Log.i(TAG, "SMS tolti dalla casella: " + tolti);
        }
        return tolti;
    }
}
