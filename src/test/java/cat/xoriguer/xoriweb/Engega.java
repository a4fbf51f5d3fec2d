package cat.xoriguer.xoriweb;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.mozilla.geckoview.GeckoView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * L'arrencada de l'app amb Robolectric com a amfitrió: fa només la part de l'amfitrió. Dona a
 * MainActivity l'adreça opcional com a ACTION_VIEW, deixa córrer el fil principal fins que la
 * pàgina s'ha carregat, escriu el que mostra la pantalla i en desa un PNG.
 * Ús: mvn -q test-compile exec:java -Dxoriweb.url=ADREÇA [-Dxoriweb.actualitza=ADREÇA_VERSIONS]
 */
public final class Engega {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("xoriweb.adreca", args.length > 0 && args[0] != null ? args[0].trim() : "");
        Result r = new JUnitCore().run(Pantalla.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        // el fil principal de Robolectric no és un dimoni: sense exit la JVM no acaba
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Pantalla {
        @Test
        public void engega() throws Exception {
            String adreca = System.getProperty("xoriweb.adreca", "");
            // l'adreça del servidor d'actualitzacions és un ajust: s'apunta a aquesta màquina
            String versions = System.getProperty("xoriweb.actualitza");
            if (versions != null && !versions.isEmpty()) {
                new Ajustos(RuntimeEnvironment.getApplication()).put("urlActualitza", versions);
            }
            // el MediaStore del dispositiu, on van les descàrregues
            Robolectric.setupContentProvider(BaixadesDispositiu.class, MediaStore.AUTHORITY);
            Intent intent = adreca.isEmpty() ? new Intent(Intent.ACTION_MAIN)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(adreca));
            MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            View progres = a.findViewById(R.id.progres);
            long fi = System.currentTimeMillis() + 20000;
            do {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            } while (progres.getVisibility() == View.VISIBLE && System.currentTimeMillis() < fi);

            GeckoView gecko = a.findViewById(R.id.gecko);
            System.out.println("Adreça: " + ((TextView) a.findViewById(R.id.adreca)).getText());
            System.out.println("Pestanyes: " + ((TextView) a.findViewById(R.id.bPestanyes)).getText());
            System.out.println("Pàgina d'inici: "
                    + (a.findViewById(R.id.inici).getVisibility() == View.VISIBLE ? "sí" : "no"));
            System.out.println("Títol: " + (gecko.getSession() == null ? "" : gecko.getSession().getTitol()));
            AlertDialog dialeg = ShadowAlertDialog.getLatestAlertDialog();
            if (dialeg != null && dialeg.isShowing()) {
                System.out.println("Diàleg: " + shadowOf(dialeg).getTitle() + " — " + shadowOf(dialeg).getMessage());
            }
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("Avís: " + ShadowToast.getTextOfLatestToast());
            }

            View decor = a.getWindow().getDecorView();
            Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bmp));
            String png = System.getProperty("xoriweb.png", "target/xoriweb.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Captura: " + png);
        }
    }
}
