package unnamed;

import java.util.Comparator;

/**
 * Sorts FileHandles oldest first by lastModified, the reverse of DescendingTimeComparator.
 */
@SuppressWarnings("rawtypes")
final class AscendingTimeComparator implements Comparator {
	// Comparator for sorting the list by lastModified time
	
	@Override
	public final int compare(Object first, Object second) {
	    FileHandle p1 = (FileHandle) first;
	    FileHandle p2 = (FileHandle) second;
	    return Long.valueOf(p1.lastModified()).compareTo(Long.valueOf(p2.lastModified()));
	}
	
}
