package unnamed;

/**
 * Marker for a source of updates; LegacyUpdateProvider builds on it.
 */
public interface ProvidesUpdate {
}
