/*
 * Handles incoming SMS broadcasts by joining the parts of a multipart message. When the sender
 * matches an archive entry, it stores the normalized sender and body in the archive's bin. It then
 * asks the notification listener to rescan and schedules two SMS cleanups.
 */
package it.mirolin.blocca;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

/**
 * Riceve ogni SMS in arrivo. Se il mittente corrisponde a una voce dell'archivio,
 * cestina il messaggio, ricontrolla le notifiche e avvia la pulizia degli SMS.
 */
public final class SmsArrivato extends BroadcastReceiver {

    @Override
    public void onReceive(Context contesto, Intent intento) {
        // Any other broadcast action is ignored.
        if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intento.getAction())) return;

        SmsMessage[] pezzi;
        try {
            pezzi = Telephony.Sms.Intents.getMessagesFromIntent(intento);
        } catch (RuntimeException e) {
            // A malformed intent is only logged, and the message is left untouched.
            Log.e(Archivio.TAG, "SMS illeggibile", e);
            return;
        }
        if (pezzi == null || pezzi.length == 0) return;

        // Un SMS lungo arriva spezzato: il mittente e' uguale per tutti i pezzi.
        String mittente = pezzi[0].getDisplayOriginatingAddress();
        StringBuilder corpo = new StringBuilder();
        for (SmsMessage pezzo : pezzi) {
            // Null parts or bodies are skipped, so the joined body may be shorter than the full
            // message.
            if (pezzo != null && pezzo.getDisplayMessageBody() != null) {
                corpo.append(pezzo.getDisplayMessageBody());
            }
        }

        Archivio archivio = Archivio.di(contesto);
        if (!Regole.corrisponde(mittente, archivio.voci())) return;   // non e' uno dei numeri: non ci tocca

        // The sender is stored in normalized form together with the joined body and the current
        // time in milliseconds.
        String da = Regole.normalizza(mittente);
        archivio.cestina(da, corpo.toString(), System.currentTimeMillis());
        Log.i(Archivio.TAG, "SMS cestinato da " + da);

        // Has no effect when the notification listener is not connected.
        Silenziatore.ricontrolla();

        // Pulizia degli SMS in sottofondo, dopo 4 e dopo 30 secondi.
        PuliziaSms.inSottofondo(contesto, 4000L);
        PuliziaSms.inSottofondo(contesto, 30000L);
    }
}
