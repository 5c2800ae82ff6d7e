/*
 * Pager adapter that serves fragments from a list supplied by the main activity, in list order,
 * and takes the titles for the first three positions from string resources.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.garvanix.cmromdownloader.activities.MainActivity;
import com.garvanix.cmromdownloaderadfree.R;

import java.util.List;

public final class MainPagerAdapter extends FragmentPagerAdapter {
    final MainActivity activity;
    private List<Fragment> fragments;

    public MainPagerAdapter(MainActivity activity, FragmentManager fm, List fragments) {
        super(fm);
        this.activity = activity;
        this.fragments = fragments;
    }

    @Override
    public final android.support.v4.app.Fragment getItem(int position) {
        // Positions map directly to list indexes, so the list order sets the tab order that
        // MainPageChangeListener relies on.
        return this.fragments.get(position);
    }

    @Override
    public final int getCount() {
        return this.fragments.size();
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        // Positions past 2 fall through the switch and get a null title.
        String title = null;

        switch (position) {
            case 0:
                title = this.activity.getString(R.string.title_section1);
            break;
            case 1:
                title = this.activity.getString(R.string.title_section2);
            break;
            case 2:
                title = this.activity.getString(R.string.title_section3);
            break;
        }

        return title;
    }
}
