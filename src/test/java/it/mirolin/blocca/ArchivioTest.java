/*
 * Checks the order of Archivio.elenco and the age windows of the trash. It runs on a Robolectric
 * application whose static archive Prove.azzera clears before each test.
 */
package it.mirolin.blocca;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** L'ordine dell'elenco e le finestre di tempo del cestino. */
@RunWith(RobolectricTestRunner.class)
public class ArchivioTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Archivio archivio;

    @Before
    public void prepara() {
        Prove.azzera();
        archivio = Archivio.di(app);
    }

    @Test
    public void elencoPrimaIPrefissiPoiPerUltimaAttivita() throws Exception {
        archivio.aggiungi("+4367*");
        // The 5 ms pauses give each step a later timestamp, so ordering by last activity is
        // deterministic.
        Thread.sleep(5);
        archivio.aggiungi("+393331111");
        Thread.sleep(5);
        archivio.registra("+393332222", "chiamata");
        Thread.sleep(5);
        archivio.registra("+393331111", "chiamata");

        List<String> voci = new ArrayList<>();
        for (Archivio.Voce v : archivio.elenco()) voci.add(v.voce + " " + v.origine + " " + v.volte);
        // Prefixes come first even with zero calls, and among numbers the most recent activity
        // leads. A manual entry that later gets a call keeps origin manuale and reaches count 1.
        assertEquals(List.of("+4367* manuale 0", "+393331111 manuale 1",
                "+393332222 chiamata 1"), voci);
    }

    @Test
    public void cestinoSetteGiorniETestiDieciMinuti() {
        long ora = System.currentTimeMillis();
        // 86_400_000 ms is one day, so the four messages are 8 days, 6 days, 11 minutes and 9
        // minutes old.
        archivio.cestina("+391", "otto giorni", ora - 8 * 86_400_000L);
        archivio.cestina("+391", "sei giorni", ora - 6 * 86_400_000L);
        archivio.cestina("+391", "undici minuti", ora - 11 * 60_000L);
        archivio.cestina("+391", "nove minuti", ora - 9 * 60_000L);
        archivio.segnaTolto(archivio.cestino(false).get(0).id);

        List<String> recenti = new ArrayList<>();
        for (Archivio.Messaggio m : archivio.cestino(true)) recenti.add(m.testo);
        // Only these two are expected, newest first, and the eight-day message lies beyond the
        // seven-day window.
        assertEquals(List.of("undici minuti", "sei giorni"), recenti);
        // cestino(false) keeps all four messages, while testiRecenti keeps only the text under ten
        // minutes old, so 11 minutes falls just outside.
        assertEquals(4, archivio.cestino(false).size());
        assertEquals(List.of("nove minuti"), archivio.testiRecenti());
    }
}
