/*
 * A broadcast receiver whose onReceive has an empty body, so any intent delivered to it has no
 * effect.
 */
package pl.dramelix.atos.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class VoicePingMainActivityReceiver extends BroadcastReceiver {
	public VoicePingMainActivityReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
