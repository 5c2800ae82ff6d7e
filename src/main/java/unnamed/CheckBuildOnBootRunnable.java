package unnamed;

/**
 * Posted shortly after the current tab is built when "check for a new build on app start" is on.
 * Runs the same check as a fab press on an empty screen.
 */
final class CheckBuildOnBootRunnable implements Runnable {

    final CurrentFragment fragment;

    CheckBuildOnBootRunnable(CurrentFragment fragment) {
        super();
        this.fragment = fragment;
    }

    /**
     * Skipped when the fragment has gone, has no views, or already shows an update or a running
     * download.
     */
    @Override
    public void run() {
        if (fragment.isAdded() && fragment.fab != null && !LineageUtils.updateFound) {
            fragment.loadBuilds();
        }
    }
}
