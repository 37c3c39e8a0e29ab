/*
 * Checks LightShopCatalog's static GOODS table. It covers one shelf's grant keys, price and
 * currency, which shelf grants gold, and that shelf ids 1-114 and 5000-5059 are each present with
 * one quantity per grant key.
 */
package com.tf.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LightShopCatalogTest {

    /** Job 18: goods by shelf id; only the exact gold key grants gold. */
    @Test
    public void looksUpGoodsAndGold() {
        LightShopCatalog.Goods set = LightShopCatalog.GOODS.get(5049);
        assertArrayEquals(new String[]{"22,5000,2,0", "22,5001,2,0", "22,5002,2,0", "22,5003,2,0"}, set.grantKeys);
        assertEquals(4000L, set.price);
        assertEquals(13, set.currency);
        assertTrue(LightShopCatalog.GOODS.get(5).grantsGold());
        assertFalse(LightShopCatalog.GOODS.get(93).grantsGold());
        assertFalse(LightShopCatalog.GOODS.get(5000).grantsGold());
    }

    /** Each of shelves 1-114 and 5000-5059 is listed once, with a quantity for every key. */
    @Test
    public void everyShelfListedOnceWithMatchingQuantities() {
        assertEquals(114 + 60, LightShopCatalog.GOODS.size());
        int gold = 0;
        // Walks 1..114 and then jumps to 5000..5059. With 174 entries in all, no other ids exist,
        // and a missing id would give a null g and fail.
        for (int id = 1; id <= 5059; id = id == 114 ? 5000 : id + 1) {
            LightShopCatalog.Goods g = LightShopCatalog.GOODS.get(id);
            assertEquals("shelf " + id, g.grantKeys.length, g.grantQtys.length);
            if (g.grantsGold()) gold++;
        }
        // Exactly one shelf in the whole table grants gold, and it is shelf 5.
        assertEquals(1, gold);
    }
}
