/*
 * Opens Principale in Robolectric the way the launcher does and drives it through its views, found
 * by text prefix with the Prove helpers. Each test seeds Archivio directly, clicks, then checks
 * toasts, dialogs, the shown texts and the archive. Prove.azzera runs before every test so static
 * state left by an earlier test cannot leak in. The activation test walks the setup steps in the
 * order the screen asks for them: call-screening role, then contacts and SMS permissions, then
 * notification access.
 */
package it.mirolin.blocca;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** La schermata, aperta come la apre il telefono. */
@RunWith(RobolectricTestRunner.class)
public class PrincipaleTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void azzera() {
        Prove.azzera();
    }

    private static Principale apri() {
        // setup() takes the activity through creation to resumed and visible, so the views exist
        // and are laid out before any lookup.
        return Robolectric.buildActivity(Principale.class).setup().get();
    }

    /** Clicca il bottone positivo dell'ultima finestra di dialogo e ne restituisce il messaggio. */
    private static String conferma() {
        AlertDialog finestra = ShadowAlertDialog.getLatestAlertDialog();
        String messaggio = String.valueOf(shadowOf(finestra).getMessage());
        finestra.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pending main-looper work runs here, so the screen has refreshed after the click before
        // the caller asserts.
        Prove.attendi();
        return messaggio;
    }

    @Test
    public void aperturaMostraStatoElencoECestino() {
        Archivio.di(app).aggiungi("+4367*");
        Archivio.di(app).cestina("+393331234567", "Offerta imperdibile",
                System.currentTimeMillis());
        Intent lancio = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent must name Principale, the activity exposed to the launcher.
        assertEquals(Principale.class.getName(), lancio.getComponent().getClassName());

        Activity s = Robolectric.buildActivity(Principale.class, lancio).setup().get();

        assertTrue(Prove.testi(s).containsAll(List.of("✗ Filtro chiamate",
                "✗ Nascondi notifiche", "✗ Rubrica e SMS", "Bloccati (1)",
                "Cestino messaggi (1)")));
        // An entry row starts with the value, a newline and "prefisso · 0 chiamate · ", and only
        // that start is matched.
        assertNotNull(Prove.vista(s, "+4367*\nprefisso · 0 chiamate · "));
        assertTrue(Prove.vista(s, "+393331234567 · ").getText().toString()
                .endsWith("\nOfferta imperdibile"));
        assertEquals("+4367*", Prove.campo(s).getHint().toString());
    }

    @Test
    public void attivaChiedeRuoloPoiPermessiPoiNotifiche() {
        ActivityController<Principale> controllo =
                Robolectric.buildActivity(Principale.class).setup();
        Principale s = controllo.get();

        Prove.vista(s, "Attiva quello che manca").performClick();
        // The first click must open the role request only, so no permission is asked yet.
        Intent ruolo = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals(RoleManager.ROLE_CALL_SCREENING,
                ruolo.getStringExtra(Intent.EXTRA_ROLE_NAME));
        assertNull(shadowOf(s).getLastRequestedPermission());
        // Holding the role in the shadow RoleManager and returning RESULT_OK plays the user's
        // acceptance, so the next click moves on to permissions.
        shadowOf(s.getSystemService(RoleManager.class))
                .addHeldRole(RoleManager.ROLE_CALL_SCREENING);
        shadowOf(s).receiveResult(ruolo, Activity.RESULT_OK, null);

        Prove.vista(s, "Attiva quello che manca").performClick();
        String[] permessi = { Manifest.permission.READ_CONTACTS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS };
        assertArrayEquals(permessi,
                shadowOf(s).getLastRequestedPermission().requestedPermissions);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(s).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(permessi);
        // The result is delivered by hand with request code 2, and new int[3] holds three zeros,
        // the value of PERMISSION_GRANTED, one per permission.
        s.onRequestPermissionsResult(2, permessi, new int[3]);

        Prove.vista(s, "Attiva quello che manca").performClick();
        Intent impostazioni = shadowOf(s).getNextStartedActivity();
        assertEquals("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS",
                impostazioni.getAction());
        String servizio = new ComponentName(s, Silenziatore.class).flattenToString();
        assertEquals(servizio, impostazioni.getStringExtra(
                "android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME"));
        // Listing the component in enabled_notification_listeners is what makes listener access
        // read as granted.
        Settings.Secure.putString(s.getContentResolver(),
                "enabled_notification_listeners", servizio);

        // Pausing and resuming makes the screen re-read all three states, and with everything on
        // the activation button disappears.
        controllo.pause().resume();
        assertTrue(Prove.testi(s).containsAll(List.of("✓ Filtro chiamate",
                "✓ Nascondi notifiche", "✓ Rubrica e SMS")));
        assertNull(Prove.vista(s, "Attiva quello che manca"));
    }

    @Test
    public void bloccaUnaVoceValidaENuova() {
        Principale s = apri();
        EditText campo = Prove.campo(s);
        ViewGroup riga = (ViewGroup) campo.getParent();

        campo.setText("+43 67*");
        // Child 1 of the field's row is the button that adds the entry, and the input with a space
        // is saved as +4367*.
        riga.getChildAt(1).performClick();
        assertEquals("Bloccato: +4367*", ShadowToast.getTextOfLatestToast());
        // On success the field is cleared, while on a duplicate or an invalid value it keeps the
        // text so it can be corrected.
        assertEquals("", campo.getText().toString());
        assertNotNull(Prove.vista(s, "Bloccati (1)"));
        assertNotNull(Prove.vista(s, "+4367*\nprefisso"));

        campo.setText("+4367*");
        riga.getChildAt(1).performClick();
        assertEquals("+4367* era già in elenco", ShadowToast.getTextOfLatestToast());
        assertEquals("+4367*", campo.getText().toString());

        campo.setText("chiama");
        riga.getChildAt(1).performClick();
        assertEquals("Scrivi un numero o un prefisso seguito da * (es. +4367*)",
                ShadowToast.getTextOfLatestToast());
        assertEquals("chiama", campo.getText().toString());
        // Only the first attempt reached the archive.
        assertEquals(List.of("+4367*"), Archivio.di(s).voci());
    }

    @Test
    public void togliUnaVoceDopoLaConferma() {
        Archivio.di(app).aggiungi("+393331234567");
        Principale s = apri();

        // The entry row begins with the number and a newline, and clicking it asks for
        // confirmation before removing.
        Prove.vista(s, "+393331234567\n").performClick();
        assertTrue(conferma().contains("sarà bloccato di nuovo alla prossima chiamata"));

        assertNotNull(Prove.vista(s, "Bloccati (0)"));
        assertTrue(Archivio.di(s).voci().isEmpty());
    }

    @Test
    public void leggeUnMessaggioIntero() {
        String testo = "Gentile cliente, la sua offerta scade oggi: chiami subito il numero "
                + "indicato per non perdere il premio riservato.";
        Archivio.di(app).cestina("+393331234567", testo, System.currentTimeMillis());
        // Marking the message as removed from the SMS box makes the dialog end with that note.
        Archivio.di(app).segnaTolto(Archivio.di(app).cestino(false).get(0).id);
        Principale s = apri();

        TextView riga = Prove.vista(s, "+393331234567 · ");
        // The row shows the first 90 characters plus an ellipsis, while the dialog shows the whole
        // text followed by a blank line.
        assertTrue(riga.getText().toString().endsWith("\n" + testo.substring(0, 90) + "…"));
        riga.performClick();

        String messaggio = String.valueOf(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(messaggio.startsWith(testo + "\n\n"));
        assertTrue(messaggio.endsWith("\n(tolto dalla casella SMS)"));
    }

    @Test
    public void svuotaIlCestinoDopoLaConferma() {
        Archivio.di(app).cestina("+393331234567", "Offerta", System.currentTimeMillis());
        Principale s = apri();

        Prove.vista(s, "Svuota").performClick();
        // conferma returns the dialog message, read before it presses the positive button.
        assertEquals("Svuotare il cestino dei messaggi?", conferma());

        // An emptied trash shows count 0 and the placeholder "vuoto".
        assertTrue(Prove.testi(s).containsAll(List.of("Cestino messaggi (0)", "vuoto")));
        assertTrue(Archivio.di(s).cestino(false).isEmpty());
    }
}
