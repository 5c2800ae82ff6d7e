/*
 * Shows recent builds grouped with their changes in an expandable list. onCreateView inflates the
 * tab, finds the list and the status text, and builds a hidden floating refresh button kept in a
 * static field. Pressing the button runs BuildsLoadTask when a network is available and otherwise
 * shows a no-connection dialog. The task writes back into the package-visible fields, such as
 * forceLoad, adapter and statusText. It then attaches the child-click and long-click listeners
 * created here.
 */
package unnamed;

import android.content.Intent;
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
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.garvanix.cmromdownloader.Preferences;
import com.garvanix.cmromdownloaderadfree.R;

public final class OldBuildsFragment extends Fragment implements View.OnClickListener {

    View rootView;
    ExpandableListView buildsList;
    static FloatingButton fab;
    TextView statusText;
    /**
     * Set by BuildsLoadTask, when remote changelogs are unsupported, to whether local changelogs
     * exist; when true, builds are still loaded.
     */
    boolean forceLoad;
    /**
     * Built by BuildsLoadTask from the grouped changes and read by OldBuildsChildClickListener to
     * find the clicked Change.
     */
    ChangelogExpandableAdapter adapter;
    /**
     * Created with the fragment but attached to the list by BuildsLoadTask once builds have been
     * loaded.
     */
    ExpandableListView.OnChildClickListener childClickListener = new OldBuildsChildClickListener(this);
    AdapterView.OnItemLongClickListener longClickListener = new BuildLongClickListener(this);
    /**
     * Holds the most recently started task; each button press replaces it with a new one.
     */
    private BuildsLoadTask loadTask;

    public OldBuildsFragment() {
        super();
    }

    @Override
    @SuppressWarnings("deprecation")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent container there is no view to show, and none of the fields below are set.
        if (container == null) {
            return null;
        }
        //retrieve rootView of fragment
        rootView = inflater.inflate(R.layout.oldbuilds_tab, container, false);
        //to make fragment interact with action bar
        setHasOptionsMenu(true);
        //retrieve expandable list view
        buildsList = (ExpandableListView) rootView.findViewById(R.id.oldExpandableListView);
        //create button
        FloatingButtonBuilder buttonBuilder = new FloatingButtonBuilder(getActivity());
        buttonBuilder.color = getResources().getColor(R.color.ColorPrimary);
        buttonBuilder.icon = getResources().getDrawable(R.drawable.ic_cached_white_24dp);
        fab = buttonBuilder.build();
        fab.setIconSize(18);
        fab.setVisibility(View.INVISIBLE);
        fab.setOnClickListener(this);
        //set the view to display if the list is empty
        buildsList.setEmptyView(rootView.findViewById(R.id.imgEmpty));
        //retrieve status text
        statusText = (TextView) rootView.findViewById(R.id.statoTextView);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        // The clicked view is not checked, so any view using this listener starts a load.
        if (LineageUtils.isNetworkAvailable(getActivity())) {
            //create and launch async task
            loadTask = new BuildsLoadTask(this);
            loadTask.execute();
            // BuildsLoadTask calls stopAnimation on this static button in onPostExecute, ending
            // the animation started here.
            fab.startAnimation();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Set up the dialog title
            builder.setTitle(getString(R.string.error_noConnectionTitle));
            // Set up the dialog message
            builder.setMessage(getString(R.string.error_noConnection));
            // Set up the OK button
            builder.setPositiveButton(getString(R.string.ok), new OldBuildsCancelListener(this));
            // Present the dialog to the user
            builder.show();
        }
    }

    public static void setButtonVisible(boolean visible){
        // The null check covers calls made before the first onCreateView has built the button.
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
        inflater.inflate(R.menu.old_fragment_settings, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_settings) {
            startActivity(new Intent(getActivity(), Preferences.class));
        }
        return super.onOptionsItemSelected(item);
    }
}
