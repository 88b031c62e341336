/*
 * Exposes one int id, assigned at class load rather than as a compile-time constant.
 */
package resources;

public final class IdResource {

    public static final int resourceId;
    
    static {
        resourceId = 2131297017;
    }
}
