// Stand-in for Fabric (io.fabric.sdk.android.Fabric), which is not served: it keeps the kits it is started with.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Object[] kits = new Object[0];

    public static Fabric with(Context context, Object... kits) {
        Fabric.kits = kits;
        return new Fabric();
    }

    public static <T> T getKit(Class<T> type) {
        for (Object kit : kits) if (type.isInstance(kit)) return type.cast(kit);
        return null;
    }
}
