package app.payment;

/**
 * This class keeps track of whether the app is active
 */
public class AppStateHolder {

    private static AppStateHolder instance;

    private boolean active = false;

    private AppStateHolder() {
    }

    /**
     * Returns the instance
     * @return AppStateHolder the instance
     */
    public synchronized static AppStateHolder getInstance() {

        if (instance == null) {
            instance = new AppStateHolder();
        }
        return instance;
    }

    /**
     * Deactivates the app
     */
    public void deactivate() { this.active = false; }

    /**
     * Returns true if the app is active
     * @return boolean true if active else false
     */
    public boolean isActive() { return this.active; }

    /**
     * Sets the active
     * @param active
     */
    public void setActive(boolean active) { this.active = active; }
}
