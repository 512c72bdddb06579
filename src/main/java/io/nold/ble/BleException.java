/*
 * Checked exception carrying a Bundle of extra context beside its message, returned unchanged by
 * getExtras.
 */
package io.nold.ble;

import android.os.Bundle;

public class BleException extends Exception {
    private final Bundle extras;

    public BleException(String detailMessage, Bundle extras) {
        super(detailMessage);
        this.extras = extras;

    }

    public Bundle getExtras() {
        return extras;
    }
}
