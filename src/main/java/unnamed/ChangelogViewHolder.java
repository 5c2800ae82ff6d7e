/*
 * Holds the title and project text views of one changelog row, kept as that row's tag.
 */
package unnamed;

import android.widget.TextView;

final class ChangelogViewHolder {
    public TextView titleView;
    public TextView projectView;

    ChangelogViewHolder() {
    }
}
