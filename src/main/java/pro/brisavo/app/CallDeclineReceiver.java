/*
 * Passes the broadcast's "tag" extra as the tag and its "from" extra as the call id to
 * CallActions.decline.
 */
package pro.brisavo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CallDeclineReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        CallActions.decline(context, intent.getStringExtra("tag"),
            intent.getStringExtra("from"));
    }
}
