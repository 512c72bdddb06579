/*
 * Runs the Nordic DFU library's service, pointing its notification at NotificationActivity.
 */
package io.nold.dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return NotificationActivity.class;
    }
}
