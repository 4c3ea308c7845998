/*
 * Receives broadcasts but takes no action on any of them, since onReceive is empty.
 */
package com.mivorio.dev822360.app1056216;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
