/*
 * Holds a constant layout resource id, in the form of Android's generated R class.
 */
package app.viewability;

/**
 * Rクラスを模したクラス
 */
public final class ResourceIds {

    public static final int layoutId = 2131493081;
}
