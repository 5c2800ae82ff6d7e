/*
 * For lines reported with code 158, adds each space-separated word to the shared set, then passes
 * the line on to normal LineListener handling.
 */
package unnamed;

import java.util.Arrays;
import java.util.Set;

final class LineCollectingListener extends LineListener {
	
	final Set tokens;

	LineCollectingListener(String[] lines, Set set) {
		super(lines);
		tokens = set;
	}

	@Override
	public final void onLine(int code, String line) {
		if (code == 158) {
			String[] split = line.split(" ");
			tokens.addAll(Arrays.asList(split));
		}
		super.onLine(code, line);
	}

}
