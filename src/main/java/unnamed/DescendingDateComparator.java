/*
 * Sorts UpdateInfo objects newest first by their getDate value.
 */
package unnamed;

import com.garvanix.cmromdownloader.models.UpdateInfo;

import java.util.Comparator;

final class DescendingDateComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        UpdateInfo firstUpdate = (UpdateInfo)first;
        UpdateInfo secondUpdate = (UpdateInfo)second;
        long firstDate = firstUpdate.getDate();
        long secondDate = secondUpdate.getDate();
        
        // Comparing instead of subtracting keeps the int result free of long overflow. For dates 5
        // and 9 it returns 1, so 9 sorts first.
        if (firstDate == secondDate)
        	return 0;
        else if (firstDate < secondDate)
        	return 1;
        else
        	return -1;
    }
}
