// Substitut senzill del motor GeckoView: no dibuixa res ni executa cap script.
package org.mozilla.geckoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** Vista buida que només guarda la sessió. */
public class GeckoView extends View {
    private GeckoSession session;

    public GeckoView(Context ctx) { super(ctx); }

    public GeckoView(Context ctx, AttributeSet attrs) { super(ctx, attrs); }

    public void setSession(GeckoSession s) { session = s; }

    public GeckoSession getSession() { return session; }

    public GeckoSession releaseSession() {
        GeckoSession s = session;
        session = null;
        return s;
    }
}
