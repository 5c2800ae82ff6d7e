/*
 * Shows changelog entries in a list, where each string holds a title and a project separated by
 * "--". A row is inflated once and then reused through a ChangelogViewHolder stored as the view
 * tag. The title is tinted when LineageUtils flags it as a translation change. The project is
 * tinted when it names a device.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garvanix.cmromdownloaderadfree.R;

import java.util.ArrayList;

public final class ChangelogAdapter extends ArrayAdapter<String> {
    private Context context;
    /**
     * This is the same list handed to the ArrayAdapter superclass, so the positions getView
     * receives index into it directly.
     */
    private ArrayList<String> entries;

    public ChangelogAdapter(Context context, ArrayList<String> entries) {
        super(context, R.layout.changelog_textview, entries);
        this.context = context;
        this.entries = entries;
    }

    @Override
    public final View getView(int position, View view, ViewGroup viewGroup) {
        ChangelogViewHolder changelogViewHolder;
        if (view == null) {
            // The holder is stored as the row tag, so recycled rows skip findViewById.
            view = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.changelog_textview, null);
            changelogViewHolder = new ChangelogViewHolder();
            changelogViewHolder.titleView = (TextView) view.findViewById(R.id.changelog_textview_title);
            changelogViewHolder.projectView = (TextView) view.findViewById(R.id.changelog_textview_project);
            view.setTag(changelogViewHolder);
        } else {
            changelogViewHolder = (ChangelogViewHolder) view.getTag();
        }
        // Every entry must contain "--", because split[1] needs a second part. For example, "Fix
        // crash--frameworks_base" gives the title "Fix crash" and the project "frameworks_base".
        // With "a--b--c", the part "c" is dropped.
        String[] split = this.entries.get(position).split("--");
        String title = split[0];
        String project = split[1];
        // Both branches set a colour because a recycled row still carries the colour of the entry
        // it showed before.
        if (LineageUtils.isTranslationChange(title)) {
            changelogViewHolder.titleView.setTextColor(this.context.getResources().getColor(R.color.textview_translation));
        } else {
            changelogViewHolder.titleView.setTextColor(this.context.getResources().getColor(R.color.primary_text_light));
        }
        changelogViewHolder.titleView.setText(title);

        // The project colour follows the same rule: it is reset on every bind, so a
        // device-specific tint cannot leak to a reused row.
        if (LineageUtils.containsDeviceName(project)) {
            changelogViewHolder.projectView.setTextColor(this.context.getResources().getColor(R.color.textview_project_device_specific));
        } else {
            changelogViewHolder.projectView.setTextColor(this.context.getResources().getColor(R.color.textview_project));
        }
        changelogViewHolder.projectView.setText(project);
        return view;
    }
}
