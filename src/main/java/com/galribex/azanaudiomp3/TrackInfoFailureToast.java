/*
 * A Runnable that reports a failed track info lookup on its Audio75084: run closes the lookup's
 * dialog and shows a long toast, and it keeps no other state.
 */
package com.galribex.azanaudiomp3;

import android.widget.Toast;

final class TrackInfoFailureToast implements Runnable
{
    final Audio75084 activity;

    TrackInfoFailureToast(Audio75084 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // Removes GET_TRACK_INFO_DIALOG and shows the message; no track fields change.
        this.activity.removeDialog(Audio75084.GET_TRACK_INFO_DIALOG);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
