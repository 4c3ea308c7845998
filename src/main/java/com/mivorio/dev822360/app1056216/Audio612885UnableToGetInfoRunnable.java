package com.mivorio.dev822360.app1056216;

import android.widget.Toast;

final class Audio612885UnableToGetInfoRunnable implements Runnable {

    Audio612885UnableToGetInfoRunnable(Audio612885 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    private final Audio612885 owner;
}
