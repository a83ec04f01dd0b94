/*
 * Hands notifications to Silenziatore as the system does and checks which stay active. Before each
 * test the archive is reset, the service is created and the prefix +4367* is blocked. mostra adds
 * an active notification through the shadow listener. consegna posts each one to
 * onNotificationPosted and returns the ids still active, so a missing id is one the service
 * cancelled.
 */
package it.mirolin.blocca;

import android.app.Application;
import android.app.Notification;
import android.service.notification.StatusBarNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationListenerService;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Le notifiche, consegnate al servizio come fa il telefono. */
@RunWith(RobolectricTestRunner.class)
public class SilenziatoreTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Silenziatore servizio;
    private ShadowNotificationListenerService notifiche;

    @Before
    public void prepara() {
        Prove.azzera();
        servizio = Robolectric.buildService(Silenziatore.class).create().get();
        notifiche = shadowOf(servizio);
        Archivio.di(app).aggiungi("+4367*");
    }

    private void mostra(String pacchetto, int id, String titolo, String testo) {
        notifiche.addActiveNotification(pacchetto, id, new Notification.Builder(app, "sms")
                .setContentTitle(titolo).setContentText(testo).build());
    }

    /** Consegna al servizio ogni notifica attiva e restituisce gli id di quelle rimaste. */
    private List<Integer> consegna() {
        for (StatusBarNotification sbn : servizio.getActiveNotifications()) {
            servizio.onNotificationPosted(sbn);
        }
        return rimaste();
    }

    private List<Integer> rimaste() {
        List<Integer> id = new ArrayList<>();
        for (StatusBarNotification sbn : servizio.getActiveNotifications()) id.add(sbn.getId());
        return id;
    }

    @Test
    public void togliNotificheDiVociEDiTestiCestinati() {
        Archivio.di(app).cestina("+393331234567", "Il tuo codice premio e' 4455",
                System.currentTimeMillis());
        // Notification 1 goes because its title matches +4367*, and 2 goes because its text equals
        // a trashed message. Notification 3 has the same title as 1 but comes from this app's own
        // package and stays.
        mostra("com.android.messaging", 1, "+43 671 234567", "Ciao");
        mostra("com.android.messaging", 2, "Sconosciuto", "Il tuo codice premio e' 4455");
        mostra(app.getPackageName(), 3, "+43 671 234567", "Ciao");
        mostra("com.example.chat", 4, "Mamma", "A che ora torni?");

        assertEquals(List.of(3, 4), consegna());
    }

    @Test
    public void alCollegamentoControllaQuelleGiaPresenti() throws Exception {
        mostra("com.android.messaging", 1, "+43 671 234567", "Ciao");
        mostra("com.example.chat", 4, "Mamma", "A che ora torni?");

        // Already-present notifications are checked on a thread named "silenzia", and joining it,
        // for at most 5 seconds, lets the check finish before the ids are read.
        servizio.onListenerConnected();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("silenzia")) t.join(5000);
        }
        assertEquals(List.of(4), rimaste());
    }

    @Test
    public void testiCortiNonBastano() {
        long ora = System.currentTimeMillis();
        // Short texts are not enough: "ok" is trashed yet "ok, ci vediamo" stays, and the cut
        // preview "Ciao come…" stays too. The longer preview "Ciao come stai oggi…" matches the
        // trashed message and goes.
        Archivio.di(app).cestina("+393331234567", "ok", ora);
        Archivio.di(app).cestina("+393331234567", "Ciao come stai oggi? Ti chiamo dopo", ora);
        mostra("com.android.messaging", 1, "Sconosciuto", "ok, ci vediamo");
        mostra("com.android.messaging", 2, "Sconosciuto", "Ciao come…");
        mostra("com.android.messaging", 3, "Sconosciuto", "Ciao come stai oggi…\nAltro");

        assertEquals(List.of(1, 2), consegna());
    }
}
