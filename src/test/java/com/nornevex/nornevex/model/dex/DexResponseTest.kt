/*
 * Checks that Gson fills DexResponse from the JSON keys, such as total_records, and that when a
 * key is absent the int stays at zero and the object fields stay null.
 */
package com.nornevex.nornevex.model.dex

import com.google.gson.Gson

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DexResponseTest {

    @Test
    fun gsonFillsTheKeysAndLeavesDefaultsWhereTheyAreMissing() {
        val filled = Gson().fromJson("""{"total_records": 2, "status": "OK", "dxcode": [{}, {}]}""", DexResponse::class.java)
        assertEquals(2, filled.totalRecords)
        assertEquals("OK", filled.status)
        assertEquals(2, filled.dxcode.size)

        val empty = Gson().fromJson("{}", DexResponse::class.java)
        assertEquals(0, empty.totalRecords)
        assertNull(empty.status)
        assertNull(empty.dxcode)
    }
}
