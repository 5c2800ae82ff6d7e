/*
 * Orders FileHandle objects newest first by swapping the operands of the Long comparison on
 * lastModified.
 */
package unnamed;

import java.util.Comparator;

final class DescendingTimeComparator implements Comparator {

    @Override
    public final int compare(Object first, Object second) {
        FileHandle firstFile = (FileHandle)first;
        FileHandle secondFile = (FileHandle)second;
        return new Long(secondFile.lastModified()).compareTo(new Long(firstFile.lastModified()));
    }

}
