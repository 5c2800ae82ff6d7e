package unnamed;

/**
 * Keys of the ratings server's JSON answers and of the vote that is sent to it.
 */
public final class JsonKeys {

    /** Number of votes for the build. */
    public static final String RATINGS_COUNT = "count";
    /** Rounded average of the general ratings. */
    public static final String GENERAL = "general";
    public static final String STABILITY = "stability";
    public static final String BATTERY = "battery";
    public static final String PERFORMANCE = "performance";
    /** Present instead of the averages when the server has nothing to report. */
    public static final String ERROR = "error";
    /** The headline rating shown in the builds list; the general average. */
    public static final String rating = "general";
    /** The vote count shown in the builds list. */
    public static final String numberRatings = "count";

    private JsonKeys() {
    }
}
