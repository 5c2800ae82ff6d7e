package unnamed;

/**
 * The record type LegacyUpdateProvider hands out; it carries no data of its own.
 */
public class UpdateRecord {
}
