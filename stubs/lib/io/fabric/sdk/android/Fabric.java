/* Stand-in for Fabric (the crash-reporting kit host, not served here): takes the kits and does nothing else. */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static Fabric with(Context context, Object... kits) {
        // Kits are ignored here, while Fabric itself initializes them.
        return new Fabric();
    }
}
