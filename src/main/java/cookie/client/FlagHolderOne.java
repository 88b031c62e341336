/*
 * Mutable holder for one boolean flag, starting false.
 */
package cookie.client;

public final class FlagHolderOne {

    public boolean flag;
}
