/*
 * Checks through the package manager that a media-button broadcast addressed to this package
 * resolves to exactly one receiver, AudioIntentReceiver, and that calling its onReceive directly
 * starts neither a service nor an activity.
 */
package com.mivorio.dev822360.app1056216;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioIntentReceiverTest {
    @Test
    public void mediaButtonReachesTheReceiverWhichDropsIt() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName());
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        // The query reads the receivers declared in the manifest, so a count of 1 means no other
        // receiver in the package takes this broadcast.
        assertEquals(1, receivers.size());
        assertEquals(AudioIntentReceiver.class.getName(), receivers.get(0).activityInfo.name);

        new AudioIntentReceiver().onReceive(app, intent);
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
