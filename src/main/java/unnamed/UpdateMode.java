package unnamed;

/**
 * The four update modes as int constants, numbered from 1.
 */
final class UpdateMode {

    static final int FIRST = 1;
    static final int SECOND = 2;
    static final int THIRD = 3;
    static final int FOURTH = 4;

    private UpdateMode() {
    }

    /**
     * All modes in order, in a new array on every call.
     */
    static int[] values() {
        return new int[]{FIRST, SECOND, THIRD, FOURTH};
    }
}
