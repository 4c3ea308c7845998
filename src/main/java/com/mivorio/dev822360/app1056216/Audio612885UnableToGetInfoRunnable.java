/*
 * Each time it runs, it closes the owner's getting-track-info dialog and then shows the
 * unable-to-get-track-info toast for a long duration.
 */
package com.mivorio.dev822360.app1056216;

import android.widget.Toast;

final class Audio612885UnableToGetInfoRunnable implements Runnable {

    Audio612885UnableToGetInfoRunnable(Audio612885 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio612885.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio612885 owner;
}
