/*
 * Mutable holder for one boolean flag, starting false.
 */
package cookie.client;

public final class FlagHolderTwo {

    public boolean flag;
}
