/*
 * Exposes one int id set at class load, in the same shape as IdResource.
 */
package resources;

public final class LayoutResource {

    public static final int resourceId;
    
    static {
        resourceId = 2131493035;
    }
}
