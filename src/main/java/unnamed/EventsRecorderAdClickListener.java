package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Click on the custom image ad for the events-recorder app: opens its free version's store page.
 */
final class EventsRecorderAdClickListener implements View.OnClickListener {

    final CurrentFragment fragment;

    EventsRecorderAdClickListener(CurrentFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        String packageId = "it.example.eventsRecorderFree";
        try {
            fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageId)));
        } catch (ActivityNotFoundException e) {
            // No store app: the store's web page instead.
            fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageId)));
        }
    }
}
