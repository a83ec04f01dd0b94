/*
 * Aiuti comuni alle prove: rimettono a zero lo stato statico dell'app tra una prova e l'altra,
 * leggono i testi di una schermata e compongono un SMS in arrivo come lo manda il telefono.
 */
package it.mirolin.blocca;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.telephony.GsmAlphabet;

import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

final class Prove {

    private Prove() {}

    /**
     * Archivio e Silenziatore tengono un'istanza statica che sopravvive alla prova; le pulizie
     * ancora in attesa si fermano con un'interruzione, come prevede PuliziaSms.
     */
    static void azzera() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("pulizia-sms")) t.interrupt();
        }
        Archivio vecchio = ReflectionHelpers.getStaticField(Archivio.class, "istanza");
        if (vecchio != null) vecchio.close();
        ReflectionHelpers.setStaticField(Archivio.class, "istanza", null);
        ReflectionHelpers.setStaticField(Silenziatore.class, "attivo", null);
    }

    static void attendi() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** I testi della schermata, in ordine. */
    static List<String> testi(Activity schermata) {
        List<String> testi = new ArrayList<>();
        for (TextView v : viste(schermata)) {
            testi.add(v.getText().toString());
        }
        return testi;
    }

    /** La prima vista il cui testo comincia cosi', o null. */
    static TextView vista(Activity schermata, String inizio) {
        for (TextView v : viste(schermata)) {
            if (v.getText().toString().startsWith(inizio)) return v;
        }
        return null;
    }

    /** Il campo in cui si scrive la voce da bloccare. */
    static EditText campo(Activity schermata) {
        for (TextView v : viste(schermata)) {
            if (v instanceof EditText) return (EditText) v;
        }
        return null;
    }

    /** Le viste di testo del contenuto della schermata, in ordine. */
    private static List<TextView> viste(Activity schermata) {
        return viste(schermata.findViewById(android.R.id.content), new ArrayList<>());
    }

    /** Le viste di testo sotto v, in ordine di schermata. */
    static List<TextView> viste(View v, List<TextView> trovate) {
        if (v instanceof TextView) trovate.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                viste(((ViewGroup) v).getChildAt(i), trovate);
            }
        }
        return trovate;
    }

    /** SMS_RECEIVED con un PDU SMS-DELIVER (GSM, alfabeto a 7 bit) per ogni parte. */
    static Intent sms(String mittente, String... parti) throws Exception {
        Object[] pdu = new Object[parti.length];
        for (int i = 0; i < parti.length; i++) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(0);                           // nessun centro servizi
            b.write(0x04);                        // SMS-DELIVER
            String cifre = mittente.replace("+", "");
            b.write(cifre.length());
            b.write(mittente.startsWith("+") ? 0x91 : 0x81);
            String pari = cifre.length() % 2 == 0 ? cifre : cifre + "F";
            for (int c = 0; c < pari.length(); c += 2) {
                b.write(Integer.parseInt("" + pari.charAt(c + 1) + pari.charAt(c), 16));
            }
            b.write(0);                           // protocollo
            b.write(0);                           // codifica a 7 bit
            b.writeBytes(new byte[] { 0x62, 0x21, (byte) 0x81, 0, 0, 0, 0 });
            b.writeBytes(GsmAlphabet.stringToGsm7BitPacked(parti[i]));
            pdu[i] = b.toByteArray();
        }
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", pdu).putExtra("format", "3gpp");
    }
}
