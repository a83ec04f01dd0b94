/*
 * Keeps one SQLite database with two tables: numeri holds blocked entries (normalized numbers or
 * prefixes ending in "*") with a hit count and last-activity time, and cestino holds copies of
 * discarded SMS with a flag for removal from the inbox. Everyone shares one instance obtained
 * through di(). Every read and write catches RuntimeException, logs it and returns an empty or
 * partial list, false or nothing, so callers never see database errors. registra counts screened
 * calls, aggiungi adds manual entries, cestina and segnaTolto feed and update the message copies,
 * and the read methods serve the screen, the SMS cleanup and the recent-text lookup.
 */
package it.mirolin.blocca;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Piccolo database locale: i numeri (e prefissi) bloccati e una copia dei
 * messaggi scartati, cosi' l'utente puo' rileggerli.
 *
 * Usa l'API Android standard di SQLiteOpenHelper.
 */
public final class Archivio extends SQLiteOpenHelper {
    /**
     * Same log tag string as the other classes, so all their output can be filtered together.
     */
    static final String TAG = "BloccaTel";

    /**
     * Lazily created shared instance; the synchronized factory keeps concurrent first calls from
     * the activity, the screening service and the cleanup thread from building two helpers.
     */
    private static Archivio istanza;

    public static synchronized Archivio di(Context contesto) {
        if (istanza == null) {
            // The application context is kept so the long-lived instance never holds on to an
            // Activity.
            istanza = new Archivio(contesto.getApplicationContext());
        }
        return istanza;
    }

    private Archivio(Context contesto) {
        // Database file blocca.db at schema version 1; raising the version runs onUpgrade, which
        // changes nothing.
        super(contesto, "blocca.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // voce is the primary key, so an entry exists once: registra relies on that conflict to
        // count repeat calls and aggiungi to detect duplicates.
        db.execSQL("CREATE TABLE numeri (" +
                "voce TEXT PRIMARY KEY, origine TEXT NOT NULL, " +
                "volte INTEGER NOT NULL DEFAULT 0, " +
                "ultimo INTEGER NOT NULL DEFAULT 0)");
        // quando is in milliseconds; tolto is 0 until segnaTolto sets it to 1.
        db.execSQL("CREATE TABLE cestino (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "numero TEXT NOT NULL, testo TEXT NOT NULL, " +
                "quando INTEGER NOT NULL, tolto INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int vecchia, int nuova) {
        // Niente da migrare.
    }

    // ----- Numeri bloccati -------------------------------------------------

    /** Le voci come stanno nel database: numeri normalizzati e prefissi. */
    public List<String> voci() {
        List<String> voci = new ArrayList<>();
        // The cursor is closed by try-with-resources; if reading fails midway, the rows read so
        // far are still returned.
        try (Cursor c = getReadableDatabase()
                .rawQuery("SELECT voce FROM numeri", null)) {
            while (c.moveToNext()) voci.add(c.getString(0));
        } catch (RuntimeException e) {
            Log.e(TAG, "lettura voci", e);
        }
        return voci;
    }

    public static final class Voce {
        public final String voce;
        public final String origine;
        public final int volte;
        public final long ultimo;

        Voce(String voce, String origine, int volte, long ultimo) {
            this.voce = voce;
            this.origine = origine;
            this.volte = volte;
            this.ultimo = ultimo;
        }
    }

    /** Tutte le voci, prima i prefissi, poi per ultima attivita'. */
    public List<Voce> elenco() {
        List<Voce> elenco = new ArrayList<>();
        // (voce LIKE '%*') is 1 for prefixes and 0 otherwise, so DESC lists prefixes first, then
        // the most recent activity: "+4367*" comes before "+393331234" whatever their times.
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT voce, origine, volte, ultimo FROM numeri " +
                        "ORDER BY (voce LIKE '%*') DESC, ultimo DESC", null)) {
            while (c.moveToNext()) {
                elenco.add(new Voce(c.getString(0), c.getString(1),
                        c.getInt(2), c.getLong(3)));
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "lettura elenco", e);
        }
        return elenco;
    }

    /** Aggiunge una voce gia' validata. Restituisce false se c'era gia'. */
    public boolean aggiungi(String voce) {
        ContentValues v = new ContentValues();
        v.put("voce", voce);
        // volte starts at 0 and ultimo at now, so a manual entry shows no calls and sorts as just
        // active.
        v.put("origine", "manuale");
        v.put("volte", 0);
        v.put("ultimo", System.currentTimeMillis());
        try {
            // With CONFLICT_IGNORE an existing voce makes the insert return -1, so false means
            // "already present"; a database error also yields false through the catch.
            return getWritableDatabase().insertWithOnConflict(
                    "numeri", null, v, SQLiteDatabase.CONFLICT_IGNORE) != -1;
        } catch (RuntimeException e) {
            Log.e(TAG, "aggiungi", e);
            return false;
        }
    }

    /** Registra una voce, o ne aumenta il conteggio se c'era gia'. */
    public void registra(String voce, String origine) {
        try {
            // Upsert: the first call inserts volte 1 with the given origine; later calls keep the
            // stored origine, add 1 to volte and take ultimo from the new row via excluded. Two
            // calls from "+393331234" leave volte at 2.
            getWritableDatabase().execSQL(
                    "INSERT INTO numeri(voce, origine, volte, ultimo) " +
                            "VALUES(?, ?, 1, ?) ON CONFLICT(voce) DO UPDATE SET " +
                            "volte = volte + 1, ultimo = excluded.ultimo",
                    new Object[] { voce, origine, System.currentTimeMillis() });
        } catch (RuntimeException e) {
            Log.e(TAG, "registra " + voce, e);
        }
    }

    public void rimuovi(String voce) {
        try {
            // Removal matches the exact stored form, so callers must pass voce as it came from the
            // database.
            getWritableDatabase().delete("numeri", "voce = ?",
                    new String[] { voce });
        } catch (RuntimeException e) {
            Log.e(TAG, "rimuovi", e);
        }
    }

    // ----- Cestino messaggi ------------------------------------------------

    public static final class Messaggio {
        public final long id;
        public final String numero;
        public final String testo;
        public final long quando;
        public final boolean tolto;

        Messaggio(long id, String numero, String testo, long quando, boolean tolto) {
            this.id = id;
            this.numero = numero;
            this.testo = testo;
            this.quando = quando;
            this.tolto = tolto;
        }
    }

    /** Conserva il testo di un SMS scartato. */
    public void cestina(String numero, String testo, long quando) {
        ContentValues v = new ContentValues();
        v.put("numero", numero);
        // A null text is stored as an empty string because the column is NOT NULL.
        v.put("testo", testo == null ? "" : testo);
        v.put("quando", quando);
        try {
            getWritableDatabase().insert("cestino", null, v);
        } catch (RuntimeException e) {
            Log.e(TAG, "cestina", e);
        }
    }

    /**
     * I messaggi in cestino, i piu' recenti prima. Con soloIRecenti solo
     * quelli non ancora tolti degli ultimi sette giorni.
     */
    public List<Messaggio> cestino(boolean soloIRecenti) {
        // 604800000 ms is seven days; with a current time of 1,000,000,000,000 the filter becomes
        // quando > 999,395,200,000. Without soloIRecenti there is no filter and every row, removed
        // or not, is returned.
        String filtro = soloIRecenti
                ? " WHERE tolto = 0 AND quando > " +
                        (System.currentTimeMillis() - 604800000L)
                : "";
        List<Messaggio> messaggi = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT id, numero, testo, quando, tolto FROM cestino" + filtro +
                        " ORDER BY quando DESC", null)) {
            while (c.moveToNext()) {
                // tolto is read back as a boolean by testing for 1.
                messaggi.add(new Messaggio(c.getLong(0), c.getString(1),
                        c.getString(2), c.getLong(3), c.getInt(4) == 1));
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "lettura cestino", e);
        }
        return messaggi;
    }

    /** Segna un SMS come tolto dalla casella. */
    public void segnaTolto(long id) {
        try {
            // Marks one row by its id; PuliziaSms calls this only after the SMS delete reported
            // success.
            getWritableDatabase().execSQL(
                    "UPDATE cestino SET tolto = 1 WHERE id = ?",
                    new Object[] { id });
        } catch (RuntimeException e) {
            Log.e(TAG, "segnaTolto", e);
        }
    }

    public void svuotaCestino() {
        try {
            // A null where clause deletes every row; with AUTOINCREMENT new ids keep growing
            // rather than restarting.
            getWritableDatabase().delete("cestino", null, null);
        } catch (RuntimeException e) {
            Log.e(TAG, "svuota", e);
        }
    }

    /** Testi messi in cestino negli ultimi dieci minuti. */
    public List<String> testiRecenti() {
        List<String> testi = new ArrayList<>();
        // Ten minutes back from now (600,000 ms), passed as a bound argument instead of being
        // concatenated.
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT testo FROM cestino WHERE quando > ?",
                new String[] { String.valueOf(
                        System.currentTimeMillis() - 10 * 60_000) })) {
            while (c.moveToNext()) testi.add(c.getString(0));
        } catch (RuntimeException e) {
            Log.e(TAG, "testi recenti", e);
        }
        return testi;
    }

}
