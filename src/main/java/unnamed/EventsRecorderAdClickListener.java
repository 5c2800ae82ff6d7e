package unnamed;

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
        fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=it.example.eventsRecorderFree")));
    }
}
