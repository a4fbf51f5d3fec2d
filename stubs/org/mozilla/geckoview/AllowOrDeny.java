// Substitut senzill del motor GeckoView: no dibuixa res ni executa cap script.
package org.mozilla.geckoview;

public enum AllowOrDeny { ALLOW, DENY }
