/*
 * Lazily created process-wide singleton holding an updated flag. Creation is synchronized, so
 * concurrent first calls get one instance.
 */
package app.session;

public class UpdateFlagHolder {

  private boolean updated = false;
  private static UpdateFlagHolder instance;
  private UpdateFlagHolder() {
  }
  public static synchronized UpdateFlagHolder getInstance()
  {
    if (instance == null)
    {
      instance = new UpdateFlagHolder();
    }
    return instance;
  }

  public boolean isUpdated() {
    return updated;
  }

}
