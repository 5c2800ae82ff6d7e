/*
 * Orders FileHandle objects oldest first by comparing their lastModified values as Long. Any other
 * element type fails the cast.
 */
package unnamed;

import java.util.Comparator;

@SuppressWarnings("rawtypes")
final class AscendingTimeComparator implements Comparator {
	// Comparator for sorting the list by lastModified time
	
	@Override
	public final int compare(Object first, Object second) {
	    FileHandle firstFile = (FileHandle) first;
	    FileHandle secondFile = (FileHandle) second;
	    return Long.valueOf(firstFile.lastModified()).compareTo(Long.valueOf(secondFile.lastModified()));
	}
	
}
