/*
 * Hides notifications from other apps when their title or a message sender matches an archive
 * entry, or when their text matches a recently binned text. A static volatile reference to the
 * connected instance lets other classes start a full rescan through ricontrolla, and each newly
 * posted notification is also checked on arrival. Both paths use daTogliere to decide and togli to
 * cancel, and togli also schedules the SMS cleanup. The full rescan reads the archive lists once
 * and reuses them for every active notification.
 */
package it.mirolin.blocca;

import android.app.Notification;
import android.os.Bundle;
import android.os.Parcelable;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.util.List;

/**
 * Toglie le notifiche che corrispondono alle voci dell'archivio o ai testi
 * cestinati di recente.
 * <p>
 * Serve il permesso speciale "accesso alle notifiche".
 */
public final class Silenziatore extends NotificationListenerService {

    /** Il servizio collegato, o null se non lo e'. */
    private static volatile Silenziatore attivo;

    /** Se il servizio e' collegato. */
    static boolean collegato() {
        return attivo != null;
    }

    /**
     * Ricontrolla in un thread a parte tutte le notifiche attive, se il servizio e' collegato.
     */
    static void ricontrolla() {
        // Reads the volatile field once into a local, so a disconnect between the null check and
        // the thread start cannot leave a null receiver; when no listener is connected nothing
        // happens.
        Silenziatore s = attivo;
        if (s != null) {
            new Thread(s::scorriTutte, "silenzia").start();
        }
    }

    @Override
    public void onListenerConnected() {
        // The instance is published before the rescan, so collegato and any later ricontrolla call
        // see this listener.
        attivo = this;
        ricontrolla();              // leggiamo subito chi c'e' gia', non solo chi arriva dopo
    }

    @Override
    public void onListenerDisconnected() {
        // Clearing it makes ricontrolla a no-op until the next connection.
        attivo = null;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Notifications posted by this app itself are never checked or removed.
        if (getPackageName().equals(sbn.getPackageName())) return;
        Archivio archivio = Archivio.di(this);
        if (daTogliere(sbn, archivio.voci(), archivio.testiRecenti())) {
            togli(sbn);
        }
    }

    /** Scorre tutte le notifiche attive e toglie quelle da togliere. Gira fuori dal thread principale. */
    private void scorriTutte() {
        try {
            StatusBarNotification[] tutte = getActiveNotifications();
            // A null result ends the scan quietly instead of failing on iteration.
            if (tutte == null) return;
            Archivio archivio = Archivio.di(this);
            List<String> voci = archivio.voci();
            List<String> testiRecenti = archivio.testiRecenti();
            for (StatusBarNotification sbn : tutte) {
                if (getPackageName().equals(sbn.getPackageName())) continue;
                if (daTogliere(sbn, voci, testiRecenti)) {
                    togli(sbn);
                }
            }
        } catch (RuntimeException e) {
            // Any runtime failure in the background scan is only logged, so the thread ends
            // without crashing the process.
            Log.e(Archivio.TAG, "scorri notifiche", e);
        }
    }

    /** Toglie una singola notifica e avvia la pulizia degli SMS. */
    private void togli(StatusBarNotification sbn) {
        try {
            cancelNotification(sbn.getKey());
            Log.i(Archivio.TAG, "notifica tolta da " + sbn.getPackageName());
            // The delay is in milliseconds, here two seconds after removal; if cancelling throws,
            // no cleanup is scheduled.
            PuliziaSms.inSottofondo(this, 2000L);
        } catch (RuntimeException e) {
            Log.e(Archivio.TAG, "togli notifica", e);
        }
    }

    /**
     * Decide se togliere una notifica: il titolo (o il mittente di un messaggio)
     * corrisponde a una voce, oppure il testo combacia con un testo recente
     * dell'archivio. Un testo recente conta solo se ha almeno 4 caratteri; la prima
     * riga della notifica, senza i puntini finali, conta solo se ne ha almeno 12.
     */
    private static boolean daTogliere(StatusBarNotification sbn,
                                      List<String> voci, List<String> testiRecenti) {
        Bundle extra = sbn.getNotification().extras;
        if (extra == null) return false;

        // Titles, and below also message senders, are joined one per line, so a single match call
        // covers all of them.
        StringBuilder titoli = new StringBuilder();
        aggiungi(titoli, extra.getCharSequence(Notification.EXTRA_TITLE));
        aggiungi(titoli, extra.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE));
        aggiungi(titoli, extra.getCharSequence(Notification.EXTRA_TITLE_BIG));

        // Testo della notifica, compresi i messaggi di una conversazione.
        StringBuilder testoCompleto = new StringBuilder();
        aggiungi(testoCompleto, extra.getCharSequence(Notification.EXTRA_TEXT));
        aggiungi(testoCompleto, extra.getCharSequence(Notification.EXTRA_BIG_TEXT));
        Parcelable[] messaggi = extra.getParcelableArray(Notification.EXTRA_MESSAGES);
        if (messaggi != null) {
            for (Parcelable p : messaggi) {
                // Entries that are not Bundles are skipped without error.
                if (p instanceof Bundle) {
                    Bundle m = (Bundle) p;
                    aggiungi(titoli, m.getCharSequence("sender"));
                    aggiungi(testoCompleto, m.getCharSequence("text"));
                }
            }
        }

        if (Regole.titoloCorrisponde(titoli.toString(), voci)) return true;

        String testo = testoCompleto.toString().trim();
        // Only the first line is kept, with a trailing ellipsis removed: for "Ciao come stai
        // oggi…\nSecondo", primaRiga becomes "Ciao come stai oggi" (19 characters), long enough to
        // match a recent text that contains it.
        String primaRiga = testo.split("\n")[0].trim().replaceAll("\u2026$", "");

        for (String testoRecente : testiRecenti) {
            // Null entries and ones shorter than 4 characters after trimming are skipped, so very
            // short texts cannot match almost every notification.
            if (testoRecente == null || testoRecente.trim().length() < 4) continue;
            String r = testoRecente.trim();
            // Matching runs both ways: the notification text may contain the whole recent text, or
            // a truncated preview's first line may be found inside it.
            if (testo.contains(r) || (primaRiga.length() >= 12 && r.contains(primaRiga))) {
                return true;
            }
        }
        return false;
    }

    /** Aggiunge un frammento non vuoto seguito da un a capo. */
    private static void aggiungi(StringBuilder b, CharSequence s) {
        if (s != null && s.length() > 0) {
            b.append(s).append('\n');
        }
    }
}
