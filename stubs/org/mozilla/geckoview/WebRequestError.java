// Substitut senzill del motor GeckoView: no dibuixa res ni executa cap script.
package org.mozilla.geckoview;

import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

public class WebRequestError extends Exception {
    public final int code;
    public final int category;

    public WebRequestError(int code, int category) {
        super("error " + code + "/" + category);
        this.code = code;
        this.category = category;
    }

    /** L'error que correspon a una fallada de java.net (categoria 2: seguretat, 3: xarxa). */
    static WebRequestError de(Exception e) {
        if (e instanceof SSLException) return new WebRequestError(0, 2);
        int codi = e instanceof UnknownHostException ? 37         // servidor no trobat
                : e instanceof MalformedURLException ? 53          // adreça o esquema no vàlids
                : e instanceof ConnectException ? 51               // connexió refusada
                : e instanceof SocketTimeoutException ? 35 : 0;    // no respon; genèric
        return new WebRequestError(codi, 3);
    }
}
