/*
 * Maps the list item kinds title, image and footer to fixed integer view-type codes, and converts
 * codes back to those kinds. typeOf classifies an item by its class and returns -1 for any other
 * kind.
 */
package app.info;

import app.model.FooterData;
import app.model.PositionedItem;
import app.model.ThumbData;
import app.model.TitleData;

public enum InfoType {
    TITLE(1),
    IMAGE(2),
    FOOTER(3);

    public final int value;

    private InfoType(int value) {
        this.value = value;
    }

    /**
     * Scans all constants and throws IllegalArgumentException for any code other than 1, 2 or 3.
     */
    public static InfoType fromValue(int value) {
        for (InfoType type : InfoType.values()) {
            if (type.value == value) {
                return type;
            }
        }
        throw new IllegalArgumentException("invalid value");
    }


    /**
     * 引数のデータのタイプを返します。
     *
     * @param item タイプを判別したいアイテム
     * @return 判別したデータのタイプ
     * (TITLE(1),IMAGE(2),FOOTER(3)のどれか１つでそれ以外だったら-1)
     */
    public static int typeOf(PositionedItem item) {
        // Returns a raw int rather than an enum, so the -1 for an unknown item must be handled by
        // the caller instead of going through fromValue.
        return (item instanceof TitleData) ? TITLE.value :
                (item instanceof ThumbData) ? IMAGE.value :
                        (item instanceof FooterData) ? FOOTER.value : -1;
    }
}
