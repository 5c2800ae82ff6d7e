/*
 * Shows the changelog for the next build. onCreateView inflates the tab, builds a floating refresh
 * button kept in a static field, and finds the list and the status text. Pressing the button
 * starts ChangelogLoadTask when a network is available and otherwise shows a no-connection dialog.
 * The task writes into this fragment's package-visible fields when it finishes. The context menu
 * it registers feeds onContextItemSelected, which shares the change at the pressed position.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvanix.cmromdownloader.Preferences;
import com.garvanix.cmromdownloaderadfree.R;

public final class NextNightlyFragment extends Fragment implements View.OnClickListener {

    /**
     * rootView, changelogList and statusText are set in onCreateView and read by ChangelogLoadTask
     * when it finishes.
     */
    View rootView;
    ListView changelogList;
    TextView statusText;
    /**
     * Static so ChangelogLoadTask and setButtonVisible can reach it without an instance; each
     * onCreateView replaces it with a new button.
     */
    static FloatingButton fab;
    AdapterView.OnItemClickListener itemClickListener = new NextItemClickListener(this);

    public NextNightlyFragment() {
        super();
    }

    @Override
    @SuppressWarnings("deprecation")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent container there is no view to show, and none of the fields below are set.
        if (container == null) {
            return null;
        }
        //retrieve layout
        rootView = inflater.inflate(R.layout.nextnightly_tab, container, false);
        //to make fragment interact with action bar
        setHasOptionsMenu(true);
        //create button programmatically
        FloatingButtonBuilder buttonBuilder = new FloatingButtonBuilder(getActivity());
        buttonBuilder.color = getResources().getColor(R.color.ColorPrimary);
        buttonBuilder.icon = getResources().getDrawable(R.drawable.ic_cached_white_24dp);
        fab = buttonBuilder.build();
        fab.setIconSize(18);
        // Starts hidden; setButtonVisible toggles it between visible and invisible.
        fab.setVisibility(View.INVISIBLE);
        fab.setOnClickListener(this);
        //set the view to display if the list is empty
        changelogList = (ListView) rootView.findViewById(R.id.nextChangelogListView);
        changelogList.setEmptyView(rootView.findViewById(R.id.imgEmpty));
        //initialize status text view
        statusText = (TextView) rootView.findViewById(R.id.statoNextTextView);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Only the floating button is handled; clicks from any other view using this listener are
        // ignored.
        if (v == fab) {
            //if we have network connection
            if (LineageUtils.isNetworkAvailable(getActivity())) {
                // ChangelogLoadTask calls stopAnimation on this static button in onPostExecute, so
                // each refresh starts and stops the animation once.
                new ChangelogLoadTask(this).execute();
                fab.startAnimation();
            } else {
                //no internet connection
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Set up the dialog title
                builder.setTitle(getString(R.string.error_noConnectionTitle));
                // Set up the dialog message
                builder.setMessage(getString(R.string.error_noConnection));
                // Set up the OK button
                builder.setPositiveButton(getString(R.string.ok), new NextCancelListener(this));
                // Present the dialog to the user
                builder.show();
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items whose title matches neither share label return false.
        boolean handled = false;
        //get info on item pressed
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        //if clicked on twitter
        if (item.getTitle().equals(getString(R.string.shareTwitter))) {
            // info.position indexes LineageUtils.extraChanges, so that list must line up with the
            // rows shown.
            Uri tweetUri = LineageUtils.buildTweetUri(info.position, LineageUtils.extraChanges);
            startActivity(new Intent(Intent.ACTION_VIEW, tweetUri));
            handled = true;
        }
        else if(item.getTitle().equals(getString(R.string.shareGooglePlus))){
            Intent intent = LineageUtils.buildShareIntent(info.position, getActivity(), LineageUtils.extraChanges);
            startActivity(intent);
            handled = true;
        }
        return handled;
    }

    /**
     * The null check covers calls made before any onCreateView has built the button.
     */
    public static void setButtonVisible(boolean visible){
        if(fab != null){
            if(visible){
                fab.setVisibility(View.VISIBLE);
            } else {
                fab.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.next_fragment_settings, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the settings item is acted on. The superclass result is still returned, so the item
        // is not reported as consumed here.
        int id = item.getItemId();
        if (id == R.id.menu_settings) {
            startActivity(new Intent(getActivity(), Preferences.class));
        }
        return super.onOptionsItemSelected(item);
    }
}
