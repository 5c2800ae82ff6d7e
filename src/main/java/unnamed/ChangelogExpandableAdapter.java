/*
 * Feeds an expandable changelog in which each group is a BuildInfo and its children are the Change
 * records for that build. The changes are found by looking up the build's getName() in the map.
 * Both getChild and getChildrenCount go through that map, so every build in the list needs an
 * entry under its name. Group headers show the build name in bold. Child rows reuse the
 * changelog_textview layout and apply the same translation and device colouring as
 * ChangelogAdapter.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.garvanix.cmromdownloader.models.BuildInfo;
import com.garvanix.cmromdownloader.models.Change;
import com.garvanix.cmromdownloaderadfree.R;

import java.util.HashMap;
import java.util.List;

public final class ChangelogExpandableAdapter extends BaseExpandableListAdapter {
    private Context context;
    private List<BuildInfo> builds;
    /**
     * Maps a build name (BuildInfo.getName()) to the ordered changes shown under that build. The
     * child positions index into the list stored here.
     */
    private HashMap<String, List<Change>> changesByBuild;

    public ChangelogExpandableAdapter(Context context, List<BuildInfo> builds, HashMap<String, List<Change>> changesByBuild) {
        this.context = context;
        this.builds = builds;
        this.changesByBuild = changesByBuild;
    }

    @Override
    public final Object getChild(int groupPosition, int childPosition) {
        String buildName = builds.get(groupPosition).getName();
        // The child is fetched in two steps, first the group's build name and then that build's
        // list. A build with no map entry yields null before get() is called.
        return changesByBuild.get(buildName).get(childPosition);
    }

    @Override
    public final long getChildId(int groupPosition, int childPosition) {
        // Ids are just positions. Because hasStableIds returns false, the list does not rely on
        // them staying the same after the data changes.
        return childPosition;
    }

    @Override
    public final View getChildView(int groupPosition, int childPosition, boolean lastChild, View convertView, ViewGroup parent) {
        Change change = (Change) getChild(groupPosition, childPosition);
        String subject = change.getSubject();
        String project = change.getProject();
        // No view holder is used here, so both text views are looked up with findViewById on every
        // bind, even for recycled rows.
        if (convertView == null) {
            convertView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.changelog_textview, null);
        }
        TextView titleTextView = (TextView) convertView.findViewById(R.id.changelog_textview_title);
        titleTextView.setText(subject);
        // Both title colours are written on each bind, because a recycled child view keeps the
        // colour of the change it last showed.
        if (LineageUtils.isTranslationChange(subject)) {
            titleTextView.setTextColor(this.context.getResources().getColor(R.color.textview_translation));
        } else {
            titleTextView.setTextColor(this.context.getResources().getColor(R.color.primary_text_light));
        }
        TextView projectTextView = (TextView) convertView.findViewById(R.id.changelog_textview_project);
        // A project naming a device gets the device-specific colour, and any other project gets
        // the normal project colour.
        if (LineageUtils.containsDeviceName(project)) {
            projectTextView.setTextColor(this.context.getResources().getColor(R.color.textview_project_device_specific));
        } else {
            projectTextView.setTextColor(this.context.getResources().getColor(R.color.textview_project));
        }
        projectTextView.setText(project);
        return convertView;
    }

    @Override
    public final int getChildrenCount(int groupPosition) {
        String buildName = builds.get(groupPosition).getName();
        // The child count is the size of that build's change list, so an empty list produces a
        // header with nothing under it.
        return changesByBuild.get(buildName).size();
    }

    @Override
    public final Object getGroup(int groupPosition) {
        return builds.get(groupPosition);
    }

    @Override
    public final int getGroupCount() {
        return builds.size();
    }

    @Override
    public final long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        BuildInfo build = (BuildInfo) getGroup(groupPosition);
        if (convertView == null) {
            // Group headers use the list_section layout, unlike the child rows.
            convertView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_section, null);
        }
        TextView headerTitleView = (TextView) convertView.findViewById(R.id.list_header_title);
        // Bold is applied on every bind, not only when the header is first inflated.
        headerTitleView.setTypeface(null, Typeface.BOLD);
        headerTitleView.setText(build.getName());
        return convertView;
    }

    @Override
    public final boolean hasStableIds() {
        return false;
    }

    @Override
    public final boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every change row is selectable, so taps on any child reach the list's child click
        // handling.
        return true;
    }
}
