/*
 * L'avvio: fa quello che fa il launcher del telefono. Prende dal PackageManager l'intento di
 * lancio del pacchetto, costruisce l'activity che nomina, stampa i testi della schermata (uno per
 * riga) e la salva come target/avvio.png. Si lancia con: mvn -B test -Dtest=Avvio
 */
package it.mirolin.blocca;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Avvio {

    @Test
    public void avvia() throws Exception {
        Context contesto = RuntimeEnvironment.getApplication();
        Intent lancio = contesto.getPackageManager()
                .getLaunchIntentForPackage(contesto.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> classe = (Class<? extends Activity>)
                Class.forName(lancio.getComponent().getClassName());
        Activity schermata = Robolectric.buildActivity(classe, lancio).setup().get();

        View radice = schermata.getWindow().getDecorView();
        // Un campo vuoto mostra il suggerimento.
        for (TextView testo : Prove.viste(radice, new ArrayList<>())) {
            CharSequence mostrato = testo.length() > 0 ? testo.getText() : testo.getHint();
            if (mostrato != null && mostrato.length() > 0) System.out.println(mostrato);
        }

        Bitmap immagine = Bitmap.createBitmap(radice.getWidth(), radice.getHeight(),
                Bitmap.Config.ARGB_8888);
        radice.draw(new Canvas(immagine));
        try (OutputStream uscita = new FileOutputStream("target/avvio.png")) {
            immagine.compress(Bitmap.CompressFormat.PNG, 100, uscita);
        }
        System.out.println("Schermata salvata in target/avvio.png");
    }
}
