// Substitut senzill del motor GeckoView: no dibuixa res ni executa cap script.
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Promesa: els oients s'executen al fil que la completa, o de seguida si ja ho està. */
public class GeckoResult<T> {
    private boolean fet;
    private T valor;
    private Throwable error;
    private final List<Runnable> pendents = new ArrayList<>();

    public static <U> GeckoResult<U> fromValue(U valor) {
        GeckoResult<U> r = new GeckoResult<>();
        r.complete(valor);
        return r;
    }

    public static <U> GeckoResult<U> fromException(Throwable error) {
        GeckoResult<U> r = new GeckoResult<>();
        r.completeExceptionally(error);
        return r;
    }

    public void complete(T valor) { acaba(valor, null); }

    public void completeExceptionally(Throwable error) { acaba(null, error); }

    private void acaba(T v, Throwable e) {
        List<Runnable> ara;
        synchronized (this) {
            // Una promesa només es completa una vegada.
            if (fet) throw new IllegalStateException("GeckoResult ja completat");
            fet = true;
            valor = v;
            error = e;
            ara = new ArrayList<>(pendents);
            pendents.clear();
        }
        for (Runnable r : ara) r.run();
    }

    public void accept(Consumer<T> ok) { accept(ok, null); }

    public void accept(Consumer<T> ok, Consumer<Throwable> ko) {
        Runnable r = () -> {
            if (error == null) { if (ok != null) ok.accept(valor); }
            else if (ko != null) ko.accept(error);
        };
        synchronized (this) {
            if (!fet) { pendents.add(r); return; }
        }
        r.run();
    }

    /** Per a les proves: el valor, null si encara no s'ha completat; llança l'error si n'hi ha. */
    public synchronized T poll() {
        if (error instanceof RuntimeException) throw (RuntimeException) error;
        if (error != null) throw new RuntimeException(error);
        return valor;
    }
}
