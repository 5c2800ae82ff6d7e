/*
 * Save button of the rating dialog. It stores the rating bar value under
 * flashIfVoteHigherThanLabel, puts that number into the preference summary between two text parts,
 * and then dismisses the dialog.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;
import android.widget.RatingBar;

import com.garvanix.cmromdownloader.Preferences;
import com.garvanix.cmromdownloaderadfree.R;

final class RatingSaveClickListener implements android.view.View.OnClickListener
{
    RatingSaveClickListener(final SettingsChangeListener parent, final RatingBar ratingBar, final Dialog dialog) {
        this.parent = parent;
        this.ratingBar = ratingBar;
        this.dialog = dialog;
    }
    
    public final void onClick(final View view) {
        final float rating = this.ratingBar.getRating();
        // The int cast drops any fraction, so a half-star rating of 3.5 is both stored and shown
        // as 3.
        Preferences.getPreferenceStore(this.parent.preferences).edit().putInt("flashIfVoteHigherThanLabel", (int)rating).commit();
        Preferences.getFlashIfVoteHigherThanPreference(this.parent.preferences).setSummary(this.parent.preferences.getString(R.string.summary_flashIfVoteHigherThan_1part) + " " + (int)rating + " " + this.parent.preferences.getString(R.string.summary_flashIfVoteHigherThan_2part));
        this.dialog.dismiss();
    }
    
    final SettingsChangeListener parent;
    final RatingBar ratingBar;
    final Dialog dialog;
}
