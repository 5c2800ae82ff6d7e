package unnamed;

/**
 * A TabColorizer for use in SlidingTabLayout which uses a simple array of colors.
 */
final class DefaultTabColorizer implements TabColorizer {
    int[] colors;

    private DefaultTabColorizer() {
    }

    DefaultTabColorizer(byte unused) {
	this();
    }

    @Override
    public final int getIndicatorColor(int position) {
	// Colors cycle by position; with two colors, position 3 gets colors[1]. colors must be set and
	// non-empty.
	return colors[position % colors.length];
    }
}
