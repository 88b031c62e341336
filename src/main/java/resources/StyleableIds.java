/*
 * Holds fifteen int arrays of attribute ids and index constants that name positions in them, all
 * fixed when the class loads. Each index constant is below the length of the array whose size its
 * name spells. For example, sevenAttrIndex6 = 6 is the last slot of the seven-entry sevenAttrIds.
 * Every array is in ascending order, so inserting a value shifts every later position, and any
 * constant naming those positions then points at a different id.
 */
package resources;

public final class StyleableIds {

    /**
     * Constants of different groups are interleaved, so match them to an array by name prefix, not
     * by where they sit. Within each group the values are consecutive.
     */
    public static final int fiveAttrIndex2 = 2;
    /**
     * otherFourAttrIndex3, together with otherFourAttrIndex2 further down, addresses the last two
     * entries of otherFourAttrIds, 2130903771 and 2130903775.
     */
    public static final int otherFourAttrIndex3 = 3;
    public static final int fiveAttrIndex3 = 3;
    public static final int fiveAttrIndex4 = 4;
    /**
     * sevenAttrIndex1 to sevenAttrIndex6 address slots 1 through 6 of sevenAttrIds, which is every
     * id after its first, 16842994.
     */
    public static final int sevenAttrIndex1 = 1;
    /**
     * fourAttrIndex0 to fourAttrIndex3 cover all of fourAttrIds. fiveAttrIds begins with the same
     * four ids, so the same numbers pick equal values from either array; for example, index 2
     * gives 2130903443 in both.
     */
    public static final int fourAttrIndex0 = 0;
    public static final int sevenAttrIndex2 = 2;
    public static final int fourAttrIndex1 = 1;
    public static final int sevenAttrIndex3 = 3;
    public static final int fourAttrIndex2 = 2;
    public static final int sevenAttrIndex4 = 4;
    public static final int fourAttrIndex3 = 3;
    public static final int sevenAttrIndex5 = 5;
    public static final int sevenAttrIndex6 = 6;
    /**
     * thirtySixAttrIndex0 to thirtySixAttrIndex35 cover all 36 entries. Positions 0 to 15 hold the
     * sixteen ids below 2130903086, and positions 16 to 35 hold the rest.
     */
    public static final int thirtySixAttrIndex0 = 0;
    public static final int thirtySixAttrIndex1 = 1;
    /**
     * tenAttrIndex0 to tenAttrIndex9 and otherTenAttrIndex0 to otherTenAttrIndex9 each cover their
     * ten-entry array. The two arrays hold identical ids, so equal indices give equal values.
     */
    public static final int tenAttrIndex0 = 0;
    public static final int thirtySixAttrIndex2 = 2;
    public static final int tenAttrIndex1 = 1;
    public static final int thirtySixAttrIndex3 = 3;
    public static final int tenAttrIndex2 = 2;
    public static final int thirtySixAttrIndex4 = 4;
    public static final int tenAttrIndex3 = 3;
    public static final int thirtySixAttrIndex5 = 5;
    public static final int tenAttrIndex4 = 4;
    public static final int thirtySixAttrIndex6 = 6;
    public static final int tenAttrIndex5 = 5;
    public static final int thirtySixAttrIndex7 = 7;
    public static final int tenAttrIndex6 = 6;
    public static final int thirtySixAttrIndex8 = 8;
    public static final int tenAttrIndex7 = 7;
    public static final int thirtySixAttrIndex9 = 9;
    public static final int tenAttrIndex8 = 8;
    public static final int thirtySixAttrIndex10 = 10;
    public static final int tenAttrIndex9 = 9;
    public static final int thirtySixAttrIndex11 = 11;
    public static final int thirtySixAttrIndex12 = 12;
    public static final int otherTenAttrIndex0 = 0;
    public static final int thirtySixAttrIndex13 = 13;
    public static final int otherTenAttrIndex1 = 1;
    public static final int thirtySixAttrIndex14 = 14;
    public static final int otherTenAttrIndex2 = 2;
    public static final int thirtySixAttrIndex15 = 15;
    public static final int otherTenAttrIndex3 = 3;
    public static final int thirtySixAttrIndex16 = 16;
    public static final int otherTenAttrIndex4 = 4;
    public static final int thirtySixAttrIndex17 = 17;
    public static final int otherTenAttrIndex5 = 5;
    public static final int thirtySixAttrIndex18 = 18;
    public static final int otherTenAttrIndex6 = 6;
    /**
     * sixAttrIndex0 to sixAttrIndex5 cover sixAttrIds. All six of its ids reappear in tenAttrIds,
     * but from slot 3 on at shifted positions; for example, sixAttrIds[3] equals tenAttrIds[5].
     */
    public static final int sixAttrIndex0 = 0;
    public static final int thirtySixAttrIndex19 = 19;
    public static final int otherTenAttrIndex7 = 7;
    public static final int sixAttrIndex1 = 1;
    public static final int thirtySixAttrIndex20 = 20;
    public static final int otherTenAttrIndex8 = 8;
    public static final int sixAttrIndex2 = 2;
    public static final int thirtySixAttrIndex21 = 21;
    public static final int otherTenAttrIndex9 = 9;
    public static final int sixAttrIndex3 = 3;
    public static final int thirtySixAttrIndex22 = 22;
    public static final int sixAttrIndex4 = 4;
    public static final int thirtySixAttrIndex23 = 23;
    public static final int sixAttrIndex5 = 5;
    public static final int thirtySixAttrIndex24 = 24;
    public static final int thirtySixAttrIndex25 = 25;
    /**
     * twelveAttrIndex0 to twelveAttrIndex11 cover all twelve entries of twelveAttrIds.
     */
    public static final int twelveAttrIndex0 = 0;
    public static final int thirtySixAttrIndex26 = 26;
    public static final int twelveAttrIndex1 = 1;
    public static final int thirtySixAttrIndex27 = 27;
    public static final int twelveAttrIndex2 = 2;
    public static final int thirtySixAttrIndex28 = 28;
    public static final int twelveAttrIndex3 = 3;
    public static final int thirtySixAttrIndex29 = 29;
    public static final int twelveAttrIndex4 = 4;
    public static final int thirtySixAttrIndex30 = 30;
    public static final int twelveAttrIndex5 = 5;
    public static final int thirtySixAttrIndex31 = 31;
    public static final int twelveAttrIndex6 = 6;
    public static final int thirtySixAttrIndex32 = 32;
    public static final int twelveAttrIndex7 = 7;
    public static final int thirtySixAttrIndex33 = 33;
    public static final int twelveAttrIndex8 = 8;
    public static final int thirtySixAttrIndex34 = 34;
    public static final int twelveAttrIndex9 = 9;
    public static final int thirtySixAttrIndex35 = 35;
    public static final int twelveAttrIndex10 = 10;
    public static final int twelveAttrIndex11 = 11;
    /**
     * singleAttrIndex0 is the only slot of singleAttrIds. Its id, 2130904207, is also the last
     * entry of fiveAttrIds.
     */
    public static final int singleAttrIndex0 = 0;
    /**
     * threeAttrIndex1 and threeAttrIndex2 address the last two entries of threeAttrIds.
     */
    public static final int threeAttrIndex1 = 1;
    public static final int threeAttrIndex2 = 2;
    /**
     * fiveAttrIndex0 to fiveAttrIndex4, spread through the file, cover fiveAttrIds. Index 4 is the
     * one id it holds beyond fourAttrIds.
     */
    public static final int fiveAttrIndex0 = 0;
    public static final int fiveAttrIndex1 = 1;
    public static final int otherFourAttrIndex2 = 2;
    /**
     * The static block below fills these arrays in the same order as they are declared.
     */
    public static final int[] pairAttrIds;
    public static final int[] sixAttrIds;
    public static final int[] twelveAttrIds;
    public static final int[] singleAttrIds;
    public static final int[] fiveAttrIds;
    public static final int[] fourAttrIds;
    public static final int[] thirtySixAttrIds;
    public static final int[] repeatedFourAttrIds;
    /**
     * Holds the same four ids as repeatedFourAttrIds but is a separate array object, so writing to
     * one leaves the other unchanged.
     */
    public static final int[] repeatedFourAttrIdsCopy;
    public static final int[] threeAttrIds;
    public static final int[] otherFourAttrIds;
    public static final int[] seventeenAttrIds;
    public static final int[] sevenAttrIds;
    public static final int[] tenAttrIds;
    public static final int[] otherTenAttrIds;

    static {
        // Each array comes from its own literal. Arrays with equal contents (the two four-entry
        // repeats, the two ten-entry arrays) are therefore distinct objects that differ under ==,
        // and only Arrays.equals finds them equal.
        pairAttrIds = new int[] { 16843534, 2130903947 };
        sixAttrIds = new int[] { 16843247, 16843248, 16843249, 2130903391, 2130904030, 2130904031 };
        twelveAttrIds = new int[] { 16843250, 16843251, 16843252, 16843253, 16843254, 16843255, 2130903384, 2130903385, 2130903386, 2130903390, 2130903828, 2130903880 };
        singleAttrIds = new int[] { 2130904207 };
        fiveAttrIds = new int[] { 16842930, 16843256, 2130903443, 2130903444, 2130904207 };
        fourAttrIds = new int[] { 16842930, 16843256, 2130903443, 2130903444 };
        thirtySixAttrIds = new int[] { 16842754, 16842765, 16842766, 16842994, 16843233, 16843238, 16843240, 16843241, 16843242, 16843243, 16843244, 16843245, 16843246, 16843491, 16844124, 16844129, 2130903086, 2130903088, 2130903378, 2130903381, 2130903431, 2130903433, 2130903528, 2130903555, 2130903560, 2130903587, 2130903617, 2130903627, 2130903841, 2130903868, 2130903946, 2130903958, 2130903973, 2130904029, 2130904158, 2130904225 };
        repeatedFourAttrIds = new int[] { 16842994, 16843049, 16843050, 2130903087 };
        repeatedFourAttrIdsCopy = new int[] { 16842994, 16843049, 16843050, 2130903087 };
        threeAttrIds = new int[] { 16843239, 2130903582, 2130903842 };
        otherFourAttrIds = new int[] { 16843039, 16843040, 2130903771, 2130903775 };
        seventeenAttrIds = new int[] { 2130903201, 2130903387, 2130903419, 2130903424, 2130903881, 2130903882, 2130903883, 2130903884, 2130903885, 2130903886, 2130903887, 2130903888, 2130903889, 2130903890, 2130903944, 2130904035, 2130904036 };
        sevenAttrIds = new int[] { 16842994, 16843062, 2130903081, 2130903780, 2130903943, 2130903965, 2130904204 };
        tenAttrIds = new int[] { 16843247, 16843248, 16843249, 16843627, 16843628, 2130903391, 2130904030, 2130904031, 2130904039, 2130904040 };
        otherTenAttrIds = new int[] { 16843247, 16843248, 16843249, 16843627, 16843628, 2130903391, 2130904030, 2130904031, 2130904039, 2130904040 };
    }
}
