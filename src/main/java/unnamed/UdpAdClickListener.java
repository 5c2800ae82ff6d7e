package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Click on the custom image ad for the user-dictionary app: opens its free version's store page.
 */
final class UdpAdClickListener implements View.OnClickListener {

    final CurrentFragment fragment;

    UdpAdClickListener(CurrentFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.userdictionaryplusfree")));
    }
}
