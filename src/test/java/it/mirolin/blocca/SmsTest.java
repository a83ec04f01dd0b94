/*
 * Sends SMS_RECEIVED broadcasts built by Prove.sms to the manifest receiver and checks the trash.
 * It then runs PuliziaSms against the CasellaSms provider. Before each test the archive is reset
 * and the prefix +39333* is blocked, so senders starting 333 are caught and senders starting 347
 * are not.
 */
package it.mirolin.blocca;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import it.mirolin.blocca.telefono.CasellaSms;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Gli SMS in arrivo, consegnati al ricevitore del manifest, e la pulizia della casella. */
@RunWith(RobolectricTestRunner.class)
public class SmsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void prepara() {
        Prove.azzera();
        Archivio.di(app).aggiungi("+39333*");
    }

    @Test
    public void smsDaUnaVoceBloccataFinisceNelCestino() throws Exception {
        // Two parts from one sender are joined into a single text, and the national sender is
        // stored as +393331234567.
        app.sendBroadcast(Prove.sms("3331234567", "Hai vinto un premio, ", "chiama subito!"));
        app.sendBroadcast(Prove.sms("3471234567", "A che ora arrivi?"));
        // Runs the queued delivery on the main looper before the trash is read.
        Prove.attendi();

        List<Archivio.Messaggio> cestino = Archivio.di(app).cestino(false);
        assertEquals(1, cestino.size());
        assertEquals("+393331234567", cestino.get(0).numero);
        assertEquals("Hai vinto un premio, chiama subito!", cestino.get(0).testo);
    }

    @Test
    public void puliziaTogliDallaCasellaGliSmsCestinati() throws Exception {
        Robolectric.setupContentProvider(CasellaSms.class, "sms");
        Uri casella = Uri.parse("content://sms");
        // Both senders send the same text, so cleanup must match the sender as well as the body.
        for (String[] sms : new String[][] { { "3331234567", "Hai vinto un premio!" },
                { "3471234567", "Hai vinto un premio!" } }) {
            ContentValues riga = new ContentValues();
            riga.put("address", sms[0]);
            riga.put("body", sms[1]);
            riga.put("date", System.currentTimeMillis());
            app.getContentResolver().insert(casella, riga);
        }
        app.sendBroadcast(Prove.sms("3331234567", "Hai vinto un premio!"));
        Prove.attendi();

        // Without READ_SMS nothing is deleted and the message stays not removed.
        assertEquals(0, PuliziaSms.esegui(app));
        assertFalse(Archivio.di(app).cestino(false).get(0).tolto);

        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        // With the permission, one row is deleted and the trashed message is marked removed,
        // leaving only the other sender's row.
        assertEquals(1, PuliziaSms.esegui(app));
        assertTrue(Archivio.di(app).cestino(false).get(0).tolto);
        try (Cursor rimasti = app.getContentResolver().query(casella,
                new String[] { "address" }, null, null, null)) {
            assertEquals(1, rimasti.getCount());
            rimasti.moveToFirst();
            assertEquals("3471234567", rimasti.getString(0));
        }
    }
}
