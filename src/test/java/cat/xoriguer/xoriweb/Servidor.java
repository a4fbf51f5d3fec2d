package cat.xoriguer.xoriweb;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

/** Per a les proves: un servidor HTTP a 127.0.0.1 amb respostes fixades per camí. */
final class Servidor implements AutoCloseable {

    private final HttpServer http;

    Servidor() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.start();
    }

    /** Serveix {@code cos} a {@code cami}; capçaleres extra com a parells nom, valor. */
    Servidor serveix(String cami, String tipus, byte[] cos, String... capcaleres) {
        http.createContext(cami, e -> {
            e.getResponseHeaders().add("Content-Type", tipus);
            for (int i = 0; i + 1 < capcaleres.length; i += 2) {
                e.getResponseHeaders().add(capcaleres[i], capcaleres[i + 1]);
            }
            e.sendResponseHeaders(200, cos.length);
            try (OutputStream os = e.getResponseBody()) {
                os.write(cos);
            }
        });
        return this;
    }

    Servidor pagina(String cami, String html) {
        return serveix(cami, "text/html; charset=utf-8", html.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    String adreca(String cami) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + cami;
    }

    @Override
    public void close() {
        http.stop(0);
    }

    /** Deixa córrer el fil principal fins que {@code fet} es compleix (10 s com a molt). */
    static void espera(BooleanSupplier fet) {
        long fi = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < fi) {
            shadowOf(Looper.getMainLooper()).idle();
            if (fet.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("temps esgotat");
    }
}
