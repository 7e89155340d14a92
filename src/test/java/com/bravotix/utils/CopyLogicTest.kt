/*
 * Checks CopyLogic.parse, which turns pasted text into number and amount bets. The helpers flatten
 * a result either to "number:amount" pairs in result order or to sorted numbers alone, for keyword
 * cases where order does not matter. The tests cover separators, reverse markers, keyword
 * expansion, and number lines waiting for a later amount line. They also check rejected lines and
 * the merging and ordering of repeated numbers in successfulItems.
 */
package com.bravotix.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class CopyLogicTest {
    private fun items(text: String) = CopyLogic.parse(text).successfulItems.joinToString(" ") { "${it.number}:${it.amount}" }
    private fun numbers(text: String) = CopyLogic.parse(text).successfulItems.map { it.number }.sorted().joinToString(" ")

    @Test fun plainPairs() {
        assertEquals("12:500", items("12 500"))
        assertEquals("12:500 34:300", items("12=500\n34-300"))
        assertEquals("12:500 34:500 56:500", items("12/34,56*500"))
        assertEquals("12:500 34:300", items("12-500.34-300")) // one line holding two bets is split after each amount
        assertEquals("12:500", items("၁၂ ၅၀၀"))               // Burmese digits
        assertEquals("12:500", items("အမည်: ko\n12 500\n----\nစုစုပေါင်း: 500")) // header lines dropped
    }

    @Test fun reverse() {
        for (r in listOf("12R500", "12r 500", "12®500", "12@500", "12 အာ 500", "12(r)500")) assertEquals(r, "12:500 21:500", items(r))
        assertEquals("12:500 21:500 34:500 43:500", items("12 34 R 500"))
        assertEquals("12:500 21:500 34:100", items("12 500R\n34 100"))  // marker after the amount
        assertEquals("12:500 34:500 21:300 43:300", items("12 34 500R300")) // two amounts: reversed numbers take the second
        assertEquals("11:1000", items("11 500R300"))   // a double counts twice at the first amount
    }

    @Test fun keywords() {
        assertEquals("12 13 21 23 31 32", numbers("123ခွေ500"))
        assertEquals("11 12 13 21 22 23 31 32 33", numbers("123 ခွေပူး 500"))
        assertEquals((0..9).joinToString(" ") { "5$it" }, numbers("5ထိပ်500"))
        assertEquals((0..9).joinToString(" ") { "${it}5" }, numbers("5နောက်500"))
        assertEquals("03 12 21 30 49 58 67 76 85 94", numbers("3ဘရိတ်500"))
        assertEquals("05 16 27 38 49 50 61 72 83 94", numbers("ပါဝါ 500"))
        // This keyword with 5 gives 19 numbers.
        assertEquals(19, CopyLogic.parse("5ပါ500").successfulItems.size)
        assertEquals(numbers("5ပါ500"), numbers("5ရှေ့နောက်500")) // front-back without odd/even: every digit
        assertEquals("12 13 21 31", numbers("1 ကပ် 23 500"))
        assertEquals("00 11 22 33 44 55 66 77 88 99", numbers("ပူး500"))
        assertEquals(20, CopyLogic.parse("ညီကို 500").successfulItems.size)
        // Ten numbers at 500 each make 5000.
        assertEquals(5000, CopyLogic.parse("5ထိပ်500").total)
    }

    @Test fun pendingLines() {
        assertEquals("12:500 34:500", items("12\n34\n500"))   // numbers one per line, then the amount line
        assertEquals("12:500 34:500", items("12\n34 500"))
        assertEquals("12:500 21:500 34:500 43:500", items("12\n34R500"))
        assertEquals("12 13 21 23 31 32", numbers("123\nခွေ500"))  // digit set line, then keyword + amount
        val r = CopyLogic.parse("123\n12 500\n34\n56")       // no keyword line after 123, no amount after 34 and 56
        assertEquals(listOf("123", "34", "56"), r.invalidLines)
        assertEquals(listOf("12 500"), r.successfulLines)
        // A digit line followed by another digit line is invalid; only the later one pairs with
        // the keyword line.
        assertEquals(listOf("123"), CopyLogic.parse("123\n456\nခွေ500").invalidLines)
    }

    @Test fun invalidLinesAreKeptWhileGoodOnesParse() {
        val r = CopyLogic.parse("12 500\nabc\n34 300\n5ခွေ50\n12 50")
        assertEquals(listOf("abc", "5ခွေ50", "12 50"), r.invalidLines)   // unknown text, amounts under 100
        assertEquals(listOf("12 500", "34 300"), r.successfulLines)
        assertEquals("12:500 34:300", r.successfulItems.joinToString(" ") { "${it.number}:${it.amount}" })
    }

    @Test fun successfulItemsAreSummedByNumberAndSortedByAmount() {
        val r = CopyLogic.parse("12 500\n56 800\n12 300\n34 1000")
        // 12 appears twice, 500 + 300 = 800. Items are ordered by amount, highest first, and at
        // the tie of 800 12 comes before 56.
        assertEquals("34:1000 12:800 56:800", r.successfulItems.joinToString(" ") { "${it.number}:${it.amount}" })
        // rawItems keeps every line's bet unmerged.
        assertEquals(4, r.rawItems.size)
        // 500 + 800 + 300 + 1000 = 2600.
        assertEquals(2600, r.total)
        assertEquals("12 500", r.successfulItems[1].originalText)   // the first line of the number
    }
}
