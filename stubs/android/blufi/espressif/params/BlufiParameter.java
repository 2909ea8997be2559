// Stand-in for Espressif BluFi, which is not served here: only what this app uses.
package blufi.espressif.params;

import java.util.UUID;

public final class BlufiParameter {
    /** The GATT service a BluFi device advertises (16-bit 0xFFFF on the Bluetooth base UUID). */
    public static final UUID UUID_SERVICE = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");

    private BlufiParameter() {
    }
}
