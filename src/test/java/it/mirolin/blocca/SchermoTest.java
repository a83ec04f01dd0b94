/*
 * Feeds call details to Schermo.onScreenCall as the system would and checks the response and
 * Archivio afterwards. Before each test the archive is reset, the service is created, and Rubrica
 * is registered under the contacts authority with one contact, 3331234567. The chiamata helper
 * builds a ParcelableCall with a tel: handle, or none, and returns the response the shadow
 * recorded.
 */
package it.mirolin.blocca;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telecom.Call;
import android.telecom.CallScreeningService.CallResponse;
import android.telecom.ParcelableCall;

import it.mirolin.blocca.telefono.Rubrica;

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

/** Il filtro chiamate, chiamato come lo chiama il telefono per ogni chiamata. */
@RunWith(RobolectricTestRunner.class)
public class SchermoTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Schermo schermo;

    @Before
    public void prepara() {
        Prove.azzera();
        schermo = Robolectric.buildService(Schermo.class).create().get();
        // Registered under ContactsContract.AUTHORITY, Rubrica answers the PhoneLookup queries by
        // comparing numbers with PhoneNumberUtils.compare.
        Robolectric.setupContentProvider(Rubrica.class, ContactsContract.AUTHORITY);
        ContentValues contatto = new ContentValues();
        contatto.put(ContactsContract.PhoneLookup.NUMBER, "3331234567");
        app.getContentResolver().insert(ContactsContract.AUTHORITY_URI, contatto);
    }

    private CallResponse chiamata(String numero, int direzione) {
        ParcelableCall chiamata = new ParcelableCall.ParcelableCallBuilder()
                .setId("1")
                .setHandle(numero == null ? null : Uri.fromParts("tel", numero, null))
                .setCallDirection(direzione)
                .setChildCallIds(List.of())
                .setConferenceableCallIds(List.of())
                .createParcelableCall();
        schermo.onScreenCall(Call.Details.createFromParcelableCall(chiamata));
        // Reads the last response Schermo sent, and .get() fails the test if the service did not
        // respond.
        return shadowOf(schermo).getLastRespondToCallInput().get().getCallResponse();
    }

    @Test
    public void sconosciutoRegistratoERifiutatoSenzaTraccia() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // An unknown incoming number is rejected with no call-log entry and no notification.
        CallResponse risposta = chiamata("+43 664 1234567", Call.Details.DIRECTION_INCOMING);
        assertTrue(risposta.getDisallowCall());
        assertTrue(risposta.getRejectCall());
        assertTrue(risposta.getSkipCallLog());
        assertTrue(risposta.getSkipNotification());

        // A second call from the same number adds no new entry, and the stored normalized entry
        // counts 2.
        chiamata("+43 664 1234567", Call.Details.DIRECTION_INCOMING);
        Archivio.Voce voce = Archivio.di(app).elenco().get(0);
        assertEquals("+436641234567", voce.voce);
        assertEquals("chiamata", voce.origine);
        assertEquals(2, voce.volte);

        // A call with no number is blocked and recorded as "privato".
        assertTrue(chiamata(null, Call.Details.DIRECTION_INCOMING).getDisallowCall());
        assertTrue(Archivio.di(app).voci().contains("privato"));
    }

    @Test
    public void contattoEChiamataInUscitaPassano() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The contact is found although it is written differently, and outgoing calls pass, with
        // neither call adding an entry.
        assertFalse(chiamata("+39 333 1234567", Call.Details.DIRECTION_INCOMING)
                .getDisallowCall());
        assertFalse(chiamata("+43 664 1234567", Call.Details.DIRECTION_OUTGOING)
                .getDisallowCall());
        assertEquals(List.of(), Archivio.di(app).voci());
    }

    @Test
    public void senzaPermessoRubricaAncheIlContattoEBloccato() {
        // Without READ_CONTACTS the contact's number is blocked and recorded like any unknown
        // caller.
        assertTrue(chiamata("+39 333 1234567", Call.Details.DIRECTION_INCOMING)
                .getDisallowCall());
        assertEquals(List.of("+393331234567"), Archivio.di(app).voci());
    }
}
