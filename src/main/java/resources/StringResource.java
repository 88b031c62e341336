/*
 * Exposes one int id set at class load, like IdResource and LayoutResource.
 */
package resources;

public final class StringResource {

    public static final int resourceId;
    
    static {
        resourceId = 2131821131;
    }
}
