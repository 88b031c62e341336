/*
 * Declares fixed tables of attribute resource ids as public static final int arrays: 174 named
 * attrIds1 to attrIds174, and two named ones for the backup progress views. All of them are filled
 * once, when the class is initialized. The class has no methods and no instance state, and its
 * arrays are the only shared data, so no call order is needed. Each array is an ordered list, so
 * an id's position is the index it is paired with, as the comments on the two named arrays spell
 * out for theirs. Moving, adding or removing an entry shifts every later index in that array.
 */
package app.core;

/**
 * Styleable attribute id arrays: framework attributes (0x0101xxxx) followed by
 * application attributes (0x7f03xxxx).
 */
public final class StyleableIds {

    /**
     * Holds 29 application ids in ascending order and no framework ids. Five of them (0x7f030048,
     * 0x7f03004f, 0x7f0301f1, 0x7f0303d8, 0x7f03046b) recur in attrIds5. The six consecutive
     * values 0x7f03011b to 0x7f030120 sit at indexes 3 to 8 here.
     */
    public static final int[] attrIds1=new int[]{
            0x7f030048,
            0x7f03004f,
            0x7f030050,
            0x7f03011b,
            0x7f03011c,
            0x7f03011d,
            0x7f03011e,
            0x7f03011f,
            0x7f030120,
            0x7f030146,
            0x7f030160,
            0x7f030161,
            0x7f030182,
            0x7f0301f1,
            0x7f0301f8,
            0x7f0301fe,
            0x7f0301ff,
            0x7f030203,
            0x7f030217,
            0x7f03022e,
            0x7f0302aa,
            0x7f030311,
            0x7f030346,
            0x7f030359,
            0x7f03035a,
            0x7f0303d4,
            0x7f0303d8,
            0x7f03045e,
            0x7f03046b
    };
    /**
     * Single framework id, so index 0 is the only valid index. The same value is also index 0 of
     * attrIds52, attrIds82 and attrIds118.
     */
    public static final int[] attrIds2=new int[]{
            0x10100b3
    };
    /**
     * Single framework id that also appears inside attrIds32, attrIds45, attrIds46, attrIds49,
     * attrIds50, attrIds162 and attrIds165. Each literal holds its own copy, so editing it here
     * leaves those arrays unchanged.
     */
    public static final int[] attrIds3=new int[]{
            0x101013f
    };
    /**
     * Zero-length array: a loop bounded by its length makes no passes, and reading any index, even
     * 0, throws ArrayIndexOutOfBoundsException.
     */
    public static final int[] attrIds4=new int[]{
    };
    /**
     * Six application ids in ascending order. Every one except 0x7f0300dc also occurs in attrIds1,
     * so the two tables overlap without either containing the other.
     */
    public static final int[] attrIds5=new int[]{
            0x7f030048,
            0x7f03004f,
            0x7f0300dc,
            0x7f0301f1,
            0x7f0303d8,
            0x7f03046b
    };
    /**
     * Two application ids, 0x7f03019c at index 0 and 0x7f03021d at index 1.
     */
    public static final int[] attrIds6=new int[]{
            0x7f03019c,
            0x7f03021d
    };
    /**
     * Two application ids, 0x7f030026 and 0x7f030028. The value between them, 0x7f030027, is held
     * in attrIds21 instead.
     */
    public static final int[] attrIds7=new int[]{
            0x7f030026,
            0x7f030028
    };
    /**
     * One application id, so the table has a single valid index, 0.
     */
    public static final int[] attrIds8=new int[]{
            0x7f030035
    };
    /**
     * Eight entries: one framework id at index 0, followed by seven application ids at indexes 1
     * to 7.
     */
    public static final int[] attrIds9=new int[]{
            0x10100f2,
            0x7f030086,
            0x7f030087,
            0x7f03029f,
            0x7f0302a0,
            0x7f03030d,
            0x7f03039f,
            0x7f0303a3
    };
    /**
     * Six framework ids and no application ids. attrIds149 lists exactly the same six values in
     * the same order, but as a separate array object, so an edit to one literal does not reach the
     * other.
     */
    public static final int[] attrIds10=new int[]{
            0x101011c,
            0x1010194,
            0x1010195,
            0x1010196,
            0x101030c,
            0x101030d
    };
    /**
     * Two framework ids, 0x10100d0 then 0x1010199. The second is also the sole entry of attrIds150
     * and the first entry of attrIds12.
     */
    public static final int[] attrIds11=new int[]{
            0x10100d0,
            0x1010199
    };
    /**
     * Four framework ids, beginning with 0x1010199, the id that also ends attrIds11 and forms all
     * of attrIds150.
     */
    public static final int[] attrIds12=new int[]{
            0x1010199,
            0x1010449,
            0x101044a,
            0x101044b
    };
    /**
     * Eight entries: three framework ids at indexes 0 to 2 and five application ids at 3 to 7.
     * Index 3 holds 0x7f030182, the id that alone forms attrIds56.
     */
    public static final int[] attrIds13=new int[]{
            0x10100d4,
            0x101048f,
            0x1010540,
            0x7f030182,
            0x7f03019d,
            0x7f030294,
            0x7f030295,
            0x7f0303ca
    };
    /**
     * Four application ids from 0x7f0303c3 to 0x7f0303c7 with 0x7f0303c5 skipped, so index 2 holds
     * 0x7f0303c6. The skipped value appears in attrIds94.
     */
    public static final int[] attrIds14=new int[]{
            0x7f0303c3,
            0x7f0303c4,
            0x7f0303c6,
            0x7f0303c7
    };
    /**
     * Three consecutive application ids, 0x7f030290 to 0x7f030292, at indexes 0 to 2.
     */
    public static final int[] attrIds15=new int[]{
            0x7f030290,
            0x7f030291,
            0x7f030292
    };
    /**
     * Zero-length array like attrIds4: it has no valid index, and any indexed read throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[] attrIds16=new int[]{
    };
    /**
     * Four entries: one framework id at index 0, then three application ids at indexes 1 to 3.
     */
    public static final int[] attrIds17=new int[]{
            0x1010119,
            0x7f0303ba,
            0x7f03045c,
            0x7f03045d
    };
    /**
     * Same shape as attrIds17: framework id 0x1010142 at index 0, then three application ids.
     * 0x1010142 also appears in attrIds153.
     */
    public static final int[] attrIds18=new int[]{
            0x1010142,
            0x7f030458,
            0x7f030459,
            0x7f03045a
    };
    /**
     * Seven framework ids and no application ids. Its first entry, 0x1010034, is also index 0 of
     * attrIds20, attrIds36, attrIds100, attrIds163 and attrIds165.
     */
    public static final int[] attrIds19=new int[]{
            0x1010034,
            0x101016d,
            0x101016e,
            0x101016f,
            0x1010170,
            0x1010392,
            0x1010393
    };
    /**
     * 22 entries: 0x1010034 at index 0 and 21 application ids at indexes 1 to 21. It skips
     * 0x7f030171 inside its 0x7f03016d to 0x7f030175 stretch. It holds 0x7f0301db, 0x7f0301e4,
     * 0x7f030409 and 0x7f030440, which are also the last four entries of attrIds159.
     */
    public static final int[] attrIds20=new int[]{
            0x1010034,
            0x7f030042,
            0x7f030043,
            0x7f030044,
            0x7f030045,
            0x7f030046,
            0x7f03016d,
            0x7f03016e,
            0x7f03016f,
            0x7f030170,
            0x7f030172,
            0x7f030173,
            0x7f030174,
            0x7f030175,
            0x7f030186,
            0x7f0301bc,
            0x7f0301db,
            0x7f0301e4,
            0x7f030249,
            0x7f030297,
            0x7f030409,
            0x7f030440
    };
    /**
     * Largest table in the class, with 127 entries: two framework ids at indexes 0 and 1, then 125
     * application ids at indexes 2 to 126, ascending. A position counted among the application ids
     * alone is therefore two lower than its index here.
     */
    public static final int[] attrIds21=new int[]{
            0x1010057,
            0x10100ae,
            0x7f030002,
            0x7f030003,
            0x7f030004,
            0x7f030005,
            0x7f030006,
            0x7f030007,
            0x7f030008,
            0x7f030009,
            0x7f03000a,
            0x7f03000b,
            0x7f03000c,
            0x7f03000d,
            0x7f03000e,
            0x7f030010,
            0x7f030011,
            0x7f030012,
            0x7f030013,
            0x7f030014,
            0x7f030015,
            0x7f030016,
            0x7f030017,
            0x7f030018,
            0x7f030019,
            0x7f03001a,
            0x7f03001b,
            0x7f03001c,
            0x7f03001d,
            0x7f03001e,
            0x7f03001f,
            0x7f030020,
            0x7f030021,
            0x7f030022,
            0x7f030027,
            0x7f03002a,
            0x7f03002b,
            0x7f03002c,
            0x7f03002d,
            0x7f030041,
            0x7f03006d,
            0x7f03007f,
            0x7f030080,
            0x7f030081,
            0x7f030082,
            0x7f030083,
            0x7f030089,
            0x7f03008a,
            0x7f0300a7,
            0x7f0300b1,
            0x7f0300e9,
            0x7f0300ea,
            0x7f0300eb,
            0x7f0300ed,
            0x7f0300ee,
            0x7f0300ef,
            0x7f0300f0,
            0x7f030101,
            0x7f030103,
            0x7f03010e,
            0x7f03012a,
            0x7f030157,
            0x7f03015c,
            0x7f03015d,
            0x7f030163,
            0x7f030168,
            0x7f030179,
            0x7f03017a,
            0x7f03017e,
            0x7f03017f,
            0x7f030181,
            0x7f0301fe,
            0x7f030211,
            0x7f03029b,
            0x7f03029c,
            0x7f03029d,
            0x7f03029e,
            0x7f0302a1,
            0x7f0302a2,
            0x7f0302a3,
            0x7f0302a4,
            0x7f0302a5,
            0x7f0302a6,
            0x7f0302a7,
            0x7f0302a8,
            0x7f0302a9,
            0x7f03032d,
            0x7f03032e,
            0x7f03032f,
            0x7f030345,
            0x7f030347,
            0x7f030368,
            0x7f03036a,
            0x7f03036b,
            0x7f03036c,
            0x7f030384,
            0x7f030389,
            0x7f03038b,
            0x7f03038c,
            0x7f0303ae,
            0x7f0303af,
            0x7f0303e5,
            0x7f030420,
            0x7f030422,
            0x7f030423,
            0x7f030424,
            0x7f030426,
            0x7f030427,
            0x7f030428,
            0x7f030429,
            0x7f030434,
            0x7f030435,
            0x7f03046d,
            0x7f03046e,
            0x7f030470,
            0x7f030471,
            0x7f030493,
            0x7f0304a2,
            0x7f0304a3,
            0x7f0304a4,
            0x7f0304a5,
            0x7f0304a6,
            0x7f0304a7,
            0x7f0304a8,
            0x7f0304a9,
            0x7f0304aa,
            0x7f0304ab
    };
    /**
     * Two entries: a framework id at index 0 and 0x7f03038b at index 1. 0x7f03038b also sits
     * inside attrIds21.
     */
    public static final int[] attrIds22=new int[]{
            0x101030e,
            0x7f03038b
    };
    /**
     * Five application ids in ascending order. It includes 0x7f03035e, which attrIds24 leaves out,
     * and 0x7f03035f, which attrIds24 also holds.
     */
    public static final int[] attrIds23=new int[]{
            0x7f03005d,
            0x7f030299,
            0x7f03035e,
            0x7f03035f,
            0x7f03037b
    };
    /**
     * Eleven application ids. Its run from 0x7f03035b to 0x7f030361 skips 0x7f03035e, so
     * 0x7f03035f sits at index 7, directly after 0x7f03035d at index 6.
     */
    public static final int[] attrIds24=new int[]{
            0x7f03003c,
            0x7f0300a2,
            0x7f0300a6,
            0x7f03014e,
            0x7f03035b,
            0x7f03035c,
            0x7f03035d,
            0x7f03035f,
            0x7f030360,
            0x7f030361,
            0x7f0303c8
    };
    /**
     * Twelve application ids and no framework ids. Its last two, 0x7f030491 and 0x7f030492, are
     * adjacent values at indexes 10 and 11.
     */
    public static final int[] attrIds25=new int[]{
            0x7f030049,
            0x7f030053,
            0x7f030054,
            0x7f030056,
            0x7f030057,
            0x7f030058,
            0x7f030200,
            0x7f030201,
            0x7f0302da,
            0x7f030318,
            0x7f030491,
            0x7f030492
    };
    /**
     * Nine entries: one framework id at index 0, then eight application ids. 0x7f030479 also
     * appears in attrIds141.
     */
    public static final int[] attrIds26=new int[]{
            0x1010139,
            0x7f0301f6,
            0x7f030218,
            0x7f0302e6,
            0x7f030397,
            0x7f030399,
            0x7f030479,
            0x7f03047c,
            0x7f03047e
    };
    /**
     * Twelve application ids. The five consecutive values 0x7f0301ae to 0x7f0301b2 fill indexes 2
     * to 6. The last three, 0x7f030326, 0x7f030328 and 0x7f030329, recur together in attrIds29 and
     * attrIds71.
     */
    public static final int[] attrIds27=new int[]{
            0x7f030051,
            0x7f030182,
            0x7f0301ae,
            0x7f0301af,
            0x7f0301b0,
            0x7f0301b1,
            0x7f0301b2,
            0x7f0301f9,
            0x7f030310,
            0x7f030326,
            0x7f030328,
            0x7f030329
    };
    /**
     * Two entries: framework id 0x1010140 at index 0 and application id 0x7f030228 at index 1.
     */
    public static final int[] attrIds28=new int[]{
            0x1010140,
            0x7f030228
    };
    /**
     * 22 entries: three framework ids at indexes 0 to 2, then 19 application ids. The seven ids at
     * indexes 13 to 19 are attrIds71 in the same order. The closing pair at 20 and 21, 0x7f030390
     * and 0x7f030393, is attrIds98.
     */
    public static final int[] attrIds29=new int[]{
            0x101011f,
            0x1010120,
            0x1010440,
            0x7f030051,
            0x7f030060,
            0x7f030061,
            0x7f030062,
            0x7f030063,
            0x7f030064,
            0x7f030066,
            0x7f030067,
            0x7f030068,
            0x7f0301eb,
            0x7f0302af,
            0x7f0302b0,
            0x7f0302b1,
            0x7f030326,
            0x7f030328,
            0x7f030329,
            0x7f03032c,
            0x7f030390,
            0x7f030393
    };
    /**
     * One application id, so its single valid index is 0.
     */
    public static final int[] attrIds30=new int[]{
            0x7f030031
    };
    /**
     * Two application ids, 0x7f030367 at index 0 and 0x7f030395 at index 1.
     */
    public static final int[] attrIds31=new int[]{
            0x7f030367,
            0x7f030395
    };
    /**
     * 13 entries: framework ids 0x101013f and 0x1010140 at indexes 0 and 1, then eleven
     * application ids. 0x7f030121, 0x7f030122, 0x7f030124, 0x7f030125 and 0x7f030127 also occur in
     * attrIds139, which adds 0x7f030123 and 0x7f030126 between them.
     */
    public static final int[] attrIds32=new int[]{
            0x101013f,
            0x1010140,
            0x7f03008d,
            0x7f03008e,
            0x7f03008f,
            0x7f030091,
            0x7f030092,
            0x7f030093,
            0x7f030121,
            0x7f030122,
            0x7f030124,
            0x7f030125,
            0x7f030127
    };
    /**
     * Ten consecutive application ids from 0x7f030095 through 0x7f03009e, so index i holds
     * 0x7f030095 plus i. For example, index 4 holds 0x7f030099.
     */
    public static final int[] attrIds33=new int[]{
            0x7f030095,
            0x7f030096,
            0x7f030097,
            0x7f030098,
            0x7f030099,
            0x7f03009a,
            0x7f03009b,
            0x7f03009c,
            0x7f03009d,
            0x7f03009e
    };
    /**
     * Six entries: three framework ids at indexes 0 to 2 and three application ids at 3 to 5.
     * attrIds155 and attrIds156 contain all six and add two framework ids and two application ids.
     */
    public static final int[] attrIds34=new int[]{
            0x10101ef,
            0x10101f0,
            0x10101f1,
            0x7f03015f,
            0x7f0303de,
            0x7f0303df
    };
    /**
     * Four entries: one framework id at index 0, then the three consecutive application ids
     * 0x7f0300a3 to 0x7f0300a5.
     */
    public static final int[] attrIds35=new int[]{
            0x1010108,
            0x7f0300a3,
            0x7f0300a4,
            0x7f0300a5
    };
    /**
     * 42 entries: seven framework ids at indexes 0 to 6, then 35 application ids at 7 to 41. It
     * includes the pair 0x7f030390 and 0x7f030393 that alone makes up attrIds98.
     */
    public static final int[] attrIds36=new int[]{
            0x1010034,
            0x1010095,
            0x1010098,
            0x10100ab,
            0x101011f,
            0x101014f,
            0x10101e5,
            0x7f0300aa,
            0x7f0300ab,
            0x7f0300af,
            0x7f0300b0,
            0x7f0300b2,
            0x7f0300b3,
            0x7f0300b4,
            0x7f0300b6,
            0x7f0300b7,
            0x7f0300b8,
            0x7f0300b9,
            0x7f0300ba,
            0x7f0300bb,
            0x7f0300bc,
            0x7f0300c1,
            0x7f0300c2,
            0x7f0300c3,
            0x7f0300c5,
            0x7f0300d5,
            0x7f0300d6,
            0x7f0300d7,
            0x7f0300d8,
            0x7f0300d9,
            0x7f0300da,
            0x7f0300db,
            0x7f030192,
            0x7f0301f7,
            0x7f030204,
            0x7f030209,
            0x7f030377,
            0x7f030390,
            0x7f030393,
            0x7f03039b,
            0x7f030436,
            0x7f030445
    };
    /**
     * Seven application ids. 0x7f03038d and 0x7f0303a6 are shared with attrIds91, whose first
     * entry 0x7f0300a8 is one below this table's first entry, 0x7f0300a9.
     */
    public static final int[] attrIds37=new int[]{
            0x7f0300a9,
            0x7f0300bd,
            0x7f0300be,
            0x7f0300bf,
            0x7f03038d,
            0x7f0303a4,
            0x7f0303a6
    };
    /**
     * Three application ids: 0x7f030219, 0x7f03021b and 0x7f03021c. 0x7f03021a, the value between
     * the first two, is in attrIds83 instead.
     */
    public static final int[] attrIds38=new int[]{
            0x7f030219,
            0x7f03021b,
            0x7f03021c
    };
    /**
     * Two application ids, 0x7f0300d1 and 0x7f0300d4.
     */
    public static final int[] attrIds39=new int[]{
            0x7f0300d1,
            0x7f0300d4
    };
    /**
     * Three application ids. 0x7f0302ce at index 1 is also the only entry of attrIds130.
     */
    public static final int[] attrIds40=new int[]{
            0x7f0300d2,
            0x7f0302ce,
            0x7f03038e
    };
    /**
     * 23 application ids and no framework ids. The eight consecutive values 0x7f03019f to
     * 0x7f0301a6 fill indexes 4 to 11.
     */
    public static final int[] attrIds41=new int[]{
            0x7f0300e0,
            0x7f0300e1,
            0x7f0300e2,
            0x7f030128,
            0x7f03019f,
            0x7f0301a0,
            0x7f0301a1,
            0x7f0301a2,
            0x7f0301a3,
            0x7f0301a4,
            0x7f0301a5,
            0x7f0301a6,
            0x7f0301ad,
            0x7f0301e6,
            0x7f0302dd,
            0x7f03037f,
            0x7f030381,
            0x7f0303cb,
            0x7f03045e,
            0x7f030460,
            0x7f030461,
            0x7f030468,
            0x7f03046c
    };
    /**
     * Two adjacent application ids, 0x7f030252 and 0x7f030253.
     */
    public static final int[] attrIds42=new int[]{
            0x7f030252,
            0x7f030253
    };
    /**
     * Five entries: framework ids at indexes 0 to 2, then application ids 0x7f030032 and
     * 0x7f030245 at indexes 3 and 4.
     */
    public static final int[] attrIds43=new int[]{
            0x10101a5,
            0x101031f,
            0x1010647,
            0x7f030032,
            0x7f030245
    };
    /**
     * Four entries: one framework id, then three application ids. These include 0x7f03008b, which
     * is also the first entry of attrIds95 and attrIds97.
     */
    public static final int[] attrIds44=new int[]{
            0x1010107,
            0x7f030084,
            0x7f03008b,
            0x7f03008c
    };
    /**
     * 124 entries, the second largest table: 27 framework ids at indexes 0 to 26, then 97
     * application ids at 27 to 123. Much of its run from 0x7f030254 to 0x7f030293 repeats in
     * attrIds46, attrIds49, attrIds50 and attrIds80, but each table skips different values. For
     * example, 0x7f030254 is index 55 here and index 16 in attrIds80.
     */
    public static final int[] attrIds45=new int[]{
            0x10100c4,
            0x10100d0,
            0x10100dc,
            0x10100f4,
            0x10100f5,
            0x10100f7,
            0x10100f8,
            0x10100f9,
            0x10100fa,
            0x101011f,
            0x1010120,
            0x101013f,
            0x1010140,
            0x101031f,
            0x1010320,
            0x1010321,
            0x1010322,
            0x1010323,
            0x1010324,
            0x1010325,
            0x1010326,
            0x1010327,
            0x1010328,
            0x10103b5,
            0x10103b6,
            0x10103fa,
            0x1010440,
            0x7f030036,
            0x7f030037,
            0x7f03005a,
            0x7f03005b,
            0x7f03005c,
            0x7f0300a0,
            0x7f030116,
            0x7f030117,
            0x7f03016c,
            0x7f0301c7,
            0x7f0301c8,
            0x7f0301c9,
            0x7f0301ca,
            0x7f0301cb,
            0x7f0301cc,
            0x7f0301cd,
            0x7f0301ce,
            0x7f0301cf,
            0x7f0301d0,
            0x7f0301d1,
            0x7f0301d2,
            0x7f0301d3,
            0x7f0301d5,
            0x7f0301d6,
            0x7f0301d7,
            0x7f0301d8,
            0x7f0301d9,
            0x7f0301ed,
            0x7f030254,
            0x7f030255,
            0x7f030256,
            0x7f030257,
            0x7f030258,
            0x7f030259,
            0x7f03025a,
            0x7f03025b,
            0x7f03025c,
            0x7f03025d,
            0x7f03025e,
            0x7f03025f,
            0x7f030260,
            0x7f030261,
            0x7f030262,
            0x7f030263,
            0x7f030264,
            0x7f030265,
            0x7f030266,
            0x7f030267,
            0x7f030268,
            0x7f030269,
            0x7f03026a,
            0x7f03026b,
            0x7f03026c,
            0x7f03026d,
            0x7f03026e,
            0x7f03026f,
            0x7f030270,
            0x7f030271,
            0x7f030272,
            0x7f030273,
            0x7f030274,
            0x7f030275,
            0x7f030276,
            0x7f030277,
            0x7f030278,
            0x7f030279,
            0x7f03027a,
            0x7f03027b,
            0x7f03027c,
            0x7f03027d,
            0x7f03027e,
            0x7f03027f,
            0x7f030280,
            0x7f030281,
            0x7f030283,
            0x7f030284,
            0x7f030285,
            0x7f030286,
            0x7f030287,
            0x7f030288,
            0x7f030289,
            0x7f03028a,
            0x7f03028b,
            0x7f03028e,
            0x7f030293,
            0x7f030307,
            0x7f030308,
            0x7f030335,
            0x7f03033d,
            0x7f030343,
            0x7f030362,
            0x7f030363,
            0x7f030364,
            0x7f030481,
            0x7f030483,
            0x7f030485,
            0x7f030498
    };
    /**
     * 115 entries: 25 framework ids at indexes 0 to 24, then 90 application ids. Unlike attrIds45,
     * it has no 0x10100d0 and none of 0x101031f to 0x1010328. It adds 0x7f0300c9 to 0x7f0300cd,
     * 0x7f03024c, and 0x7f030113, the sole entry of attrIds174.
     */
    public static final int[] attrIds46=new int[]{
            0x10100c4,
            0x10100d5,
            0x10100d6,
            0x10100d7,
            0x10100d8,
            0x10100d9,
            0x10100dc,
            0x10100f4,
            0x10100f5,
            0x10100f6,
            0x10100f7,
            0x10100f8,
            0x10100f9,
            0x10100fa,
            0x101011f,
            0x1010120,
            0x101013f,
            0x1010140,
            0x10103b3,
            0x10103b4,
            0x10103b5,
            0x10103b6,
            0x1010440,
            0x101053b,
            0x101053c,
            0x7f03005a,
            0x7f03005b,
            0x7f03005c,
            0x7f0300a0,
            0x7f0300c9,
            0x7f0300ca,
            0x7f0300cb,
            0x7f0300cc,
            0x7f0300cd,
            0x7f030113,
            0x7f030116,
            0x7f030117,
            0x7f0301c7,
            0x7f0301c8,
            0x7f0301c9,
            0x7f0301ca,
            0x7f0301cb,
            0x7f0301cc,
            0x7f0301cd,
            0x7f0301ce,
            0x7f0301cf,
            0x7f0301d0,
            0x7f0301d1,
            0x7f0301d2,
            0x7f0301d3,
            0x7f0301d5,
            0x7f0301d6,
            0x7f0301d7,
            0x7f0301d8,
            0x7f0301d9,
            0x7f0301ed,
            0x7f03024c,
            0x7f030254,
            0x7f030255,
            0x7f030256,
            0x7f030257,
            0x7f030258,
            0x7f030259,
            0x7f03025a,
            0x7f03025b,
            0x7f03025c,
            0x7f03025d,
            0x7f03025e,
            0x7f03025f,
            0x7f030260,
            0x7f030261,
            0x7f030262,
            0x7f030263,
            0x7f030264,
            0x7f030265,
            0x7f030266,
            0x7f030267,
            0x7f030268,
            0x7f030269,
            0x7f03026a,
            0x7f03026b,
            0x7f03026c,
            0x7f03026d,
            0x7f03026e,
            0x7f03026f,
            0x7f030270,
            0x7f030271,
            0x7f030272,
            0x7f030273,
            0x7f030274,
            0x7f030275,
            0x7f030276,
            0x7f030277,
            0x7f030278,
            0x7f030279,
            0x7f03027a,
            0x7f03027b,
            0x7f03027c,
            0x7f03027d,
            0x7f03027e,
            0x7f03027f,
            0x7f030280,
            0x7f030281,
            0x7f030283,
            0x7f030284,
            0x7f030285,
            0x7f030286,
            0x7f030287,
            0x7f030288,
            0x7f030289,
            0x7f03028a,
            0x7f03028b,
            0x7f03028e,
            0x7f03028f,
            0x7f030293
    };
    /**
     * Four consecutive application ids, 0x7f03036d to 0x7f030370, at indexes 0 to 3.
     */
    public static final int[] attrIds47=new int[]{
            0x7f03036d,
            0x7f03036e,
            0x7f03036f,
            0x7f030370
    };
    /**
     * Two application ids, 0x7f030119 and 0x7f030342.
     */
    public static final int[] attrIds48=new int[]{
            0x7f030119,
            0x7f030342
    };
    /**
     * 108 entries: the same 27 framework ids as attrIds45, in the same order, then 81 application
     * ids. Its application part omits values attrIds45 has, such as 0x7f030117 and 0x7f030257 to
     * 0x7f030259, and adds 0x7f030309.
     */
    public static final int[] attrIds49=new int[]{
            0x10100c4,
            0x10100d0,
            0x10100dc,
            0x10100f4,
            0x10100f5,
            0x10100f7,
            0x10100f8,
            0x10100f9,
            0x10100fa,
            0x101011f,
            0x1010120,
            0x101013f,
            0x1010140,
            0x101031f,
            0x1010320,
            0x1010321,
            0x1010322,
            0x1010323,
            0x1010324,
            0x1010325,
            0x1010326,
            0x1010327,
            0x1010328,
            0x10103b5,
            0x10103b6,
            0x10103fa,
            0x1010440,
            0x7f030036,
            0x7f030037,
            0x7f03005a,
            0x7f03005b,
            0x7f03005c,
            0x7f0300a0,
            0x7f030116,
            0x7f03016c,
            0x7f0301c7,
            0x7f0301c8,
            0x7f0301c9,
            0x7f0301ca,
            0x7f0301cb,
            0x7f0301cc,
            0x7f0301cd,
            0x7f0301ce,
            0x7f0301cf,
            0x7f0301d0,
            0x7f0301d1,
            0x7f0301d2,
            0x7f0301d3,
            0x7f0301d5,
            0x7f0301d6,
            0x7f0301d7,
            0x7f0301d8,
            0x7f0301d9,
            0x7f0301ed,
            0x7f030254,
            0x7f030255,
            0x7f030256,
            0x7f03025a,
            0x7f03025e,
            0x7f03025f,
            0x7f030260,
            0x7f030263,
            0x7f030264,
            0x7f030265,
            0x7f030266,
            0x7f030267,
            0x7f030268,
            0x7f030269,
            0x7f03026a,
            0x7f03026b,
            0x7f03026c,
            0x7f03026d,
            0x7f03026e,
            0x7f030271,
            0x7f030276,
            0x7f030277,
            0x7f03027a,
            0x7f03027b,
            0x7f03027c,
            0x7f03027d,
            0x7f03027e,
            0x7f03027f,
            0x7f030280,
            0x7f030281,
            0x7f030283,
            0x7f030284,
            0x7f030285,
            0x7f030286,
            0x7f030287,
            0x7f030288,
            0x7f030289,
            0x7f03028a,
            0x7f03028b,
            0x7f03028e,
            0x7f030293,
            0x7f030307,
            0x7f030308,
            0x7f030309,
            0x7f030335,
            0x7f03033d,
            0x7f030343,
            0x7f030362,
            0x7f030363,
            0x7f030364,
            0x7f030481,
            0x7f030483,
            0x7f030485,
            0x7f030498
    };
    /**
     * 122 entries: the framework ids of attrIds45 plus 0x10101b5 and 0x10101b6, 29 in all at
     * indexes 0 to 28, then 93 application ids from index 29. It lacks 0x7f030266 and 0x7f03027d,
     * which attrIds45 includes.
     */
    public static final int[] attrIds50=new int[]{
            0x10100c4,
            0x10100d0,
            0x10100dc,
            0x10100f4,
            0x10100f5,
            0x10100f7,
            0x10100f8,
            0x10100f9,
            0x10100fa,
            0x101011f,
            0x1010120,
            0x101013f,
            0x1010140,
            0x10101b5,
            0x10101b6,
            0x101031f,
            0x1010320,
            0x1010321,
            0x1010322,
            0x1010323,
            0x1010324,
            0x1010325,
            0x1010326,
            0x1010327,
            0x1010328,
            0x10103b5,
            0x10103b6,
            0x10103fa,
            0x1010440,
            0x7f030036,
            0x7f030037,
            0x7f03005a,
            0x7f03005b,
            0x7f03005c,
            0x7f0300a0,
            0x7f030112,
            0x7f030116,
            0x7f030117,
            0x7f030156,
            0x7f03016c,
            0x7f0301c7,
            0x7f0301c8,
            0x7f0301c9,
            0x7f0301ca,
            0x7f0301cb,
            0x7f0301cc,
            0x7f0301cd,
            0x7f0301ce,
            0x7f0301cf,
            0x7f0301d0,
            0x7f0301d1,
            0x7f0301d2,
            0x7f0301d3,
            0x7f0301d5,
            0x7f0301d6,
            0x7f0301d7,
            0x7f0301d8,
            0x7f0301d9,
            0x7f0301ed,
            0x7f030254,
            0x7f030255,
            0x7f030256,
            0x7f030257,
            0x7f030258,
            0x7f030259,
            0x7f03025a,
            0x7f03025b,
            0x7f03025c,
            0x7f03025d,
            0x7f03025e,
            0x7f03025f,
            0x7f030260,
            0x7f030261,
            0x7f030262,
            0x7f030263,
            0x7f030264,
            0x7f030265,
            0x7f030267,
            0x7f030268,
            0x7f030269,
            0x7f03026a,
            0x7f03026b,
            0x7f03026c,
            0x7f03026d,
            0x7f03026e,
            0x7f03026f,
            0x7f030270,
            0x7f030271,
            0x7f030272,
            0x7f030273,
            0x7f030274,
            0x7f030275,
            0x7f030276,
            0x7f030277,
            0x7f030278,
            0x7f030279,
            0x7f03027a,
            0x7f03027b,
            0x7f03027c,
            0x7f03027e,
            0x7f03027f,
            0x7f030280,
            0x7f030281,
            0x7f030283,
            0x7f030284,
            0x7f030285,
            0x7f030286,
            0x7f030287,
            0x7f030288,
            0x7f030289,
            0x7f03028a,
            0x7f03028b,
            0x7f03028e,
            0x7f030293,
            0x7f030307,
            0x7f030308,
            0x7f030335,
            0x7f03033d,
            0x7f030343,
            0x7f030364,
            0x7f030483,
            0x7f030485
    };
    /**
     * Two application ids, 0x7f030244 and 0x7f0303c9.
     */
    public static final int[] attrIds51=new int[]{
            0x7f030244,
            0x7f0303c9
    };
    /**
     * Seven entries: framework id 0x10100b3, the lone entry of attrIds2, at index 0, then six
     * application ids at indexes 1 to 6.
     */
    public static final int[] attrIds52=new int[]{
            0x10100b3,
            0x7f03024f,
            0x7f030250,
            0x7f030251,
            0x7f030282,
            0x7f03028c,
            0x7f03028d
    };
    /**
     * Eleven application ids. 0x7f030140 to 0x7f030145 are consecutive at indexes 1 to 6.
     * 0x7f030146 is skipped, as it is held by attrIds1, before 0x7f030147 to 0x7f030149.
     */
    public static final int[] attrIds53=new int[]{
            0x7f03003f,
            0x7f030140,
            0x7f030141,
            0x7f030142,
            0x7f030143,
            0x7f030144,
            0x7f030145,
            0x7f030147,
            0x7f030148,
            0x7f030149,
            0x7f0302e3
    };
    /**
     * Twelve entries: six framework ids at indexes 0 to 5 and six application ids at 6 to 11.
     */
    public static final int[] attrIds54=new int[]{
            0x10101f2,
            0x10101f3,
            0x10101f4,
            0x10101f5,
            0x10101f6,
            0x10101f7,
            0x7f030158,
            0x7f030159,
            0x7f03015a,
            0x7f03015e,
            0x7f030314,
            0x7f030348
    };
    /**
     * Eight application ids. 0x7f030171 at index 4 is the value that attrIds20 skips in its
     * 0x7f03016d to 0x7f030175 stretch.
     */
    public static final int[] attrIds55=new int[]{
            0x7f03003d,
            0x7f03003e,
            0x7f030059,
            0x7f0300e8,
            0x7f030171,
            0x7f0301ea,
            0x7f0303ad,
            0x7f03044c
    };
    /**
     * Single application id 0x7f030182. The same id also appears in attrIds1, attrIds13,
     * attrIds27, attrIds58, attrIds60, attrIds90, attrIds116, attrIds118 and attrIds143.
     */
    public static final int[] attrIds56=new int[]{
            0x7f030182
    };
    /**
     * Single application id 0x7f03048f, which is also the last entry of attrIds85.
     */
    public static final int[] attrIds57=new int[]{
            0x7f03048f
    };
    /**
     * Six application ids, with 0x7f030182 at index 1 and 0x7f03039b at index 4. Both also occur
     * in attrIds60.
     */
    public static final int[] attrIds58=new int[]{
            0x7f0300df,
            0x7f030182,
            0x7f0301a7,
            0x7f0301f7,
            0x7f03039b,
            0x7f0303a0
    };
    /**
     * Two adjacent application ids, 0x7f03005e and 0x7f03005f. The first one alone makes up
     * attrIds61.
     */
    public static final int[] attrIds59=new int[]{
            0x7f03005e,
            0x7f03005f
    };
    /**
     * 17 entries: framework id 0x101000e at index 0, then 16 application ids. The pair 0x7f030390
     * and 0x7f030393 sits at indexes 13 and 14.
     */
    public static final int[] attrIds60=new int[]{
            0x101000e,
            0x7f030051,
            0x7f030052,
            0x7f03006c,
            0x7f030182,
            0x7f030192,
            0x7f0301b3,
            0x7f0301b4,
            0x7f0301f7,
            0x7f030202,
            0x7f0302dc,
            0x7f030357,
            0x7f030377,
            0x7f030390,
            0x7f030393,
            0x7f03039b,
            0x7f03048d
    };
    /**
     * One application id, 0x7f03005e, the same value as index 0 of attrIds59.
     */
    public static final int[] attrIds61=new int[]{
            0x7f03005e
    };
    /**
     * Two application ids, 0x7f030239 and 0x7f030298.
     */
    public static final int[] attrIds62=new int[]{
            0x7f030239,
            0x7f030298
    };
    /**
     * Seven consecutive application ids from 0x7f0301dc to 0x7f0301e2, so index i holds 0x7f0301dc
     * plus i. For example, index 6 holds 0x7f0301e2.
     */
    public static final int[] attrIds63=new int[]{
            0x7f0301dc,
            0x7f0301dd,
            0x7f0301de,
            0x7f0301df,
            0x7f0301e0,
            0x7f0301e1,
            0x7f0301e2
    };
    /**
     * Ten entries: five framework ids at indexes 0 to 4 and five application ids at 5 to 9.
     * 0x7f0301e4 at index 7 also appears in attrIds20 and attrIds159.
     */
    public static final int[] attrIds64=new int[]{
            0x1010532,
            0x1010533,
            0x101053f,
            0x101056f,
            0x1010570,
            0x7f0301da,
            0x7f0301e3,
            0x7f0301e4,
            0x7f0301e5,
            0x7f03048a
    };
    /**
     * Three entries: framework ids 0x1010109 and 0x1010200 at indexes 0 and 1, and application id
     * 0x7f0301e7 at index 2.
     */
    public static final int[] attrIds65=new int[]{
            0x1010109,
            0x1010200,
            0x7f0301e7
    };
    /**
     * Three framework ids. attrIds67 is this list with the middle entry 0x10100d0 removed, so
     * 0x10100d1 is index 2 here but index 1 there.
     */
    public static final int[] attrIds66=new int[]{
            0x1010003,
            0x10100d0,
            0x10100d1
    };
    /**
     * Two framework ids, the first and last entries of attrIds66.
     */
    public static final int[] attrIds67=new int[]{
            0x1010003,
            0x10100d1
    };
    /**
     * Twelve framework ids and no application ids, the longest table made only of framework ids.
     */
    public static final int[] attrIds68=new int[]{
            0x101019d,
            0x101019e,
            0x10101a1,
            0x10101a2,
            0x10101a3,
            0x10101a4,
            0x1010201,
            0x101020b,
            0x1010510,
            0x1010511,
            0x1010512,
            0x1010513
    };
    /**
     * Two framework ids. 0x10101a5 at index 0 is also the first entry of attrIds43.
     */
    public static final int[] attrIds69=new int[]{
            0x10101a5,
            0x1010514
    };
    /**
     * Fourteen application ids. 0x7f030212 to 0x7f030215 are consecutive at indexes 5 to 8.
     */
    public static final int[] attrIds70=new int[]{
            0x7f030034,
            0x7f030069,
            0x7f03007e,
            0x7f030129,
            0x7f03013d,
            0x7f030212,
            0x7f030213,
            0x7f030214,
            0x7f030215,
            0x7f030324,
            0x7f030379,
            0x7f03037a,
            0x7f03037c,
            0x7f03049a
    };
    /**
     * Seven application ids, identical in value and order to indexes 13 to 19 of attrIds29. An
     * index here plus 13 gives the same id's index there.
     */
    public static final int[] attrIds71=new int[]{
            0x7f0302af,
            0x7f0302b0,
            0x7f0302b1,
            0x7f030326,
            0x7f030328,
            0x7f030329,
            0x7f03032c
    };
    /**
     * 19 entries: twelve framework ids at indexes 0 to 11, then seven application ids. 0x7f030481,
     * 0x7f030483 and 0x7f030485 close the table at indexes 16 to 18.
     */
    public static final int[] attrIds72=new int[]{
            0x101031f,
            0x1010320,
            0x1010321,
            0x1010322,
            0x1010323,
            0x1010324,
            0x1010325,
            0x1010326,
            0x1010327,
            0x1010328,
            0x10103fa,
            0x1010440,
            0x7f03013f,
            0x7f0301e9,
            0x7f030307,
            0x7f030309,
            0x7f030481,
            0x7f030483,
            0x7f030485
    };
    /**
     * 21 entries: ten framework ids at indexes 0 to 9 and eleven application ids at 10 to 20. It
     * matches attrIds78 through index 15, then runs 0x7f03049c to 0x7f0304a0. So 0x7f03049c is
     * index 16 here but index 17 in attrIds78.
     */
    public static final int[] attrIds73=new int[]{
            0x101031f,
            0x1010322,
            0x1010323,
            0x1010324,
            0x1010325,
            0x1010326,
            0x1010327,
            0x1010328,
            0x10103fa,
            0x1010440,
            0x7f03013f,
            0x7f0301e9,
            0x7f030307,
            0x7f030309,
            0x7f030483,
            0x7f030485,
            0x7f03049c,
            0x7f03049d,
            0x7f03049e,
            0x7f03049f,
            0x7f0304a0
    };
    /**
     * Zero-length array like attrIds4 and attrIds16, with no valid index.
     */
    public static final int[] attrIds74=new int[]{
    };
    /**
     * Zero-length array; any indexed read throws ArrayIndexOutOfBoundsException.
     */
    public static final int[] attrIds75=new int[]{
    };
    /**
     * Zero-length array; its length is 0, so a loop bounded by it makes no passes.
     */
    public static final int[] attrIds76=new int[]{
    };
    /**
     * Twelve application ids. 0x7f030337 to 0x7f03033a are consecutive at indexes 6 to 9.
     */
    public static final int[] attrIds77=new int[]{
            0x7f03013f,
            0x7f03016c,
            0x7f0301e9,
            0x7f030242,
            0x7f030309,
            0x7f030335,
            0x7f030337,
            0x7f030338,
            0x7f030339,
            0x7f03033a,
            0x7f0303a7,
            0x7f030483
    };
    /**
     * 21 entries sharing the first 16 with attrIds73. From index 16 it runs the five consecutive
     * values 0x7f03049b to 0x7f03049f, so index 16 plus k holds 0x7f03049b plus k, for k from 0 to
     * 4.
     */
    public static final int[] attrIds78=new int[]{
            0x101031f,
            0x1010322,
            0x1010323,
            0x1010324,
            0x1010325,
            0x1010326,
            0x1010327,
            0x1010328,
            0x10103fa,
            0x1010440,
            0x7f03013f,
            0x7f0301e9,
            0x7f030307,
            0x7f030309,
            0x7f030483,
            0x7f030485,
            0x7f03049b,
            0x7f03049c,
            0x7f03049d,
            0x7f03049e,
            0x7f03049f
    };
    /**
     * Thirteen application ids. Two consecutive triples end the table: 0x7f030487 to 0x7f030489 at
     * indexes 7 to 9, and 0x7f030495 to 0x7f030497 at 10 to 12.
     */
    public static final int[] attrIds79=new int[]{
            0x7f0301e9,
            0x7f030309,
            0x7f03030a,
            0x7f03030b,
            0x7f03031a,
            0x7f03031c,
            0x7f03031d,
            0x7f030487,
            0x7f030488,
            0x7f030489,
            0x7f030495,
            0x7f030496,
            0x7f030497
    };
    /**
     * 76 entries: nine framework ids at indexes 0 to 8, then 67 application ids. 0x7f030254 sits
     * at index 16 here against index 55 in attrIds45, so an index from one of these tables does
     * not carry over to the other.
     */
    public static final int[] attrIds80=new int[]{
            0x10100c4,
            0x10100f4,
            0x10100f5,
            0x10100f7,
            0x10100f8,
            0x10100f9,
            0x10100fa,
            0x10103b5,
            0x10103b6,
            0x7f03005a,
            0x7f03005b,
            0x7f03005c,
            0x7f0300a0,
            0x7f030116,
            0x7f030117,
            0x7f0301ed,
            0x7f030254,
            0x7f030255,
            0x7f030256,
            0x7f030257,
            0x7f030258,
            0x7f030259,
            0x7f03025a,
            0x7f03025b,
            0x7f03025c,
            0x7f03025d,
            0x7f03025e,
            0x7f03025f,
            0x7f030260,
            0x7f030261,
            0x7f030262,
            0x7f030263,
            0x7f030264,
            0x7f030265,
            0x7f030266,
            0x7f030267,
            0x7f030268,
            0x7f030269,
            0x7f03026a,
            0x7f03026b,
            0x7f03026c,
            0x7f03026d,
            0x7f03026e,
            0x7f03026f,
            0x7f030270,
            0x7f030271,
            0x7f030272,
            0x7f030273,
            0x7f030274,
            0x7f030275,
            0x7f030277,
            0x7f030278,
            0x7f030279,
            0x7f03027a,
            0x7f03027b,
            0x7f03027c,
            0x7f03027d,
            0x7f03027e,
            0x7f03027f,
            0x7f030280,
            0x7f030281,
            0x7f030283,
            0x7f030284,
            0x7f030285,
            0x7f030286,
            0x7f030287,
            0x7f030288,
            0x7f030289,
            0x7f03028a,
            0x7f03028b,
            0x7f03028e,
            0x7f030293,
            0x7f0302db,
            0x7f0302df,
            0x7f0302e5,
            0x7f0302e9
    };
    /**
     * Nine entries: five framework ids at indexes 0 to 4 and four application ids at 5 to 8.
     * 0x7f030161 at index 5 also appears in attrIds1.
     */
    public static final int[] attrIds81=new int[]{
            0x10100af,
            0x10100c4,
            0x1010126,
            0x1010127,
            0x1010128,
            0x7f030161,
            0x7f030166,
            0x7f0302e0,
            0x7f03039a
    };
    /**
     * Four framework ids and no application ids. Index 0 is 0x10100b3, the entry of attrIds2.
     */
    public static final int[] attrIds82=new int[]{
            0x10100b3,
            0x10100f4,
            0x10100f5,
            0x1010181
    };
    /**
     * Two application ids, 0x7f030216 and 0x7f03021a.
     */
    public static final int[] attrIds83=new int[]{
            0x7f030216,
            0x7f03021a
    };
    /**
     * Two adjacent framework ids, 0x10102ac and 0x10102ad.
     */
    public static final int[] attrIds84=new int[]{
            0x10102ac,
            0x10102ad
    };
    /**
     * Five entries whose first four are exactly attrIds114, so indexes 0 to 3 select the same ids
     * in both tables. Index 4 adds 0x7f03048f, the entry of attrIds57.
     */
    public static final int[] attrIds85=new int[]{
            0x10100b2,
            0x10101f8,
            0x7f030193,
            0x7f030194,
            0x7f03048f
    };
    /**
     * Three application ids. 0x7f03020f and 0x7f030210 are adjacent at indexes 1 and 2.
     */
    public static final int[] attrIds86=new int[]{
            0x7f0300c6,
            0x7f03020f,
            0x7f030210
    };
    /**
     * Four consecutive application ids, 0x7f03004a to 0x7f03004d, at indexes 0 to 3.
     */
    public static final int[] attrIds87=new int[]{
            0x7f03004a,
            0x7f03004b,
            0x7f03004c,
            0x7f03004d
    };
    /**
     * Six consecutive application ids, 0x7f0302b2 to 0x7f0302b7. They start right after the
     * 0x7f0302af to 0x7f0302b1 run in attrIds71.
     */
    public static final int[] attrIds88=new int[]{
            0x7f0302b2,
            0x7f0302b3,
            0x7f0302b4,
            0x7f0302b5,
            0x7f0302b6,
            0x7f0302b7
    };
    /**
     * Three entries: framework id 0x1010220 at index 0, then the adjacent application ids
     * 0x7f0303a1 and 0x7f0303a2. 0x1010220 also appears in attrIds136.
     */
    public static final int[] attrIds89=new int[]{
            0x1010220,
            0x7f0303a1,
            0x7f0303a2
    };
    /**
     * 21 entries: six framework ids at indexes 0 to 5 and fifteen application ids. It ends with
     * 0x7f0303cc and 0x7f0303cd, which also end attrIds94 and attrIds139.
     */
    public static final int[] attrIds90=new int[]{
            0x10100d4,
            0x10101b7,
            0x10101b8,
            0x10101b9,
            0x10101ba,
            0x10101e5,
            0x7f030051,
            0x7f030052,
            0x7f030131,
            0x7f030182,
            0x7f030203,
            0x7f030205,
            0x7f030206,
            0x7f030207,
            0x7f03020a,
            0x7f03020b,
            0x7f030377,
            0x7f030390,
            0x7f030393,
            0x7f0303cc,
            0x7f0303cd
    };
    /**
     * Three application ids. All except the first, 0x7f0300a8, are also in attrIds37.
     */
    public static final int[] attrIds91=new int[]{
            0x7f0300a8,
            0x7f03038d,
            0x7f0303a6
    };
    /**
     * Ten entries: one framework id, then nine application ids. The last three, 0x7f0304ac to
     * 0x7f0304ae, are consecutive.
     */
    public static final int[] attrIds92=new int[]{
            0x101020d,
            0x7f03014a,
            0x7f03014b,
            0x7f03014c,
            0x7f03014d,
            0x7f030317,
            0x7f030369,
            0x7f0304ac,
            0x7f0304ad,
            0x7f0304ae
    };
    /**
     * Ten entries: four consecutive framework ids, 0x10101b7 to 0x10101ba, then six application
     * ids. attrIds90 holds the same four framework ids at indexes 1 to 4.
     */
    public static final int[] attrIds93=new int[]{
            0x10101b7,
            0x10101b8,
            0x10101b9,
            0x10101ba,
            0x7f030226,
            0x7f030232,
            0x7f030233,
            0x7f03023a,
            0x7f03023b,
            0x7f03023f
    };
    /**
     * 13 entries: one framework id at index 0, then twelve application ids. 0x7f0300aa and
     * 0x7f0300af, at indexes 2 and 6, are also in attrIds36.
     */
    public static final int[] attrIds94=new int[]{
            0x10101e5,
            0x7f030090,
            0x7f0300aa,
            0x7f0300ac,
            0x7f0300ad,
            0x7f0300ae,
            0x7f0300af,
            0x7f030377,
            0x7f030390,
            0x7f030393,
            0x7f0303c5,
            0x7f0303cc,
            0x7f0303cd
    };
    /**
     * Three application ids. Dropping 0x7f03009f at index 1 gives attrIds97, so 0x7f03048e is
     * index 2 here and index 1 there.
     */
    public static final int[] attrIds95=new int[]{
            0x7f03008b,
            0x7f03009f,
            0x7f03048e
    };
    /**
     * Five application ids. 0x7f030164 and 0x7f030165 at indexes 1 and 2 also appear together in
     * attrIds118.
     */
    public static final int[] attrIds96=new int[]{
            0x7f030162,
            0x7f030164,
            0x7f030165,
            0x7f030167,
            0x7f03024a
    };
    /**
     * Two application ids, the first and last entries of attrIds95.
     */
    public static final int[] attrIds97=new int[]{
            0x7f03008b,
            0x7f03048e
    };
    /**
     * Two application ids, 0x7f030390 and 0x7f030393. The pair also appears in attrIds29,
     * attrIds36, attrIds60, attrIds90, attrIds94, attrIds118, attrIds139 and attrIds162.
     */
    public static final int[] attrIds98=new int[]{
            0x7f030390,
            0x7f030393
    };
    /**
     * Three entries: framework ids 0x10104b6 and 0x101057f, then application id 0x7f030297.
     * attrIds100 differs from it only at index 0.
     */
    public static final int[] attrIds99=new int[]{
            0x10104b6,
            0x101057f,
            0x7f030297
    };
    /**
     * Three entries, like attrIds99 except that index 0 holds 0x1010034 instead of 0x10104b6.
     */
    public static final int[] attrIds100=new int[]{
            0x1010034,
            0x101057f,
            0x7f030297
    };
    /**
     * Two application ids, 0x7f0300d3 and 0x7f030243.
     */
    public static final int[] attrIds101=new int[]{
            0x7f0300d3,
            0x7f030243
    };
    /**
     * Five application ids. 0x7f030310 at index 2 also appears in attrIds27.
     */
    public static final int[] attrIds102=new int[]{
            0x7f0302ab,
            0x7f0302ad,
            0x7f030310,
            0x7f0303d5,
            0x7f03045f
    };
    /**
     * Six framework ids and no application ids. Five of them also occur in attrIds104, but
     * 0x10101e0 does not. attrIds104 places 0x1010002 and 0x1010106 among them, so 0x1010194 is
     * index 2 here and index 4 there.
     */
    public static final int[] attrIds103=new int[]{
            0x101000e,
            0x10100d0,
            0x1010194,
            0x10101de,
            0x10101df,
            0x10101e0
    };
    /**
     * 23 entries: 13 framework ids at indexes 0 to 12 and 10 application ids at 13 to 22.
     */
    public static final int[] attrIds104=new int[]{
            0x1010002,
            0x101000e,
            0x10100d0,
            0x1010106,
            0x1010194,
            0x10101de,
            0x10101df,
            0x10101e1,
            0x10101e2,
            0x10101e3,
            0x10101e4,
            0x10101e5,
            0x101026f,
            0x7f03000f,
            0x7f030023,
            0x7f030025,
            0x7f030033,
            0x7f03011a,
            0x7f03020a,
            0x7f03020b,
            0x7f030319,
            0x7f030398,
            0x7f030473
    };
    /**
     * Nine entries: seven framework ids, six of them consecutive from 0x101012c to 0x1010131 at
     * indexes 1 to 6, then two application ids.
     */
    public static final int[] attrIds105=new int[]{
            0x10100ae,
            0x101012c,
            0x101012d,
            0x101012e,
            0x101012f,
            0x1010130,
            0x1010131,
            0x7f030356,
            0x7f0303ce
    };
    /**
     * Six consecutive application ids, 0x7f0302ea to 0x7f0302ef, at indexes 0 to 5.
     */
    public static final int[] attrIds106=new int[]{
            0x7f0302ea,
            0x7f0302eb,
            0x7f0302ec,
            0x7f0302ed,
            0x7f0302ee,
            0x7f0302ef
    };
    /**
     * Ten application ids. 0x7f030362 to 0x7f030364 are consecutive at indexes 6 to 8.
     */
    public static final int[] attrIds107=new int[]{
            0x7f030036,
            0x7f030037,
            0x7f03016c,
            0x7f030306,
            0x7f030308,
            0x7f030335,
            0x7f030362,
            0x7f030363,
            0x7f030364,
            0x7f030483
    };
    /**
     * Eight consecutive application ids from 0x7f0302fc to 0x7f030303, so index 7 holds
     * 0x7f030303.
     */
    public static final int[] attrIds108=new int[]{
            0x7f0302fc,
            0x7f0302fd,
            0x7f0302fe,
            0x7f0302ff,
            0x7f030300,
            0x7f030301,
            0x7f030302,
            0x7f030303
    };
    /**
     * Two application ids, 0x7f03031b and 0x7f03031e.
     */
    public static final int[] attrIds109=new int[]{
            0x7f03031b,
            0x7f03031e
    };
    /**
     * 25 entries: nine framework ids at indexes 0 to 8 and sixteen application ids at 9 to 24.
     * 0x7f030441 and 0x7f030442 also appear in attrIds160.
     */
    public static final int[] attrIds110=new int[]{
            0x1010095,
            0x1010096,
            0x1010097,
            0x1010098,
            0x10100af,
            0x101014f,
            0x1010164,
            0x10103ac,
            0x1010535,
            0x7f03006a,
            0x7f03006b,
            0x7f03037d,
            0x7f03042f,
            0x7f030430,
            0x7f030431,
            0x7f030432,
            0x7f030433,
            0x7f030441,
            0x7f030442,
            0x7f030443,
            0x7f030444,
            0x7f030446,
            0x7f030447,
            0x7f030448,
            0x7f030449
    };
    /**
     * Six application ids in ascending order and no framework ids.
     */
    public static final int[] attrIds111=new int[]{
            0x7f03003a,
            0x7f03013e,
            0x7f03024c,
            0x7f0302f0,
            0x7f030307,
            0x7f03039c
    };
    /**
     * Two application ids. 0x7f03024d at index 1 also appears in attrIds167.
     */
    public static final int[] attrIds112=new int[]{
            0x7f03014f,
            0x7f03024d
    };
    /**
     * Three consecutive application ids, 0x7f030406 to 0x7f030408.
     */
    public static final int[] attrIds113=new int[]{
            0x7f030406,
            0x7f030407,
            0x7f030408
    };
    /**
     * Four entries: two framework ids, then two application ids, identical to indexes 0 to 3 of
     * attrIds85.
     */
    public static final int[] attrIds114=new int[]{
            0x10100b2,
            0x10101f8,
            0x7f030193,
            0x7f030194
    };
    /**
     * Five entries: three framework ids at indexes 0 to 2, then 0x7f0302ae and 0x7f030390.
     */
    public static final int[] attrIds115=new int[]{
            0x1010155,
            0x1010159,
            0x10101a5,
            0x7f0302ae,
            0x7f030390
    };
    /**
     * Fourteen application ids. 0x7f030051 at index 0 and 0x7f030182 at index 1 also start
     * attrIds27.
     */
    public static final int[] attrIds116=new int[]{
            0x7f030051,
            0x7f030182,
            0x7f030224,
            0x7f030225,
            0x7f03022a,
            0x7f03022b,
            0x7f03022f,
            0x7f030230,
            0x7f030231,
            0x7f03023d,
            0x7f03023e,
            0x7f03023f,
            0x7f030248,
            0x7f0302e1
    };
    /**
     * Five application ids. 0x7f030326 and 0x7f03032c also occur in attrIds29 and attrIds71.
     */
    public static final int[] attrIds117=new int[]{
            0x7f0301f0,
            0x7f03022d,
            0x7f0302e2,
            0x7f030326,
            0x7f03032c
    };
    /**
     * 35 entries: four framework ids at indexes 0 to 3, then 31 application ids. 0x7f030231 to
     * 0x7f030238 run consecutively at indexes 16 to 23.
     */
    public static final int[] attrIds118=new int[]{
            0x10100b3,
            0x10100d4,
            0x10100dd,
            0x101011f,
            0x7f03006f,
            0x7f030164,
            0x7f030165,
            0x7f030177,
            0x7f030182,
            0x7f0301f0,
            0x7f030225,
            0x7f030227,
            0x7f030229,
            0x7f03022a,
            0x7f03022b,
            0x7f03022c,
            0x7f030231,
            0x7f030232,
            0x7f030233,
            0x7f030234,
            0x7f030235,
            0x7f030236,
            0x7f030237,
            0x7f030238,
            0x7f03023c,
            0x7f03023f,
            0x7f030240,
            0x7f0302e1,
            0x7f030390,
            0x7f030393,
            0x7f0303cf,
            0x7f0303d0,
            0x7f0303d1,
            0x7f0303d2,
            0x7f030474
    };
    /**
     * Two application ids, 0x7f0300d0 and 0x7f030405.
     */
    public static final int[] attrIds119=new int[]{
            0x7f0300d0,
            0x7f030405
    };
    /**
     * Nineteen application ids. 0x7f0303b5 to 0x7f0303b9 are consecutive at indexes 11 to 15.
     */
    public static final int[] attrIds120=new int[]{
            0x7f030040,
            0x7f030169,
            0x7f03016a,
            0x7f03016b,
            0x7f030296,
            0x7f0302d7,
            0x7f0302de,
            0x7f03030c,
            0x7f030315,
            0x7f030320,
            0x7f030378,
            0x7f0303b5,
            0x7f0303b6,
            0x7f0303b7,
            0x7f0303b8,
            0x7f0303b9,
            0x7f030475,
            0x7f030476,
            0x7f030477
    };
    /**
     * Three entries: framework ids 0x1010176 and 0x10102c9, then application id 0x7f030323.
     */
    public static final int[] attrIds121=new int[]{
            0x1010176,
            0x10102c9,
            0x7f030323
    };
    /**
     * Single application id 0x7f0303c2.
     */
    public static final int[] attrIds122=new int[]{
            0x7f0303c2
    };
    /**
     * 36 entries: 16 framework ids at indexes 0 to 15 and 20 application ids at 16 to 35.
     * Framework ids 0x10101e8 to 0x10101ee are consecutive at indexes 6 to 12.
     */
    public static final int[] attrIds123=new int[]{
            0x1010002,
            0x101000d,
            0x101000e,
            0x10100f2,
            0x10101e1,
            0x10101e6,
            0x10101e8,
            0x10101e9,
            0x10101ea,
            0x10101eb,
            0x10101ec,
            0x10101ed,
            0x10101ee,
            0x10102e3,
            0x101055c,
            0x1010561,
            0x7f03002e,
            0x7f030030,
            0x7f030152,
            0x7f030155,
            0x7f030187,
            0x7f030189,
            0x7f0301e8,
            0x7f030203,
            0x7f030208,
            0x7f030223,
            0x7f030241,
            0x7f03024b,
            0x7f030321,
            0x7f03033c,
            0x7f03038a,
            0x7f030396,
            0x7f0303a5,
            0x7f0303dd,
            0x7f03045e,
            0x7f0304a1
    };
    /**
     * Four entries: three framework ids and one application id. attrIds125 lists the same four
     * values in the same order as a separate array.
     */
    public static final int[] attrIds124=new int[]{
            0x10100f2,
            0x1010129,
            0x101012a,
            0x7f03002f
    };
    /**
     * Same four values as attrIds124. The two literals are independent, so keeping them equal
     * means editing both.
     */
    public static final int[] attrIds125=new int[]{
            0x10100f2,
            0x1010129,
            0x101012a,
            0x7f03002f
    };
    /**
     * Three entries: framework id 0x10101e7 at index 0, then 0x7f03021e and 0x7f030322.
     */
    public static final int[] attrIds126=new int[]{
            0x10101e7,
            0x7f03021e,
            0x7f030322
    };
    /**
     * Four entries: two framework ids, then 0x7f0302db and 0x7f0302df, which attrIds80 also holds.
     */
    public static final int[] attrIds127=new int[]{
            0x101011f,
            0x1010120,
            0x7f0302db,
            0x7f0302df
    };
    /**
     * Seventeen application ids. 0x7f030349 to 0x7f030352 are ten consecutive values at indexes 4
     * to 13.
     */
    public static final int[] attrIds128=new int[]{
            0x7f0300a1,
            0x7f03015b,
            0x7f03017b,
            0x7f030180,
            0x7f030349,
            0x7f03034a,
            0x7f03034b,
            0x7f03034c,
            0x7f03034d,
            0x7f03034e,
            0x7f03034f,
            0x7f030350,
            0x7f030351,
            0x7f030352,
            0x7f030388,
            0x7f0303e3,
            0x7f0303e4
    };
    /**
     * Five entries: framework ids 0x10100dc and 0x101031f, then three application ids that
     * attrIds45 also holds.
     */
    public static final int[] attrIds129=new int[]{
            0x10100dc,
            0x101031f,
            0x7f030276,
            0x7f030307,
            0x7f030498
    };
    /**
     * Single application id 0x7f0302ce, also index 1 of attrIds40.
     */
    public static final int[] attrIds130=new int[]{
            0x7f0302ce
    };
    /**
     * Two application ids, 0x7f0302e7 and 0x7f030490.
     */
    public static final int[] attrIds131=new int[]{
            0x7f0302e7,
            0x7f030490
    };
    /**
     * Two application ids, 0x7f030325 and 0x7f03032b.
     */
    public static final int[] attrIds132=new int[]{
            0x7f030325,
            0x7f03032b
    };
    /**
     * Twelve entries: three framework ids, then nine application ids. Of those, 0x7f0301b5 to
     * 0x7f0301b9 are consecutive at indexes 3 to 7.
     */
    public static final int[] attrIds133=new int[]{
            0x10100c4,
            0x10100eb,
            0x10100f1,
            0x7f0301b5,
            0x7f0301b6,
            0x7f0301b7,
            0x7f0301b8,
            0x7f0301b9,
            0x7f03024e,
            0x7f030376,
            0x7f0303ac,
            0x7f0303bb
    };
    /**
     * Single application id 0x7f03021f.
     */
    public static final int[] attrIds134=new int[]{
            0x7f03021f
    };
    /**
     * Single application id 0x7f030065.
     */
    public static final int[] attrIds135=new int[]{
            0x7f030065
    };
    /**
     * Seventeen entries: four framework ids at indexes 0 to 3 and thirteen application ids at 4 to
     * 16.
     */
    public static final int[] attrIds136=new int[]{
            0x10100da,
            0x101011f,
            0x1010220,
            0x1010264,
            0x7f0300d5,
            0x7f030111,
            0x7f030150,
            0x7f0301ec,
            0x7f03020c,
            0x7f03024b,
            0x7f030365,
            0x7f030366,
            0x7f030382,
            0x7f030383,
            0x7f0303d3,
            0x7f0303dc,
            0x7f030499
    };
    /**
     * Seven entries: two framework ids, then five application ids.
     */
    public static final int[] attrIds137=new int[]{
            0x10100f2,
            0x1010136,
            0x7f030029,
            0x7f0302e4,
            0x7f030387,
            0x7f03039d,
            0x7f03048c
    };
    /**
     * Ten application ids covering 0x7f03012c to 0x7f030136 except 0x7f030131, which attrIds90
     * holds. Index i holds 0x7f03012c plus i for i up to 4, and 0x7f03012d plus i from index 5.
     */
    public static final int[] attrIds138=new int[]{
            0x7f03012c,
            0x7f03012d,
            0x7f03012e,
            0x7f03012f,
            0x7f030130,
            0x7f030132,
            0x7f030133,
            0x7f030134,
            0x7f030135,
            0x7f030136
    };
    /**
     * Eleven application ids. The first seven are the consecutive run 0x7f030121 to 0x7f030127,
     * followed by the pairs 0x7f030390 with 0x7f030393 and 0x7f0303cc with 0x7f0303cd.
     */
    public static final int[] attrIds139=new int[]{
            0x7f030121,
            0x7f030122,
            0x7f030123,
            0x7f030124,
            0x7f030125,
            0x7f030126,
            0x7f030127,
            0x7f030390,
            0x7f030393,
            0x7f0303cc,
            0x7f0303cd
    };
    /**
     * Three application ids: 0x7f030088, 0x7f030107 and 0x7f03037e.
     */
    public static final int[] attrIds140=new int[]{
            0x7f030088,
            0x7f030107,
            0x7f03037e
    };
    /**
     * 22 entries: five framework ids at indexes 0 to 4, then seventeen application ids. 0x7f03044d
     * to 0x7f030451 are consecutive at indexes 9 to 13.
     */
    public static final int[] attrIds141=new int[]{
            0x101000e,
            0x1010024,
            0x1010146,
            0x10102de,
            0x10102df,
            0x7f0301ee,
            0x7f0301ef,
            0x7f030246,
            0x7f030247,
            0x7f03044d,
            0x7f03044e,
            0x7f03044f,
            0x7f030450,
            0x7f030451,
            0x7f030455,
            0x7f030456,
            0x7f030457,
            0x7f03045b,
            0x7f030479,
            0x7f03047a,
            0x7f03047b,
            0x7f03047d
    };
    /**
     * Three consecutive application ids, 0x7f0303a9 to 0x7f0303ab.
     */
    public static final int[] attrIds142=new int[]{
            0x7f0303a9,
            0x7f0303aa,
            0x7f0303ab
    };
    /**
     * Eight entries: framework id 0x101011f at index 0, then seven application ids, including
     * 0x7f030182 at index 6.
     */
    public static final int[] attrIds143=new int[]{
            0x101011f,
            0x7f030024,
            0x7f030038,
            0x7f03004e,
            0x7f030051,
            0x7f030052,
            0x7f030182,
            0x7f0302d8
    };
    /**
     * Five entries: four framework ids at indexes 0 to 3, then 0x7f030346 at index 4. That id is
     * also in attrIds1 and attrIds164.
     */
    public static final int[] attrIds144=new int[]{
            0x10100b2,
            0x1010176,
            0x101017b,
            0x1010262,
            0x7f030346
    };
    /**
     * Three application ids. 0x7f030385 and 0x7f030386 are adjacent at indexes 1 and 2.
     */
    public static final int[] attrIds145=new int[]{
            0x7f030358,
            0x7f030385,
            0x7f030386
    };
    /**
     * Seven application ids ending in the four consecutive values 0x7f0303b0 to 0x7f0303b3. These
     * also end attrIds147, at indexes 3 to 6 here and 1 to 4 there.
     */
    public static final int[] attrIds146=new int[]{
            0x7f0300ce,
            0x7f0301ba,
            0x7f0301bb,
            0x7f0303b0,
            0x7f0303b1,
            0x7f0303b2,
            0x7f0303b3
    };
    /**
     * Five application ids: 0x7f03033e at index 0, then the four values that also end attrIds146.
     */
    public static final int[] attrIds147=new int[]{
            0x7f03033e,
            0x7f0303b0,
            0x7f0303b1,
            0x7f0303b2,
            0x7f0303b3
    };
    /**
     * Two entries: framework id 0x10100d0, then application id 0x7f030118, which also opens
     * attrIds168.
     */
    public static final int[] attrIds148=new int[]{
            0x10100d0,
            0x7f030118
    };
    /**
     * Same six framework ids as attrIds10, in the same order, held in a separate array.
     */
    public static final int[] attrIds149=new int[]{
            0x101011c,
            0x1010194,
            0x1010195,
            0x1010196,
            0x101030c,
            0x101030d
    };
    /**
     * Single framework id 0x1010199, also present in attrIds11 and attrIds12.
     */
    public static final int[] attrIds150=new int[]{
            0x1010199
    };
    /**
     * Single application id 0x7f030151.
     */
    public static final int[] attrIds151=new int[]{
            0x7f030151
    };
    /**
     * Single application id 0x7f0303e0.
     */
    public static final int[] attrIds152=new int[]{
            0x7f0303e0
    };
    /**
     * Fourteen entries: three framework ids at indexes 0 to 2, then eleven application ids.
     * 0x7f030452 to 0x7f030454 are consecutive at indexes 8 to 10.
     */
    public static final int[] attrIds153=new int[]{
            0x1010124,
            0x1010125,
            0x1010142,
            0x7f03039e,
            0x7f0303b4,
            0x7f0303e1,
            0x7f0303e2,
            0x7f0303e6,
            0x7f030452,
            0x7f030453,
            0x7f030454,
            0x7f030478,
            0x7f03047f,
            0x7f030480
    };
    /**
     * Single application id 0x7f03048e, the last entry of both attrIds95 and attrIds97.
     */
    public static final int[] attrIds154=new int[]{
            0x7f03048e
    };
    /**
     * Ten entries: five framework ids, then five application ids. They hold all six ids of
     * attrIds34 plus 0x101036b, 0x101036c, 0x7f0303e7 and 0x7f0303e8, so 0x7f03015f is index 3 in
     * attrIds34 but index 5 here.
     */
    public static final int[] attrIds155=new int[]{
            0x10101ef,
            0x10101f0,
            0x10101f1,
            0x101036b,
            0x101036c,
            0x7f03015f,
            0x7f0303de,
            0x7f0303df,
            0x7f0303e7,
            0x7f0303e8
    };
    /**
     * Identical in values and order to attrIds155, but a separate array, so an edit to one literal
     * is not seen through the other.
     */
    public static final int[] attrIds156=new int[]{
            0x10101ef,
            0x10101f0,
            0x10101f1,
            0x101036b,
            0x101036c,
            0x7f03015f,
            0x7f0303de,
            0x7f0303df,
            0x7f0303e7,
            0x7f0303e8
    };
    /**
     * Three framework ids: 0x1010002, 0x10100f2 and 0x101014f.
     */
    public static final int[] attrIds157=new int[]{
            0x1010002,
            0x10100f2,
            0x101014f
    };
    /**
     * 26 application ids spanning 0x7f0303e9 to 0x7f030404, leaving out 0x7f0303ff and 0x7f030401.
     * Index i holds 0x7f0303e9 plus i only up to index 21; index 22 holds 0x7f030400.
     */
    public static final int[] attrIds158=new int[]{
            0x7f0303e9,
            0x7f0303ea,
            0x7f0303eb,
            0x7f0303ec,
            0x7f0303ed,
            0x7f0303ee,
            0x7f0303ef,
            0x7f0303f0,
            0x7f0303f1,
            0x7f0303f2,
            0x7f0303f3,
            0x7f0303f4,
            0x7f0303f5,
            0x7f0303f6,
            0x7f0303f7,
            0x7f0303f8,
            0x7f0303f9,
            0x7f0303fa,
            0x7f0303fb,
            0x7f0303fc,
            0x7f0303fd,
            0x7f0303fe,
            0x7f030400,
            0x7f030402,
            0x7f030403,
            0x7f030404
    };
    /**
     * Sixteen entries: twelve framework ids at indexes 0 to 11, then 0x7f0301db, 0x7f0301e4,
     * 0x7f030409 and 0x7f030440 at 12 to 15.
     */
    public static final int[] attrIds159=new int[]{
            0x1010095,
            0x1010096,
            0x1010097,
            0x1010098,
            0x101009a,
            0x101009b,
            0x1010161,
            0x1010162,
            0x1010163,
            0x1010164,
            0x10103ac,
            0x1010585,
            0x7f0301db,
            0x7f0301e4,
            0x7f030409,
            0x7f030440
    };
    /**
     * Fourteen entries: nine framework ids at indexes 0 to 8 and five application ids at 9 to 13.
     */
    public static final int[] attrIds160=new int[]{
            0x1010095,
            0x1010096,
            0x1010097,
            0x101014f,
            0x1010161,
            0x1010162,
            0x1010163,
            0x1010164,
            0x10103ac,
            0x7f03006a,
            0x7f03006b,
            0x7f030437,
            0x7f030441,
            0x7f030442
    };
    /**
     * Single application id 0x7f03043b.
     */
    public static final int[] attrIds161=new int[]{
            0x7f03043b
    };
    /**
     * 67 entries: seven framework ids at indexes 0 to 6, then sixty application ids at 7 to 66.
     * The first eleven application ids are the consecutive values 0x7f030073 to 0x7f03007d, so
     * index 7 plus k holds 0x7f030073 plus k, for k from 0 to 10.
     */
    public static final int[] attrIds162=new int[]{
            0x101000e,
            0x101009a,
            0x101011f,
            0x101013f,
            0x1010150,
            0x1010157,
            0x101015a,
            0x7f030073,
            0x7f030074,
            0x7f030075,
            0x7f030076,
            0x7f030077,
            0x7f030078,
            0x7f030079,
            0x7f03007a,
            0x7f03007b,
            0x7f03007c,
            0x7f03007d,
            0x7f030137,
            0x7f030138,
            0x7f030139,
            0x7f03013a,
            0x7f03013b,
            0x7f03013c,
            0x7f03018a,
            0x7f03018b,
            0x7f03018c,
            0x7f03018d,
            0x7f03018e,
            0x7f03018f,
            0x7f030195,
            0x7f030196,
            0x7f030197,
            0x7f030198,
            0x7f030199,
            0x7f03019a,
            0x7f03019b,
            0x7f03019e,
            0x7f0301f2,
            0x7f0301f3,
            0x7f0301f4,
            0x7f0301f5,
            0x7f0301fa,
            0x7f0301fb,
            0x7f0301fc,
            0x7f0301fd,
            0x7f030330,
            0x7f030331,
            0x7f030332,
            0x7f030333,
            0x7f030334,
            0x7f03033f,
            0x7f030340,
            0x7f030341,
            0x7f030353,
            0x7f030354,
            0x7f030355,
            0x7f030390,
            0x7f030393,
            0x7f0303bd,
            0x7f0303be,
            0x7f0303bf,
            0x7f0303c0,
            0x7f0303c1,
            0x7f0303d9,
            0x7f0303da,
            0x7f0303db
    };
    /**
     * Three entries: 0x1010034 at index 0, then the adjacent application ids 0x7f030190 and
     * 0x7f030191.
     */
    public static final int[] attrIds163=new int[]{
            0x1010034,
            0x7f030190,
            0x7f030191
    };
    /**
     * 30 entries: two framework ids at indexes 0 and 1, then 28 application ids. The six values
     * 0x7f03011b to 0x7f030120 sit at indexes 5 to 10 here but at 3 to 8 in attrIds1.
     */
    public static final int[] attrIds164=new int[]{
            0x10100af,
            0x1010140,
            0x7f030085,
            0x7f0300dd,
            0x7f0300de,
            0x7f03011b,
            0x7f03011c,
            0x7f03011d,
            0x7f03011e,
            0x7f03011f,
            0x7f030120,
            0x7f0302aa,
            0x7f0302ac,
            0x7f0302d9,
            0x7f0302e1,
            0x7f03030e,
            0x7f03030f,
            0x7f030346,
            0x7f0303d4,
            0x7f0303d6,
            0x7f0303d7,
            0x7f03045e,
            0x7f030462,
            0x7f030463,
            0x7f030464,
            0x7f030465,
            0x7f030466,
            0x7f030467,
            0x7f030469,
            0x7f03046a
    };
    /**
     * Eight entries: seven framework ids at indexes 0 to 6, then application id 0x7f030051 at
     * index 7.
     */
    public static final int[] attrIds165=new int[]{
            0x1010034,
            0x1010098,
            0x10100d5,
            0x10100f6,
            0x101013f,
            0x1010140,
            0x101014f,
            0x7f030051
    };
    /**
     * Twelve entries: eleven framework ids from 0x1010320 to 0x1010440, then application id
     * 0x7f030481 at index 11.
     */
    public static final int[] attrIds166=new int[]{
            0x1010320,
            0x1010321,
            0x1010322,
            0x1010323,
            0x1010324,
            0x1010325,
            0x1010326,
            0x1010327,
            0x1010328,
            0x10103fa,
            0x1010440,
            0x7f030481
    };
    /**
     * Eleven entries: framework id 0x10100d0 at index 0, then ten application ids. It shares
     * 0x7f03017c, 0x7f030304, 0x7f030335 and 0x7f030482 with attrIds173.
     */
    public static final int[] attrIds167=new int[]{
            0x10100d0,
            0x7f030047,
            0x7f030114,
            0x7f030115,
            0x7f03017c,
            0x7f03024d,
            0x7f030304,
            0x7f030335,
            0x7f0303bc,
            0x7f030482,
            0x7f030484
    };
    /**
     * Five application ids: 0x7f030118 at index 0, then the four consecutive values 0x7f030372 to
     * 0x7f030375.
     */
    public static final int[] attrIds168=new int[]{
            0x7f030118,
            0x7f030372,
            0x7f030373,
            0x7f030374,
            0x7f030375
    };
    /**
     * Five entries: framework ids 0x1010000 and 0x10100da, then three application ids.
     */
    public static final int[] attrIds169=new int[]{
            0x1010000,
            0x10100da,
            0x7f030327,
            0x7f03032a,
            0x7f03044a
    };
    /**
     * Three entries: framework id 0x10100d4, then application ids 0x7f030051 and 0x7f030052.
     */
    public static final int[] attrIds170=new int[]{
            0x10100d4,
            0x7f030051,
            0x7f030052
    };
    /**
     * Single framework id 0x10100c4, which is also index 0 of attrIds45, attrIds46, attrIds49,
     * attrIds50 and attrIds80.
     */
    public static final int[] attrIds171=new int[]{
            0x10100c4
    };
    /**
     * Three framework ids and no application ids.
     */
    public static final int[] attrIds172=new int[]{
            0x10100d0,
            0x10100f2,
            0x10100f3
    };
    /**
     * Fifteen entries: framework id 0x10100d0 at index 0, then fourteen application ids.
     * 0x7f030000 and 0x7f030001 sit at indexes 1 and 2.
     */
    public static final int[] attrIds173=new int[]{
            0x10100d0,
            0x7f030000,
            0x7f030001,
            0x7f0300cf,
            0x7f03017c,
            0x7f03020d,
            0x7f03020e,
            0x7f030304,
            0x7f030309,
            0x7f03031f,
            0x7f030335,
            0x7f03038f,
            0x7f030482,
            0x7f03048b,
            0x7f030494
    };
    /**
     * Single application id 0x7f030113, which attrIds46 also holds.
     */
    public static final int[] attrIds174=new int[]{
            0x7f030113
    };
    /**
     * view/BackupProgressView, index order: 0 iconStyle, 1 tickColor, 2 tickWidth, 3 tickAnimated,
     * 4 trackColor, 5 progressColor, 6 strokeWidth, 7 progress, 8 textColor, 9 textSize, 10 state
     * (the backupProgress* attrs, pinned in res/values/public.xml).
     */
    public static final int[] BACKUP_PROGRESS_VIEW=new int[]{
            0x7f030580,
            0x7f030581,
            0x7f030582,
            0x7f030583,
            0x7f030584,
            0x7f030585,
            0x7f030586,
            0x7f030587,
            0x7f030588,
            0x7f030589,
            0x7f03058a
    };
    /**
     * view/BackupItemProgressView, index order: 0 color1, 1 barHeight, 2 color2, 3 progress,
     * 4 cornerRadius (the backupItemProgress* attrs, pinned in res/values/public.xml).
     */
    public static final int[] BackupItemProgressView=new int[]{
            0x7f03058b,
            0x7f03058c,
            0x7f03058d,
            0x7f03058e,
            0x7f03058f
    };
}
