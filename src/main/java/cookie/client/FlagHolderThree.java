/*
 * Mutable holder for one boolean flag, starting false.
 */
package cookie.client;

public final class FlagHolderThree {
    public boolean flag;
}
