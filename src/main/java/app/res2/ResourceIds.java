/*
 * Holds a raw integer resource ID for a dialog style.
 */
package app.res2;

/**
 * リソースIDの定数をまとめるクラスです。
 */
public final class ResourceIds {

    public static final int DIALOG_STYLE = 2131820582;
}
