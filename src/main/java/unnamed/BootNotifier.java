/*
 * Runnable that, when the network is available, records "camePreviousBuild" in preferences and
 * opens the boot receiver activity for the build named in the JSON "filename" field. With no
 * network it does nothing.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.garvanix.cmromdownloader.receiver.ActivityBootReceiver;
import com.garvanix.cmromdownloader.services.Boot_IntentService;

import org.json.JSONException;
import org.json.JSONObject;

public final class BootNotifier implements Runnable {
    final Boot_IntentService service;
    final Context context;
    final JSONObject json;
    final SharedPreferences preferences;

    public BootNotifier(Boot_IntentService service, Context context, 
			JSONObject json, SharedPreferences preferences) {
	this.service = service;
	this.context = context;
	this.json = json;
	this.preferences = preferences;
    }

    @Override
    public final void run() {
	if (LineageUtils.isNetworkAvailable(context)) {
            try {
                Intent intent = new Intent(context, ActivityBootReceiver.class);
                // Read before the flag is written, so JSON without "filename" throws here and
                // neither the flag nor the launch happens.
                String nome = json.getString("filename");
                intent.putExtra("filename", nome);
                preferences.edit().putBoolean("camePreviousBuild", true).apply();
                // Required because the context may be a service, and starting an activity from a
                // non-activity context needs a new task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
