/*
 * Deprecated ProvidesUpdate variant that also exposes an UpdateRecord.
 */
package unnamed;

@Deprecated
public interface LegacyUpdateProvider extends ProvidesUpdate {
    UpdateRecord getUpdateRecord();
}
