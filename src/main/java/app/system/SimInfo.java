package app.system;

/**
 * Which carrier the SIM in the device belongs to. ClientFactory.createUltClient serves it.
 */
public interface SimInfo {
    boolean isSoftbank();

    boolean isYmobile();
}
