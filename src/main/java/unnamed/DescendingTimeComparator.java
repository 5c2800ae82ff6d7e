package unnamed;

import java.util.Comparator;

/**
 * Sorts FileHandles newest first by lastModified. Any other element type throws
 * ClassCastException.
 */
final class DescendingTimeComparator implements Comparator {

    @Override
    public final int compare(Object first, Object second) {
        FileHandle f1 = (FileHandle)first;
        FileHandle f2 = (FileHandle)second;
        return new Long(f2.lastModified()).compareTo(new Long(f1.lastModified()));
    }

}
