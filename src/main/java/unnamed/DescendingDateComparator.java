package unnamed;

import com.garvanix.cmromdownloader.models.UpdateInfo;

import java.util.Comparator;

final class DescendingDateComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        UpdateInfo f1 = (UpdateInfo)first;
        UpdateInfo f2 = (UpdateInfo)second;
        long f1Time = f1.getDate();
        long f2Time = f2.getDate();
        
        // Compares directly instead of subtracting, so a large gap between dates cannot overflow
        // into the wrong sign. Newest comes first.
        if (f1Time == f2Time)
        	return 0;
        else if (f1Time < f2Time)
        	return 1;
        else
        	return -1;
    }
}
