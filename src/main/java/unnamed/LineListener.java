package unnamed;

/**
 * Receives numbered output lines and keeps each one in the slot of its number; numbers outside
 * the array are ignored.
 */
class LineListener {

    final String[] lines;

    LineListener(String[] lines) {
        this.lines = lines;
    }

    public void onLine(int index, String line) {
        if (lines != null && index >= 0 && index < lines.length) lines[index] = line;
    }
}
