/*
 * Builds the only screen entirely in code: a status block for the call-screening role,
 * notification access and permissions, a field to add an entry, the blocked list and the
 * discarded-SMS list. aggiorna rebuilds all sections from Archivio and is called on resume, after
 * role or permission results and after every change, so the screen never keeps its own copy of the
 * data. Typed entries pass through Regole.validaVoce before Archivio.aggiungi. Each resume also
 * starts the SMS cleanup on a background thread.
 */
package it.mirolin.blocca;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * La schermata: lo stato dei permessi, l'elenco bloccati e il cestino dei
 * messaggi.
 */
public final class Principale extends Activity {

    /**
     * Dark background with light text, green for active items and red for missing ones.
     */
    private static final int SFONDO = Color.rgb(20, 22, 28);
    private static final int CHIARO = Color.rgb(225, 225, 225);
    private static final int GRIGIO = Color.rgb(150, 155, 165);
    private static final int VERDE = Color.rgb(120, 210, 140);
    private static final int ROSSO = Color.rgb(240, 110, 100);

    /**
     * Containers created in onCreate and refilled by aggiorna, which therefore must not run before
     * onCreate.
     */
    private LinearLayout stato, numeri, cestino;
    private TextView titoloNumeri, titoloCestino;
    private EditText campo;

    /**
     * SimpleDateFormat is not thread-safe; here it is used only from aggiorna and click listeners
     * on the UI thread.
     */
    private final SimpleDateFormat data =
            new SimpleDateFormat("dd/MM HH:mm", Locale.ITALY);

    @Override
    protected void onCreate(Bundle salvata) {
        super.onCreate(salvata);

        LinearLayout colonna = new LinearLayout(this);
        colonna.setOrientation(LinearLayout.VERTICAL);
        // setPadding takes pixels, so spacing varies with screen density.
        colonna.setPadding(40, 60, 40, 60);

        TextView titolo = testo("Blocca Telefonate", 28, Color.WHITE);
        titolo.setGravity(Gravity.CENTER);
        colonna.addView(titolo);

        stato = colonna();
        stato.setPadding(0, 20, 0, 20);
        colonna.addView(stato);

        // Example text "+4367*" means every number starting with +4367.
        colonna.addView(testo("Blocca un numero o un prefisso (es. +4367*)",
                16, GRIGIO));

        LinearLayout riga = new LinearLayout(this);
        campo = new EditText(this);
        campo.setHint("+4367*");
        campo.setTextColor(Color.WHITE);
        campo.setHintTextColor(GRIGIO);
        campo.setInputType(InputType.TYPE_CLASS_PHONE);
        // Width 0 with weight 1 lets the field take all the space the button leaves.
        riga.addView(campo, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button bottone = new Button(this);
        bottone.setText("Blocca");
        bottone.setOnClickListener(v -> aggiungi());
        riga.addView(bottone);
        colonna.addView(riga);

        titoloNumeri = testo("", 20, Color.WHITE);
        titoloNumeri.setPadding(0, 40, 0, 10);
        colonna.addView(titoloNumeri);
        numeri = colonna();
        colonna.addView(numeri);

        LinearLayout rigaCestino = new LinearLayout(this);
        rigaCestino.setGravity(Gravity.CENTER_VERTICAL);
        rigaCestino.setPadding(0, 40, 0, 10);
        titoloCestino = testo("", 20, Color.WHITE);
        rigaCestino.addView(titoloCestino, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button svuota = new Button(this);
        svuota.setText("Svuota");
        // Clearing asks for confirmation first, then redraws so the list shows "vuoto".
        svuota.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setMessage("Svuotare il cestino dei messaggi?")
                .setPositiveButton("Svuota", (d, i) -> {
                    Archivio.di(this).svuotaCestino();
                    aggiorna();
                })
                .setNegativeButton("Annulla", null)
                .show());
        rigaCestino.addView(svuota);
        colonna.addView(rigaCestino);
        cestino = colonna();
        colonna.addView(cestino);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(SFONDO);
        scroll.addView(colonna);
        setContentView(scroll);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on every resume also picks up notification access granted in the settings
        // screen, which is opened with startActivity and returns no result.
        aggiorna();
        // Toglie dalla casella gli SMS gia' messi in cestino.
        PuliziaSms.inSottofondo(this, 0);
    }

    @Override
    public void onRequestPermissionsResult(int codice, String[] permessi,
            int[] esiti) {
        aggiorna();
    }

    @Override
    protected void onActivityResult(int codice, int esito, Intent dati) {
        // Same for the role request: redrawing reads whether the role is now held.
        aggiorna();
    }

    private void aggiungi() {
        // validaVoce returns the canonical form or null: "+43 67*" becomes "+4367*", "333 1234"
        // becomes "+393331234".
        String voce = Regole.validaVoce(campo.getText().toString());
        if (voce == null) {
            avviso("Scrivi un numero o un prefisso seguito da * (es. +4367*)");
            return;
        }
        // false here means the entry was already there (or the insert failed), so the field keeps
        // its text.
        if (Archivio.di(this).aggiungi(voce)) {
            campo.setText("");
            avviso("Bloccato: " + voce);
        } else {
            avviso(voce + " era già in elenco");
        }
        // Called whether or not the entry was new, so the list of entries is rechecked after every
        // attempt.
        Silenziatore.ricontrolla();
        aggiorna();
    }

    private void aggiorna() {
        aggiornaStato();

        List<Archivio.Voce> elenco = Archivio.di(this).elenco();
        titoloNumeri.setText("Bloccati (" + elenco.size() + ")");
        numeri.removeAllViews();
        if (elenco.isEmpty()) {
            numeri.addView(testo("nessuno", 15, GRIGIO));
        }
        for (Archivio.Voce voce : elenco) {
            // Prefixes are labelled as such; other entries show their stored origine, "manuale" or
            // "chiamata".
            String origine = voce.voce.endsWith("*")
                    ? "prefisso"
                    : voce.origine;
            // ultimo 0 (the column default) means no date, so the date part is left out.
            String riga = origine + " \u00b7 " + voce.volte + " chiamate"
                    + (voce.ultimo > 0
                            ? " \u00b7 " + data.format(new Date(voce.ultimo))
                            : "");
            TextView vista = riga(voce.voce, riga);
            // For a single number the dialog warns that removal is temporary, because Schermo
            // registers every non-contact caller again on the next call.
            vista.setOnClickListener(v -> new AlertDialog.Builder(this)
                    .setTitle(voce.voce)
                    .setMessage("Togliere dall'elenco dei bloccati?"
                            + (voce.voce.endsWith("*")
                                    ? ""
                                    : "\n\nSe non è in rubrica sarà bloccato di nuovo alla prossima chiamata."))
                    .setPositiveButton("Togli", (d, i) -> {
                        Archivio.di(this).rimuovi(voce.voce);
                        aggiorna();
                    })
                    .setNegativeButton("Annulla", null)
                    .show());
            numeri.addView(vista);
        }

        // false loads every stored message, including older ones and those already removed from
        // the inbox.
        List<Archivio.Messaggio> scartati = Archivio.di(this).cestino(false);
        titoloCestino.setText("Cestino messaggi (" + scartati.size() + ")");
        cestino.removeAllViews();
        if (scartati.isEmpty()) {
            cestino.addView(testo("vuoto", 15, GRIGIO));
        }
        for (Archivio.Messaggio msg : scartati) {
            // Texts longer than 90 characters are cut to 90 plus an ellipsis; the dialog shows the
            // full text.
            String anteprima = msg.testo.length() > 90
                    ? msg.testo.substring(0, 90) + "\u2026"
                    : msg.testo;
            TextView vista = riga(msg.numero + " \u00b7 "
                    + data.format(new Date(msg.quando)), anteprima);
            vista.setOnClickListener(v -> new AlertDialog.Builder(this)
                    .setTitle(msg.numero)
                    .setMessage(msg.testo + "\n\n" +
                            data.format(new Date(msg.quando))
                            + (msg.tolto ? "\n(tolto dalla casella SMS)" : ""))
                    .setPositiveButton("Chiudi", null)
                    .show());
            cestino.addView(vista);
        }
    }

    private void aggiornaStato() {
        stato.removeAllViews();

        // If RoleManager is unavailable the filter counts as inactive and the button cannot
        // request it.
        RoleManager ruoli = getSystemService(RoleManager.class);
        boolean filtro = ruoli != null
                && ruoli.isRoleHeld(RoleManager.ROLE_CALL_SCREENING);
        // Accesso alle notifiche: servizio gia' collegato o concesso nelle impostazioni.
        boolean avvisi = Silenziatore.collegato()
                || (Settings.Secure.getString(getContentResolver(),
                        "enabled_notification_listeners") != null
                        && Settings.Secure.getString(getContentResolver(),
                                "enabled_notification_listeners")
                                .contains(getPackageName()));

        // Only permissions not yet granted are requested.
        List<String> daChiedere = new ArrayList<>();
        for (String p : PERMESSI) {
            if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                daChiedere.add(p);
            }
        }

        stato.addView(voceStato("Filtro chiamate", filtro));
        stato.addView(voceStato("Nascondi notifiche", avvisi));
        stato.addView(voceStato("Rubrica e SMS", daChiedere.isEmpty()));

        // With all three active no button is shown.
        if (filtro && avvisi && daChiedere.isEmpty()) return;

        Button bottone = new Button(this);
        bottone.setText("Attiva quello che manca");
        // Each press handles one missing item in fixed order: role, then permissions, then
        // notification access; the redraw after each result rebuilds the button for whatever still
        // lacks. The flags are captured when the button is built.
        bottone.setOnClickListener(v -> {
            if (!filtro && ruoli != null) {
                // Request codes 1 and 2 are not read back; both result callbacks just redraw.
                startActivityForResult(ruoli.createRequestRoleIntent(
                        RoleManager.ROLE_CALL_SCREENING), 1);
            } else if (!daChiedere.isEmpty()) {
                requestPermissions(daChiedere.toArray(new String[0]), 2);
            } else if (!avvisi) {
                // L'accesso alle notifiche si concede a mano dalle impostazioni.
                Intent impostazioni = new Intent(
                        "android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS");
                impostazioni.putExtra(
                        "android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME",
                        new ComponentName(this,
                                Silenziatore.class).flattenToString());
                startActivity(impostazioni);
            }
        });
        stato.addView(bottone);
    }

    private TextView voceStato(String etichetta, boolean attiva) {
        // A check mark for active items, a cross for missing ones, with matching colour.
        return testo((attiva ? "\u2713 " : "\u2717 ") + etichetta, 17,
                attiva ? VERDE : ROSSO);
    }

    private TextView riga(String testo, String sotto) {
        // Two-line row: main text over a detail line.
        TextView vista = testo(testo + "\n" + sotto, 16, CHIARO);
        vista.setPadding(0, 18, 0, 18);
        return vista;
    }

    private LinearLayout colonna() {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        return c;
    }

    private TextView testo(String contenuto, int misura, int colore) {
        TextView tv = new TextView(this);
        tv.setText(contenuto);
        tv.setTextSize(misura);
        tv.setTextColor(colore);
        return tv;
    }

    private void avviso(String messaggio) {
        Toast.makeText(this, messaggio, Toast.LENGTH_SHORT).show();
    }

    /** Permessi chiesti all'utente: rubrica e SMS. */
    private static final String[] PERMESSI = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_SMS,
    };
}
