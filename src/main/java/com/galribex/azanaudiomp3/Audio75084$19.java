package com.galribex.azanaudiomp3;

import android.widget.Toast;

final class Audio75084$19 implements Runnable
{
    final Audio75084 this$0;

    Audio75084$19(Audio75084 activity)
    {
        this.this$0 = activity;
    }

    @Override
    public final void run()
    {
        // Removes dialog 3 and shows the message; no track fields change.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
