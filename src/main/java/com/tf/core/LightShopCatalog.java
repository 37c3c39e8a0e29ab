/*
 * Defines a fixed catalog of shop entries keyed by an integer listing id, where each entry pairs
 * one or more grant keys with quantities and a price in a numbered currency. The nested Goods type
 * is a record with final fields, and the outer class's static initializer fills the shared GOODS
 * map once, when the class is first initialized. A caller can look an entry up by id and read
 * price and currency to decide what to charge. It then walks grantKeys and grantQtys together by
 * index to hand out what was bought. grantsGold answers whether an entry's grants include one
 * specific key string.
 */
package com.tf.core;

import java.util.HashMap;
import java.util.Map;

/**
 * All state lives in static members. The map is created at class load and filled by the static
 * block, so any outside read of GOODS sees the complete table. The class itself defines no method
 * to add or remove entries, and GOODS.get returns null for an id never put below.
 */
public final class LightShopCatalog {

    /** 一个物品配置：多个授予项 + 货币类型 + 价格 */
    public static final class Goods {
        /** 授予内容键，逗号分隔的四段 */
        public final String[] grantKeys;
        /** 与 grantKeys 对应的数量（与 grantKeys 等长） */
        public final long[] grantQtys;
        /** 价格：需要消耗的货币数量 */
        public final long price;
        /** 货币类型 */
        public final int currency;

        /**
         * Stores the array references as given, without copying them. Every table entry builds
         * fresh inline arrays, so no two entries share one. The equal-length rule from the field
         * comment is kept by the table, where each entry passes one key with one quantity or four
         * keys with four quantities. Package-private access means only code in com.tf.core can
         * build entries.
         */
        Goods(String[] grantKeys, long[] grantQtys, long price, int currency) {
            this.grantKeys = grantKeys;
            this.grantQtys = grantQtys;
            this.price = price;
            this.currency = currency;
        }

        /** 是否包含“金钱”授予项 */
        public boolean grantsGold() {
            // Scans the grant keys in order and returns on the first match, so a key listed twice
            // still just gives true. An empty grantKeys array falls straight through to false.
            for (String k : grantKeys) {
                // Uses exact String.equals with the literal on the left, so a null element yields
                // false instead of throwing, and a key with extra spaces or another segment does
                // not match. Only entry 5 carries this exact key. Entries 93, 5000 and 5001 share
                // the first segment 13 but differ in the second, so they return false.
                if ("13,0,100,0".equals(k)) return true;
            }
            // Looks only at keys and never at grantQtys, so a matching key with quantity zero
            // would still count as true.
            return false;
        }
    }

    /** 物品表 */
    public static final Map<Integer, Goods> GOODS = new HashMap<Integer, Goods>();

    static {
        // 格式：上架编号, new Goods(
        // 授予键列表, 与之对应的数量列表, 需要消耗的货币数量, 货币类型)

        GOODS.put(  1, new Goods(  new String[]{ "8,2,0,0"       }, new long[]{     1L }, 5000L, 1));
        // Ids are not in numeric order: 1 is followed by 112, 114, 113 and then 101 to 111.
        // HashMap ignores insertion order, and a repeated id in a later put would silently replace
        // the earlier entry. Entries 112 and 114 grant the same key, 10 for 6800 versus 1 for 688,
        // so the bulk listing costs 680 per unit against 688 singly.
        GOODS.put(112, new Goods(  new String[]{ "20,33,4,0"      }, new long[]{    10L }, 6800L, 1));
        GOODS.put(114, new Goods(  new String[]{ "20,33,4,0"      }, new long[]{     1L },  688L, 1));
        GOODS.put(113, new Goods(  new String[]{ "23,291,4,0"     }, new long[]{     1L },  150L, 1));
        // Ids 101 to 111 each grant one unit of a distinct key with first segment 12, all in
        // currency 1. From id 103 onward the prices repeat the cycle 380, 1800, 3580 every three
        // ids.
        GOODS.put(101, new Goods(  new String[]{ "12,1016,4,0"    }, new long[]{     1L }, 2580L, 1));
        GOODS.put(102, new Goods(  new String[]{ "12,1018,4,0"    }, new long[]{     1L }, 2880L, 1));
        GOODS.put(103, new Goods(  new String[]{ "12,1033,4,0"    }, new long[]{     1L },  380L, 1));
        GOODS.put(104, new Goods(  new String[]{ "12,1034,4,0"    }, new long[]{     1L }, 1800L, 1));
        GOODS.put(105, new Goods(  new String[]{ "12,1035,4,0"    }, new long[]{     1L }, 3580L, 1));
        GOODS.put(106, new Goods(  new String[]{ "12,1036,4,0"    }, new long[]{     1L },  380L, 1));
        GOODS.put(107, new Goods(  new String[]{ "12,1037,4,0"    }, new long[]{     1L }, 1800L, 1));
        GOODS.put(108, new Goods(  new String[]{ "12,1038,4,0"    }, new long[]{     1L }, 3580L, 1));
        GOODS.put(109, new Goods(  new String[]{ "12,1039,4,0"    }, new long[]{     1L },  380L, 1));
        GOODS.put(110, new Goods(  new String[]{ "12,1040,4,0"    }, new long[]{     1L }, 1800L, 1));
        GOODS.put(111, new Goods(  new String[]{ "12,1041,4,0"    }, new long[]{     1L }, 3580L, 1));

        // Several pairs sell the same key in two pack sizes at one unit price. Ids 6 and 7 give 1
        // or 10 units for 40 or 400, and ids 8 and 9 give 1 or 10 for 10 or 100, so the larger
        // pack carries no discount.
        GOODS.put(  2, new Goods(  new String[]{ "23,197,4,0"     }, new long[]{     1L }, 500L, 1));
        GOODS.put(  3, new Goods(  new String[]{ "23,272,4,0"     }, new long[]{     1L }, 1500L, 1));
        GOODS.put(  4, new Goods(  new String[]{ "32,0,3,0"       }, new long[]{    10L }, 300L, 1));
        // The only entry whose key is the exact literal that grantsGold tests, so grantsGold
        // returns true for id 5 and for no other id here. Its quantity of 500000 is the largest in
        // the table.
        GOODS.put(  5, new Goods(  new String[]{ "13,0,100,0"     }, new long[]{500000L },  300L, 1));
        GOODS.put(  6, new Goods(  new String[]{ "6,41,4,0"       }, new long[]{     1L }, 40L, 1));
        GOODS.put(  7, new Goods(  new String[]{ "6,41,4,0"       }, new long[]{     10L }, 400L, 1));
        GOODS.put(  8, new Goods(  new String[]{ "6,7,4,0"        }, new long[]{     1L }, 10L, 1));
        GOODS.put(  9, new Goods(  new String[]{ "6,7,4,0"        }, new long[]{     10L }, 100L, 1));
        // Ids 10 and 11 give 5 or 50 of one key for 10 or 100. Ids 12 and 13 give 5 or 50 of
        // another key for 300 or 3000. Price again scales linearly with quantity.
        GOODS.put( 10, new Goods(  new String[]{ "15,20,4,0"      }, new long[]{     5L }, 10L, 1));
        GOODS.put( 11, new Goods(  new String[]{ "15,20,4,0"      }, new long[]{     50L }, 100L, 1));
        GOODS.put( 12, new Goods(  new String[]{ "15,21,4,0"      }, new long[]{     5L }, 300L, 1));
        GOODS.put( 13, new Goods(  new String[]{ "15,21,4,0"      }, new long[]{     50L }, 3000L, 1));
        // From id 96 to id 28, two runs are interleaved. Single units are priced 500, 475, 450 and
        // fall step by step to 15. Five-unit packs with ids 100, 99, 98, 95 and 27 are priced 300,
        // 280, 260, 250 and 240.
        GOODS.put( 96, new Goods(  new String[]{ "15,51,4,0"      }, new long[]{     1L }, 500L, 1));
        GOODS.put( 14, new Goods(  new String[]{ "15,49,4,0"      }, new long[]{     1L }, 475L, 1));
        GOODS.put( 15, new Goods(  new String[]{ "15,47,4,0"      }, new long[]{     1L }, 450L, 1));
        GOODS.put( 16, new Goods(  new String[]{ "15,45,4,0"      }, new long[]{     1L }, 400L, 1));
        GOODS.put( 17, new Goods(  new String[]{ "15,44,4,0"      }, new long[]{     1L }, 350L, 1));
        GOODS.put( 18, new Goods(  new String[]{ "15,42,4,0"      }, new long[]{     1L }, 300L, 1));
        GOODS.put( 19, new Goods(  new String[]{ "15,40,4,0"      }, new long[]{     1L }, 250L, 1));
        GOODS.put( 20, new Goods(  new String[]{ "15,38,4,0"      }, new long[]{     1L }, 200L, 1));
        GOODS.put( 21, new Goods(  new String[]{ "15,31,4,0"      }, new long[]{     1L }, 150L, 1));
        GOODS.put( 22, new Goods(  new String[]{ "15,27,4,0"      }, new long[]{     1L }, 100L, 1));
        GOODS.put(100, new Goods(  new String[]{ "15,62,4,0"      }, new long[]{     5L }, 300L, 1));
        GOODS.put( 23, new Goods(  new String[]{ "15,26,4,0"      }, new long[]{     1L }, 75L, 1));
        GOODS.put( 99, new Goods(  new String[]{ "15,61,4,0"      }, new long[]{     5L }, 280L, 1));
        GOODS.put( 24, new Goods(  new String[]{ "15,25,4,0"      }, new long[]{     1L }, 50L, 1));
        GOODS.put( 98, new Goods(  new String[]{ "15,60,4,0"      }, new long[]{     5L }, 260L, 1));
        GOODS.put( 25, new Goods(  new String[]{ "15,24,4,0"      }, new long[]{     1L }, 35L, 1));
        GOODS.put( 95, new Goods(  new String[]{ "15,59,4,0"      }, new long[]{     5L }, 250L, 1));
        GOODS.put( 26, new Goods(  new String[]{ "15,23,4,0"      }, new long[]{     1L }, 25L, 1));
        GOODS.put( 27, new Goods(  new String[]{ "15,58,4,0"      }, new long[]{     5L }, 240L, 1));
        GOODS.put( 28, new Goods(  new String[]{ "15,22,4,0"      }, new long[]{     1L }, 15L, 1));
        // Ids 29 to 31 are the first entries priced in currency 0. Their prices (400000, 800000,
        // 1000000) are far larger than those of the currency-1 entries around them.
        GOODS.put( 29, new Goods(  new String[]{ "12,118,2,0"     }, new long[]{     1L }, 400000L, 0));
        GOODS.put( 30, new Goods(  new String[]{ "12,119,3,0"     }, new long[]{     1L }, 800000L, 0));
        GOODS.put( 31, new Goods(  new String[]{ "12,120,4,0"     }, new long[]{     1L }, 1000000L, 0));
        GOODS.put( 32, new Goods(  new String[]{ "12,261,4,0"     }, new long[]{     1L }, 8L, 1));
        GOODS.put( 33, new Goods(  new String[]{ "12,265,4,0"     }, new long[]{     1L }, 10L, 1));
        GOODS.put( 34, new Goods(  new String[]{ "12,132,4,0"     }, new long[]{     1L }, 80L, 1));
        GOODS.put( 35, new Goods(  new String[]{ "12,584,2,0"     }, new long[]{     1L }, 10L, 1));
        GOODS.put( 36, new Goods(  new String[]{ "12,585,3,0"     }, new long[]{     1L }, 20L, 1));
        GOODS.put( 37, new Goods(  new String[]{ "12,415,4,0"     }, new long[]{     1L }, 30L, 1));
        // Ids 38 to 40 sell bundles of 50, 30 and 50 units for 20, 5 and 20, so a single purchase
        // grants many units at a low price.
        GOODS.put( 38, new Goods(  new String[]{ "21,4,3,0"       }, new long[]{    50L }, 20L, 1));
        GOODS.put( 39, new Goods(  new String[]{ "14,1,100,0"     }, new long[]{    30L }, 5L, 1));
        GOODS.put( 40, new Goods(  new String[]{ "4,0,3,0"        }, new long[]{    50L }, 20L, 1));
        // Ids 97 and 41 to 45 step the price down by 1000 from 5088 to 1088, then drop to 588.
        // Each sells one unit in currency 1.
        GOODS.put( 97, new Goods(  new String[]{ "12,1154,4,0"    }, new long[]{    1L }, 5088L, 1));
        GOODS.put( 41, new Goods(  new String[]{ "12,1136,4,0"    }, new long[]{    1L }, 4088L, 1));
        GOODS.put( 42, new Goods(  new String[]{ "12,1119,4,0"    }, new long[]{    1L }, 3088L, 1));
        GOODS.put( 43, new Goods(  new String[]{ "12,1102,4,0"    }, new long[]{    1L }, 2088L, 1));
        GOODS.put( 44, new Goods(  new String[]{ "12,1080,4,0"    }, new long[]{    1L }, 1088L, 1));
        GOODS.put( 45, new Goods(  new String[]{ "12,1053,4,0"    }, new long[]{    1L }, 588L, 1));
        // Ids 46 to 67 are priced in currency 0 and fall in a ladder of values ending in 888. The
        // ladder starts at 148888, 128888, 108888, then drops by 10000 from 98888 to 48888, and by
        // smaller steps from 38888 to 8888. The keys' second segments are not ordered with the ids
        // (847 sits between 882 and 907), so the ladder follows the id, not the key.
        GOODS.put( 46, new Goods(  new String[]{ "12,1023,4,0"    }, new long[]{   1L }, 148888L, 0));
        GOODS.put( 47, new Goods(  new String[]{ "12,999,4,0"     }, new long[]{   1L }, 128888L, 0));
        GOODS.put( 48, new Goods(  new String[]{ "12,979,4,0"     }, new long[]{   1L }, 108888L, 0));
        GOODS.put( 49, new Goods(  new String[]{ "12,938,4,0"     }, new long[]{   1L }, 98888L, 0));
        GOODS.put( 50, new Goods(  new String[]{ "12,923,4,0"     }, new long[]{   1L }, 88888L, 0));
        GOODS.put( 51, new Goods(  new String[]{ "12,902,4,0"     }, new long[]{   1L }, 78888L, 0));
        GOODS.put( 52, new Goods(  new String[]{ "12,882,4,0"     }, new long[]{   1L }, 68888L, 0));
        GOODS.put( 53, new Goods(  new String[]{ "12,847,4,0"     }, new long[]{   1L }, 58888L, 0));
        GOODS.put( 54, new Goods(  new String[]{ "12,907,4,0"     }, new long[]{   1L }, 48888L, 0));
        GOODS.put( 55, new Goods(  new String[]{ "12,908,4,0"     }, new long[]{   1L }, 38888L, 0));
        GOODS.put( 56, new Goods(  new String[]{ "12,909,4,0"     }, new long[]{   1L }, 28888L, 0));
        GOODS.put( 57, new Goods(  new String[]{ "12,910,4,0"     }, new long[]{   1L }, 25888L, 0));
        GOODS.put( 58, new Goods(  new String[]{ "12,911,4,0"     }, new long[]{   1L }, 20888L, 0));
        GOODS.put( 59, new Goods(  new String[]{ "12,912,4,0"     }, new long[]{   1L }, 18888L, 0));
        GOODS.put( 60, new Goods(  new String[]{ "12,913,4,0"     }, new long[]{   1L }, 17888L, 0));
        GOODS.put( 61, new Goods(  new String[]{ "12,914,4,0"     }, new long[]{   1L }, 15888L, 0));
        GOODS.put( 62, new Goods(  new String[]{ "12,915,4,0"     }, new long[]{   1L }, 14888L, 0));
        GOODS.put( 63, new Goods(  new String[]{ "12,916,4,0"     }, new long[]{   1L }, 13888L, 0));
        GOODS.put( 64, new Goods(  new String[]{ "12,917,4,0"     }, new long[]{   1L }, 12888L, 0));
        GOODS.put( 65, new Goods(  new String[]{ "12,1115,4,0"    }, new long[]{    1L }, 11888L, 0));
        GOODS.put( 66, new Goods(  new String[]{ "12,1116,4,0"    }, new long[]{    1L }, 10888L, 0));
        GOODS.put( 67, new Goods(  new String[]{ "12,1117,4,0"    }, new long[]{    1L }, 8888L, 0));
        // Ids 68 to 70 return to currency 1, selling one unit each of keys with first segment 26
        // for 680, 280 and 80. Id 72 is the last currency-0 entry below id 5000.
        GOODS.put( 68, new Goods(  new String[]{ "26,4,4,0"       }, new long[]{     1L }, 680L, 1));
        GOODS.put( 69, new Goods(  new String[]{ "26,5,4,0"       }, new long[]{    1L }, 280L, 1));
        GOODS.put( 70, new Goods(  new String[]{ "26,6,4,0"       }, new long[]{    1L }, 80L, 1));
        GOODS.put( 71, new Goods(  new String[]{ "12,953,4,0"     }, new long[]{    1L }, 50L, 1));
        GOODS.put( 72, new Goods(  new String[]{ "12,982,4,0"     }, new long[]{   1L }, 100000L, 0));
        // Ids 73 to 81 each sell five units of a key with first segment 15. Prices rise by 50 from
        // 200 to 300, then by 100 up to 900.
        GOODS.put( 73, new Goods(  new String[]{ "15,37,4,0"      }, new long[]{     5L }, 200L, 1));
        GOODS.put( 74, new Goods(  new String[]{ "15,39,4,0"      }, new long[]{     5L }, 250L, 1));
        GOODS.put( 75, new Goods(  new String[]{ "15,41,4,0"      }, new long[]{     5L }, 300L, 1));
        GOODS.put( 76, new Goods(  new String[]{ "15,43,4,0"      }, new long[]{     5L }, 400L, 1));
        GOODS.put( 77, new Goods(  new String[]{ "15,46,4,0"      }, new long[]{     5L }, 500L, 1));
        GOODS.put( 78, new Goods(  new String[]{ "15,48,4,0"      }, new long[]{     5L }, 600L, 1));
        GOODS.put( 79, new Goods(  new String[]{ "15,50,4,0"      }, new long[]{     5L }, 700L, 1));
        GOODS.put( 80, new Goods(  new String[]{ "15,52,4,0"      }, new long[]{     5L }, 800L, 1));
        GOODS.put( 81, new Goods(  new String[]{ "15,55,4,0"      }, new long[]{     5L }, 900L, 1));

        // Quantities in this group are 5 or 2 per purchase. Id 86 is the only entry in the table
        // whose key has first segment 31.
        GOODS.put( 82, new Goods(  new String[]{ "32,2,4,0"       }, new long[]{     5L }, 280L, 1));
        GOODS.put( 83, new Goods(  new String[]{ "32,3,4,0"       }, new long[]{     5L }, 580L, 1));
        GOODS.put( 84, new Goods(  new String[]{ "32,1,4,0"       }, new long[]{     5L }, 680L, 1));
        GOODS.put( 85, new Goods(  new String[]{ "32,4,4,0"       }, new long[]{     2L }, 480L, 1));
        GOODS.put( 86, new Goods(  new String[]{ "31,5,4,0"       }, new long[]{     2L }, 1000L, 1));

        GOODS.put( 87, new Goods(  new String[]{ "15,32,4,0"      }, new long[]{     1L }, 580L, 1));
        GOODS.put( 88, new Goods(  new String[]{ "15,33,4,0"      }, new long[]{     1L }, 580L, 1));
        GOODS.put( 89, new Goods(  new String[]{ "15,35,4,0"      }, new long[]{     2L }, 280L, 1));
        GOODS.put( 90, new Goods(  new String[]{ "15,36,4,0"      }, new long[]{     5L }, 800L, 1));

        // Entries 91 to 94 mix first segments 12, 25 and 13. Id 93 shares the first segment 13
        // with the key grantsGold checks but not the rest of the string, so it does not count.
        GOODS.put( 91, new Goods(  new String[]{ "12,1013,4,0"      }, new long[]{     1L }, 280L, 1));
        GOODS.put( 92, new Goods(  new String[]{ "25,1,100,0"      }, new long[]{     2L }, 280L, 1));
        GOODS.put( 93, new Goods(  new String[]{ "13,14,100,0"      }, new long[]{     500L }, 1000L, 1));
        GOODS.put( 94, new Goods(  new String[]{ "25,0,100,0"      }, new long[]{     10L }, 500L, 1));

        // Ids from 5000 up use only currencies 13 and 14, which appear nowhere among the lower
        // ids. Ids 5000 and 5001 grant 300000 and 100 units of keys with first segment 13, for
        // 2000 and 200 in currency 14.
        GOODS.put(5000, new Goods( new String[]{ "13,13,100,0"   }, new long[]{300000L },  2000L, 14));
        GOODS.put(5001, new Goods( new String[]{ "13,15,100,0"   }, new long[]{   100L },  200L, 14));
        GOODS.put(5002, new Goods( new String[]{ "20,5000,4,0"   }, new long[]{    10L }, 12000L, 13));
        GOODS.put(5003, new Goods( new String[]{ "20,5001,4,0"   }, new long[]{    10L }, 12000L, 13));
        GOODS.put(5004, new Goods( new String[]{ "20,5002,4,0"   }, new long[]{    10L }, 15000L, 13));
        GOODS.put(5005, new Goods( new String[]{ "20,5004,4,0"   }, new long[]{    10L }, 15000L, 13));
        GOODS.put(5006, new Goods( new String[]{ "20,5007,4,0"   }, new long[]{    10L }, 25000L, 13));
        // Ids 5007 to 5042 form four blocks of nine, one block per first segment 0, 1, 2 and 3.
        // Inside each block the second segment runs down from 5008 to 5000. The first six entries
        // cost 300, 270, 240, 210, 180 and 170 in currency 14, and the last three cost 41888,
        // 18888 and 9888 in currency 13. For example, 5016 opens the segment-1 block with key
        // 1,5008,300,0 for 300 in currency 14.
        GOODS.put(5007, new Goods( new String[]{ "0,5008,300,0"  }, new long[]{    1L}, 300L, 14));
        GOODS.put(5008, new Goods( new String[]{ "0,5007,300,0"  }, new long[]{    1L}, 270L, 14));
        GOODS.put(5009, new Goods( new String[]{ "0,5006,300,0"  }, new long[]{    1L}, 240L, 14));
        GOODS.put(5010, new Goods( new String[]{ "0,5005,300,0"  }, new long[]{    1L}, 210L, 14));
        GOODS.put(5011, new Goods( new String[]{ "0,5004,300,0"  }, new long[]{    1L}, 180L, 14));
        GOODS.put(5012, new Goods( new String[]{ "0,5003,300,0"  }, new long[]{    1L}, 170L, 14));
        GOODS.put(5013, new Goods( new String[]{ "0,5002,300,0"  }, new long[]{   1L}, 41888L, 13));
        GOODS.put(5014, new Goods( new String[]{ "0,5001,300,0"  }, new long[]{   1L}, 18888L, 13));
        GOODS.put(5015, new Goods( new String[]{ "0,5000,300,0"  }, new long[]{   1L},  9888L, 13));
        GOODS.put(5016, new Goods( new String[]{ "1,5008,300,0"  }, new long[]{    1L}, 300L, 14));
        GOODS.put(5017, new Goods( new String[]{ "1,5007,300,0"  }, new long[]{    1L}, 270L, 14));
        GOODS.put(5018, new Goods( new String[]{ "1,5006,300,0"  }, new long[]{    1L}, 240L, 14));
        GOODS.put(5019, new Goods( new String[]{ "1,5005,300,0"  }, new long[]{    1L}, 210L, 14));
        GOODS.put(5020, new Goods( new String[]{ "1,5004,300,0"  }, new long[]{    1L}, 180L, 14));
        GOODS.put(5021, new Goods( new String[]{ "1,5003,300,0"  }, new long[]{    1L}, 170L, 14));
        GOODS.put(5022, new Goods( new String[]{ "1,5002,300,0"  }, new long[]{   1L}, 41888L, 13));
        GOODS.put(5023, new Goods( new String[]{ "1,5001,300,0"  }, new long[]{   1L}, 18888L, 13));
        GOODS.put(5024, new Goods( new String[]{ "1,5000,300,0"  }, new long[]{   1L},  9888L, 13));
        GOODS.put(5025, new Goods( new String[]{ "2,5008,300,0"  }, new long[]{ 1L}, 300L, 14));
        GOODS.put(5026, new Goods( new String[]{ "2,5007,300,0"  }, new long[]{    1L}, 270L, 14));
        GOODS.put(5027, new Goods( new String[]{ "2,5006,300,0"  }, new long[]{    1L}, 240L, 14));
        GOODS.put(5028, new Goods( new String[]{ "2,5005,300,0"  }, new long[]{    1L}, 210L, 14));
        GOODS.put(5029, new Goods( new String[]{ "2,5004,300,0"  }, new long[]{    1L}, 180L, 14));
        GOODS.put(5030, new Goods( new String[]{ "2,5003,300,0"  }, new long[]{    1L}, 170L, 14));
        GOODS.put(5031, new Goods( new String[]{ "2,5002,300,0"  }, new long[]{   1L}, 41888L, 13));
        GOODS.put(5032, new Goods( new String[]{ "2,5001,300,0"  }, new long[]{   1L}, 18888L, 13));
        GOODS.put(5033, new Goods( new String[]{ "2,5000,300,0"  }, new long[]{   1L},  9888L, 13));
        GOODS.put(5034, new Goods( new String[]{ "3,5008,300,0"  }, new long[]{   1L}, 300L, 14));
        GOODS.put(5035, new Goods( new String[]{ "3,5007,300,0"  }, new long[]{   1L}, 270L, 14));
        GOODS.put(5036, new Goods( new String[]{ "3,5006,300,0"  }, new long[]{   1L}, 240L, 14));
        GOODS.put(5037, new Goods( new String[]{ "3,5005,300,0"  }, new long[]{   1L}, 210L, 14));
        GOODS.put(5038, new Goods( new String[]{ "3,5004,300,0"  }, new long[]{   1L}, 180L, 14));
        GOODS.put(5039, new Goods( new String[]{ "3,5003,300,0"  }, new long[]{   1L}, 170L, 14));
        GOODS.put(5040, new Goods( new String[]{ "3,5002,300,0"  }, new long[]{   1L}, 41888L, 13));
        GOODS.put(5041, new Goods( new String[]{ "3,5001,300,0"  }, new long[]{   1L}, 18888L, 13));
        GOODS.put(5042, new Goods( new String[]{ "3,5000,300,0"  }, new long[]{   1L},  9888L, 13));
        // Ids 5043 to 5048 each grant a single key. Ids 5047 and 5048 both give ten units, for 100
        // in currency 13 and 50 in currency 14 respectively.
        GOODS.put(5043, new Goods( new String[]{ "6,5006,3,0"    }, new long[]{   1L},  5000L, 13));
        GOODS.put(5044, new Goods( new String[]{ "6,5007,4,0"    }, new long[]{   1L}, 20000L, 13));
        GOODS.put(5045, new Goods( new String[]{ "12,5004,4,0"   }, new long[]{   1L}, 50000L, 13));
        GOODS.put(5046, new Goods( new String[]{ "12,5005,4,0"   }, new long[]{   1L}, 100000L, 13));
        GOODS.put(5047, new Goods( new String[]{ "21,5000,3,0"   }, new long[]{   10L}, 100L, 13));
        GOODS.put(5048, new Goods( new String[]{ "21,5004,3,0"   }, new long[]{   10L}, 50L, 14));
        // These are the only multi-key entries in the table, and each grants four keys with
        // grantQtys[i] paired to grantKeys[i]. So 5049 gives 10 of each of four keys for 4000 in
        // one purchase. Ids 5050 and 5051 repeat the shape at 20000 and 40000, with the third
        // segment rising from 2 to 3 to 4.
        GOODS.put(5049, new Goods( new String[]{ "22,5000,2,0", "22,5001,2,0", "22,5002,2,0", "22,5003,2,0"   }, new long[]{   10L, 10L, 10L, 10L }, 4000L, 13));
        GOODS.put(5050, new Goods( new String[]{ "22,5004,3,0", "22,5005,3,0", "22,5006,3,0", "22,5007,3,0"   }, new long[]{   10L, 10L, 10L, 10L}, 20000L, 13));
        GOODS.put(5051, new Goods( new String[]{ "22,5008,4,0", "22,5009,4,0", "22,5010,4,0", "22,5011,4,0"   }, new long[]{   10L, 10L, 10L, 10L}, 40000L, 13));
        // The last eight ids each sell one unit of a key with first segment 15 in currency 13. Ids
        // 5052 to 5055 cost 300, and ids 5056 to 5059 cost 2000, where the third segment changes
        // from 3 to 4.
        GOODS.put(5052, new Goods( new String[]{ "15,5004,3,0"   }, new long[]{   1L}, 300L, 13));
        GOODS.put(5053, new Goods( new String[]{ "15,5005,3,0"   }, new long[]{   1L}, 300L, 13));
        GOODS.put(5054, new Goods( new String[]{ "15,5006,3,0"   }, new long[]{   1L}, 300L, 13));
        GOODS.put(5055, new Goods( new String[]{ "15,5007,3,0"   }, new long[]{   1L}, 300L, 13));
        GOODS.put(5056, new Goods( new String[]{ "15,5008,4,0"   }, new long[]{   1L}, 2000L, 13));
        GOODS.put(5057, new Goods( new String[]{ "15,5009,4,0"   }, new long[]{   1L}, 2000L, 13));
        GOODS.put(5058, new Goods( new String[]{ "15,5010,4,0"   }, new long[]{   1L}, 2000L, 13));
        GOODS.put(5059, new Goods( new String[]{ "15,5011,4,0"   }, new long[]{   1L}, 2000L, 13));
    }
}
