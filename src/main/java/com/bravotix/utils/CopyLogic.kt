/*
 * Turns free-form betting text into two-digit numbers with amounts. parse first converts Burmese
 * digits, drops header and rule lines, and splits a one-line slip into one line per amount. Each
 * line is then tried against an ordered chain of patterns; the first that succeeds adds ParsedItem
 * entries to a shared list. A bet can also span lines: a bare digit set waits for a keyword line,
 * and bare two-digit lines queue until an amount line closes them. Leftovers are marked invalid,
 * items with the same number are summed and sorted, and a ParseResult carries the items, lines and
 * total.
 */
package com.bravotix.utils

/**
 * Holds only fixed lists and helpers; all pending state lives in locals of parse, so separate
 * calls never share a half-finished bet.
 */
object CopyLogic {
    private val ALL_DIGITS = (0..9).map { it.toString() }
    private val EVEN_DIGITS = listOf("0", "2", "4", "6", "8")
    private val ODD_DIGITS = listOf("1", "3", "5", "7", "9")
    /**
     * Fixed lists of ten two-digit strings, each used as-is by one keyword in the fixed-list step
     * of parse.
     */
    private val POWER_NUMBERS = listOf("05", "16", "27", "38", "49", "50", "61", "72", "83", "94")
    private val NAKHAT_NUMBERS = listOf("07", "18", "24", "35", "42", "53", "69", "70", "81", "96")
    private val NYI_NUMBERS = listOf("01", "12", "23", "34", "45", "56", "67", "78", "89", "90")
    private val KO_NUMBERS = listOf("10", "21", "32", "43", "54", "65", "76", "87", "98", "09")
    /**
     * Twenty entries: the NYI list followed by the KO list.
     */
    private val NYI_KO_NUMBERS = NYI_NUMBERS + KO_NUMBERS
    /**
     * The ten doubles 00, 11, … 99.
     */
    private val DOUBLES_NUMBERS = ALL_DIGITS.map { it + it }
    /**
     * All 25 numbers with an even tens digit and an even ones digit, e.g. 00, 02 … 88; the lists
     * on the next lines build the other three odd/even combinations the same way.
     */
    private val SON_SON_NUMBERS = EVEN_DIGITS.flatMap { a -> EVEN_DIGITS.map { b -> a + b } }.toList()
    private val MA_MA_NUMBERS = ODD_DIGITS.flatMap { a -> ODD_DIGITS.map { b -> a + b } }.toList()
    private val SON_MA_NUMBERS = EVEN_DIGITS.flatMap { a -> ODD_DIGITS.map { b -> a + b } }.toList()
    private val MA_SON_NUMBERS = ODD_DIGITS.flatMap { a -> EVEN_DIGITS.map { b -> a + b } }.toList()
    /**
     * Only the five even doubles: 00, 22, 44, 66, 88.
     */
    private val SON_PUU_NUMBERS = EVEN_DIGITS.map { it + it }

    /**
     * Replaces each Burmese digit with the Arabic digit at the same index, so the last character
     * of each string pairs ၀ with 0; any other text passes through unchanged.
     */
    private fun convertBurmeseToArabic(text: String): String {
        val burmese = "၁၂၃၄၅၆၇၈၉၀"
        val arabic = "1234567890"
        var result = text
        burmese.forEachIndexed { i, c -> result = result.replace(c, arabic[i]) }
        return result
    }

    /**
     * Matches R or r, ®, the literal text (r), a Burmese word, or @. The pattern is spliced into
     * other regexes, so where it is inserted without its own group it must be wrapped in (?:…), or
     * its | would split the whole host pattern.
     */
    private val REVERSE_MARKERS = Regex("[Rr®]|\\(r\\)|အာ|@")

    /**
     * Sums the amounts of every item that has the same number, e.g. 12/100 and 12/200 become one
     * 12/300 that keeps the first item's originalText, then sorts with the ByAmountDescending
     * comparator.
     */
    private fun aggregateAndSort(items: List<ParsedItem>): List<ParsedItem> {
        val aggregated = items.groupBy { it.number }.map { (number, groupedItems) ->
            ParsedItem(number, groupedItems.sumOf { it.amount }, groupedItems.first().originalText) // Use first for originalText
        }
        return aggregated.sortedWith(ByAmountDescending())
    }

    /**
     * Left-pads with 0 to two characters, so "5" becomes "05"; longer strings are unchanged.
     */
    private fun pad2(n: String) = n.padStart(2, '0')
    /**
     * Keeps only digits and removes repeats, so "1.2,21" gives {1, 2}; order of first appearance
     * is kept, which sets the order of generated numbers.
     */
    private fun distinctDigits(s: String) = s.filter { it.isDigit() }.toSet()

    /**
     * isSingleLineCheck only stops handled lines from being recorded in successfulLines; items and
     * invalid lines are collected as usual.
     */
    fun parse(text: String, isSingleLineCheck: Boolean = false): ParseResult {
        var processed = convertBurmeseToArabic(text).trim()

        // Burmese-labelled header lines (most of them followed by an ASCII or full-width colon)
        // and rule lines made only of dashes, equals signs or underscores are removed here, so
        // they are never reported as invalid.
        val linesToRemove = listOf(
            Regex("^အမည်\\s*[:：].*$", RegexOption.IGNORE_CASE),
            Regex("^နေ့စွဲ\\s*[:：].*$", RegexOption.IGNORE_CASE),
            Regex("^ဘောင်ချာ\\s*နံပတ်\\s*[:：].*$", RegexOption.IGNORE_CASE),
            Regex("^ဂဏန်းများ\\s*ငွေပမာဏ.*$", RegexOption.IGNORE_CASE),
            Regex("^[─\\-=_]+$"),
            Regex("^စုစုပေါင်း\\s*[:：]?.*$", RegexOption.IGNORE_CASE)
        )

        processed = processed.lines().filter { line ->
            val trimmedLine = line.trim()
            // Blank lines are dropped as well; each surviving line is compared in trimmed form.
            trimmedLine.isNotEmpty() && linesToRemove.none { it.matches(trimmedLine) }
        }.joinToString("\n")

        // Runs only when the text is one line that contains a run of three or more digits, i.e. at
        // least one amount.
        if (!processed.contains('\n') && processed.contains(Regex("\\d{3,}"))) {
            // The wrap keeps the marker alternatives together when they are embedded in the amount
            // pattern below.
            val reversePattern = "(?:${REVERSE_MARKERS.pattern})"
            processed = processed.replace(Regex("[\n\r]+"), " ")
            // Each amount, or an amount-marker-amount pair such as 123R456, is treated as one
            // unit. The split on ###SPLIT### below expects the replacement to insert that marker,
            // so "12 34 500 56 200" becomes the lines "12 34 500" and "56 200".
            processed = processed.replace(Regex("(\\d{3,}(?:$reversePattern\\d{3,})?)"), AppendSplitMarker())
            // Strips dots, dashes, equals signs and spaces from the ends of each piece and drops
            // empty pieces.
            processed = processed.split("###SPLIT###").map { it.trim().trim('.','-','=',' ') }.filter { it.isNotEmpty() }.joinToString("\n")
        }

        val successfulItems = mutableListOf<ParsedItem>()
        val invalidLines = mutableListOf<String>()
        val successfulLines = mutableListOf<String>()
        // Two-digit lines waiting for an amount line; several later steps run only while this is
        // empty, so a closing line such as "34 500" isn't taken as a standalone bet.
        val pendingNumbers = mutableListOf<String>()
        // A bare digit-set line waiting for a keyword line; pendingOriginalLine keeps its text so
        // it can be moved to invalidLines if no keyword line arrives.
        var pendingSetDigits: String? = null
        var pendingOriginalLine: String? = null

        // Shared by the keyword steps. Amounts below 100 return false without adding anything, so
        // the line falls through to later patterns and is invalid if none match. At 100 or more it
        // returns true even when gen is empty.
        fun addGenerated(line: String, gen: Set<String>, amt: Int): Boolean {
            if (amt >= 100) {
                gen.forEach { successfulItems.add(ParsedItem(pad2(it), amt, line)); println("Added item: number=$it, amount=$amt") }
                return true
            }
            return false
        }

        // Steps run in a fixed order and each is skipped once handled is true, so the order sets
        // priority between patterns that could both match.
        processed.lines().forEach { line0 ->
            var line = line0.trim()
            if (line.isEmpty()) return@forEach
            var handled = false
            println("Processing line: $line")

            run {
                // Builds every ordered pair from the set, doubles included: digits {1,2,3} with
                // amount 500 give nine numbers, 11 through 33.
                val m = Regex("^([\\d.,/*\\s-]+)\\s*[\\-=.\\s]?\\s*(?:ခွေပူး|ခပူး)\\s*[\\-=.\\s]?\\s*(\\d{3,})$", RegexOption.IGNORE_CASE).matchEntire(line)
                if (m != null) {
                    val digits = distinctDigits(m.groupValues[1])
                    val amt = m.groupValues[2].toInt()
                    val gen = mutableSetOf<String>()
                    digits.forEach { a -> digits.forEach { b -> gen.add("$a$b") } }
                    handled = addGenerated(line, gen, amt)
                }
            }

            if (!handled) run {
                val m = Regex("^([\\d.,/*\\s-]+)\\s*[\\-=.\\s]?\\s*(?:ခွေ)\\s*[\\-=.\\s]?\\s*(\\d{3,})$", RegexOption.IGNORE_CASE).matchEntire(line)
                if (m != null) {
                    val digits = distinctDigits(m.groupValues[1])
                    val amt = m.groupValues[2].toInt()
                    val gen = mutableSetOf<String>()
                    // Same as above but without doubles, so {1,2,3} gives only 12, 13, 21, 23, 31
                    // and 32.
                    digits.forEach { a -> digits.forEach { b -> if (a != b) gen.add("$a$b") } }
                    handled = addGenerated(line, gen, amt)
                }
            }

            if (!handled) run {
                // Pairs each left digit with each right digit in both orders: "12 ကပ် 34 500"
                // gives 13, 31, 14, 41, 23, 32, 24, 42. A digit on both sides gives its double
                // only once.
                val m = Regex("^(\\d+)\\s*[\\-=.\\s]?\\s*(?:အကပ်|ကပ်)\\s*[\\-=.\\s]?\\s*(\\d+)\\s*[\\-=.\\s]?\\s*(\\d{3,})$", RegexOption.IGNORE_CASE).matchEntire(line)
                if (m != null) {
                    val left = distinctDigits(m.groupValues[1])
                    val right = distinctDigits(m.groupValues[2])
                    val amt = m.groupValues[3].toInt()
                    val gen = mutableSetOf<String>()
                    left.forEach { leftDigit ->
                        right.forEach { rightDigit ->
                            if (leftDigit != rightDigit) {
                                gen.add("$leftDigit$rightDigit")
                                gen.add("$rightDigit$leftDigit")
                            } else {
                                gen.add("$leftDigit$rightDigit")
                            }
                        }
                    }
                    handled = addGenerated(line, gen, amt)
                }
            }

            if (!handled) run {
                // Each target digit becomes the tens digit with every ones digit, so 5 gives 50 to
                // 59; the T keyword also matches t because of IGNORE_CASE.
                val m = Regex("^([\\d.,/*\\s-]+)\\s*[\\-=.\\s]?\\s*(?:ထိပ်|ရှေ့|T)\\s*[\\-=.\\s]?\\s*(\\d{3,})$", RegexOption.IGNORE_CASE).matchEntire(line)
                if (m != null) {
                    val targets = distinctDigits(m.groupValues[1])
                    val amt = m.groupValues[2].toInt()
                    val gen = mutableSetOf<String>()
                    targets.forEach { t -> for (d in ALL_DIGITS) gen.add("$t$d") }
                    handled = addGenerated(line, gen, amt)
                }
            }

            if (!handled) run {
                val m = Regex("^([\\d.,/*\\s-]+)\\s*[\\-=.\\s]?\\s*(?:နောက်|ပိတ်)\\s*[\\-=.\\s]?\\s*(\\d{3,})$", RegexOption.IGNORE_CASE).matchEntire(line)
                if (m != null) {
                    val targets = distinctDigits(m.groupValues[1])
                    val amt = m.groupValues[2].toInt()
                    val gen = mutableSetOf<String>()
                    // Each target becomes the ones digit: 5 gives 05, 15 … 95.
                    targets.forEach { t -> for (d in ALL_DIGITS) gen.add("$d$t") }
                    handled = addGenerated(line, gen, amt)
                }
            }

            if (!handled) run { // Handle BK and ဘရိတ်
                // B is tried before BK, and the regex backtracks to BK when the K is followed by
                // the amount, so both spellings match.
                val m = Regex("^([\\d.,/*\\s-]+)\\s*[\\-=.\\s]?\\s*(?:ဘရိတ်|B|BK)\\s*[\\-=.\\s]?\\s*(\\d{3,})$", RegexOption.IGNORE_CASE).matchEntire(line)
                if (m != null) {
                    val breaks = distinctDigits(m.groupValues[1]).map { it.digitToInt() }
                    val amt = m.groupValues[2].toInt()
                    val gen = mutableSetOf<String>()
                    breaks.forEach { b ->
                        for (i in 0..99) {
                            val n = i.toString().padStart(2, '0')
                            val sum = n[0].digitToInt() + n[1].digitToInt()
                            if (sum % 10 == b) gen.add(n)
                        }
                    }
                    handled = addGenerated(line, gen, amt)
                }
            }

            if (!handled) run { // Handle P and ပါ
                // Group 1 needs at least one character before the keyword, so a bare "P 500" fails
                // here and is caught by the Power entry in the fixed-list step.
                val m = Regex("^([\\d.,/*\\s-]+)\\s*[\\-=.\\s]?\\s*(?:အပါ|ပါ|P)\\s*[\\-=.\\s]?\\s*(\\d{3,})$", RegexOption.IGNORE_CASE).matchEntire(line)
                if (m != null) {
                    val targets = distinctDigits(m.groupValues[1])
                    val amt = m.groupValues[2].toInt()
                    val gen = mutableSetOf<String>()
                    // The set removes repeats: target 5 gives 05 … 95 and 50 … 59, with 55 counted
                    // once, so 19 numbers.
                    targets.forEach { t -> (0..99).forEach { val n = it.toString().padStart(2, '0'); if (t in n) gen.add(n) } } // Include numbers containing digit
                    handled = addGenerated(line, gen, amt)
                }
            }

            if (!handled) run {
                val m = Regex("^([\\d.,/*\\s-]+)\\s*[\\-=.\\s]?\\s*(စုံရှေ့ကပ်|စုံနောက်ကပ်|စုံရှေ့နောက်|မရှေ့ကပ်|မနောက်ကပ်|မရှေ့နောက်|ရှေ့နောက်)\\s*[\\-=.\\s]?\\s*(\\d{3,})$", RegexOption.IGNORE_CASE).matchEntire(line)
                if (m != null) {
                    val keyword = m.groupValues[2]
                    val targets = distinctDigits(m.groupValues[1])
                    val amt = m.groupValues[3].toInt()
                    val gen = mutableSetOf<String>()
                    // An unknown keyword can't reach here because the regex allows only these
                    // seven. Front-and-back forms put the same double in both loops, and the set
                    // keeps one: target 3 with odd digits gives 13, 33, 53, 73, 93, 31, 35, 37,
                    // 39.
                    when (keyword) {
                        "မရှေ့နောက်" -> {
                            targets.forEach { t -> ODD_DIGITS.forEach { d -> gen.add("$d$t") } } // Front: d = tens, t = ones
                            targets.forEach { t -> ODD_DIGITS.forEach { d -> gen.add("$t$d") } } // Back: t = tens, d = ones
                        }
                        "မရှေ့ကပ်" -> targets.forEach { t -> ODD_DIGITS.forEach { d -> gen.add("$d$t") } } // Odd digit in front of t
                        "မနောက်ကပ်" -> targets.forEach { t -> ODD_DIGITS.forEach { d -> gen.add("$t$d") } } // Odd digit after t
                        "ရှေ့နောက်" -> {
                            targets.forEach { t -> ALL_DIGITS.forEach { d -> gen.add("$d$t") } } // Front: d = tens, t = ones
                            targets.forEach { t -> ALL_DIGITS.forEach { d -> gen.add("$t$d") } } // Back: t = tens, d = ones
                        }
                        "စုံရှေ့နောက်" -> {
                            targets.forEach { t -> EVEN_DIGITS.forEach { d -> gen.add("$d$t") } } // Front: d = tens, t = ones
                            targets.forEach { t -> EVEN_DIGITS.forEach { d -> gen.add("$t$d") } } // Back: t = tens, d = ones
                        }
                        "စုံနောက်ကပ်" -> targets.forEach { t -> EVEN_DIGITS.forEach { d -> gen.add("$t$d") } } // Even digit after t
                        "စုံရှေ့ကပ်" -> targets.forEach { t -> EVEN_DIGITS.forEach { d -> gen.add("$d$t") } } // Even digit in front of t
                    }
                    handled = addGenerated(line, gen, amt)
                }
            }

            if (!handled) run {
                // mapOf keeps insertion order, so the entries are tried from top to bottom. Each
                // regex must match the whole line with only the keyword and amount.
                val pairs = mapOf(
                    Regex("^(?:နက္ခတ်|နက်ခတ်|နတ်ခက်|N)\\s*[\\-=.\\s]?\\s*(\\d{3,})$", RegexOption.IGNORE_CASE) to NAKHAT_NUMBERS,
                    Regex("^(?:ညီကို|ကိုညီ)\\s*[\\-=.\\s]?\\s*(\\d{3,})$", RegexOption.IGNORE_CASE) to NYI_KO_NUMBERS,
                    Regex("^(?:ညီ)\\s*[\\-=.\\s]?\\s*(\\d{3,})$", RegexOption.IGNORE_CASE) to NYI_NUMBERS,
                    Regex("^(?:ကို)\\s*[\\-=.\\s]?\\s*(\\d{3,})$", RegexOption.IGNORE_CASE) to KO_NUMBERS,
                    Regex("^(?:ပါဝါ|Power|P)\\s*[\\-=.\\s]?\\s*(\\d{3,})$", RegexOption.IGNORE_CASE) to POWER_NUMBERS,
                    Regex("^(?:အပူးစုံ|အပူး|ပူစုံ|ပူး|ပူးစုံ)\\s*[\\-=.\\s]?\\s*(\\d{3,})$", RegexOption.IGNORE_CASE) to DOUBLES_NUMBERS,
                    Regex("^(?:စုံစုံ)\\s*[\\-=.\\s]?\\s*(\\d{3,})$", RegexOption.IGNORE_CASE) to SON_SON_NUMBERS,
                    Regex("^(?:မမ)\\s*[\\-=.\\s]?\\s*(\\d{3,})$", RegexOption.IGNORE_CASE) to MA_MA_NUMBERS,
                    Regex("^(?:စုံမ)\\s*[\\-=.\\s]?\\s*(\\d{3,})$", RegexOption.IGNORE_CASE) to SON_MA_NUMBERS,
                    Regex("^(?:မစုံ)\\s*[\\-=.\\s]?\\s*(\\d{3,})$", RegexOption.IGNORE_CASE) to MA_SON_NUMBERS,
                    Regex("^(?:စုံပူး)\\s*[\\-=.\\s]?\\s*(\\d{3,})$", RegexOption.IGNORE_CASE) to SON_PUU_NUMBERS,
                    Regex("^(?:မပူး)\\s*[\\-=.\\s]?\\s*(\\d{3,})$", RegexOption.IGNORE_CASE) to ODD_DIGITS.map { it + it }
                )
                for (entry in pairs) {
                    val rx = entry.key
                    val nums = entry.value
                    val m = rx.matchEntire(line)
                    if (m != null) {
                        val amt = m.groupValues[1].toInt()
                        handled = addGenerated(line, nums.toSet(), amt)
                        // An amount below 100 leaves handled false, so later entries are tried and
                        // the line ends invalid unless another step matches.
                        if (handled) break
                    }
                }
            }

            if (!handled) run {
                // A bare run of three or more digits starts a digit set only while no two-digit
                // numbers are queued; otherwise the run is an amount and is handled by the closing
                // step further down.
                if (pendingNumbers.isEmpty() && Regex("^\\d{3,}$").matches(line)) {
                    pendingOriginalLine?.let { successfulLines.remove(it); invalidLines.add(it) } // the set before it got no keyword line
                    pendingSetDigits = line
                    pendingOriginalLine = line
                    handled = true
                }
            }

            if (!handled) run {
                if (pendingSetDigits != null) {
                    // The keyword line must follow the set line, e.g. "123" then "ခွေပူး 500".
                    // Items are added directly rather than through addGenerated, so no minimum
                    // amount applies, and originalText joins both lines.
                    val m = Regex("^(?:ခွေပူး|ခပူး)\\s*(\\d{3,})$", RegexOption.IGNORE_CASE).matchEntire(line)
                    if (m != null) {
                        val amt = m.groupValues[1].toInt()
                        val digits = distinctDigits(pendingSetDigits!!)
                        val gen = mutableSetOf<String>()
                        digits.forEach { a -> digits.forEach { b -> gen.add("$a$b") } }
                        val combinedOriginal = "$pendingOriginalLine ${line}"
                        gen.forEach { n -> successfulItems.add(ParsedItem(pad2(n), amt, combinedOriginal)) }
                        pendingSetDigits = null
                        pendingOriginalLine = null
                        handled = true
                    }
                }
            }

            if (!handled) run {
                if (pendingSetDigits != null) {
                    // The doubles-free counterpart of the step above: "123" then "ခွေ 500" gives
                    // six numbers at 500.
                    val m = Regex("^(?:ခွေ)\\s*(\\d{3,})$", RegexOption.IGNORE_CASE).matchEntire(line)
                    if (m != null) {
                        val amt = m.groupValues[1].toInt()
                        val digits = distinctDigits(pendingSetDigits!!)
                        val gen = mutableSetOf<String>()
                        digits.forEach { a -> digits.forEach { b -> if (a != b) gen.add("$a$b") } }
                        val combinedOriginal = "$pendingOriginalLine ${line}"
                        gen.forEach { n -> successfulItems.add(ParsedItem(pad2(n), amt, combinedOriginal)) }
                        pendingSetDigits = null
                        pendingOriginalLine = null
                        handled = true
                    }
                }
            }

            if (!handled) run { // Numbers with first amount, reversed numbers with second amount (e.g., 69 05 123® 456)
                if (pendingNumbers.isEmpty()) {
                    // Each number gets the first amount and its reverse the second: "69 05 123®
                    // 456" gives 69/123, 96/456, 05/123 and 50/456. A double such as 22 is added
                    // twice at the first amount.
                    val m = Regex("^((?:\\d{2}(?:[\\s.,\\/\\-*=]|ဒဲ့)*)+?)\\s*(?:[\\s.,\\/\\-=*]|ဒဲ့)*\\s*(\\d{3,})\\s*(?:[\\s.,\\/\\-=*]|ဒဲ့)*(${REVERSE_MARKERS.pattern})\\s*(?:[\\s.,\\/\\-=*]|ဒဲ့)*(\\d{3,})$", RegexOption.IGNORE_CASE).matchEntire(line)
                    if (m != null) {
                        // Every two-digit run in group 1 becomes a number; separators and ဒဲ့
                        // between them are ignored.
                        val numbers = Regex("\\d{2}").findAll(m.groupValues[1]).map(MatchValue()).toList()
                        val amount1 = m.groupValues[2].toInt()
                        val amount2 = m.groupValues[4].toInt()
                        numbers.forEach { n ->
                            val rev = n.reversed()
                            // The two entries for a double are summed later by aggregateAndSort,
                            // e.g. 22 at 123 becomes 246.
                            if (rev == n) {
                                successfulItems.add(ParsedItem(pad2(n), amount1, line))
                                successfulItems.add(ParsedItem(pad2(n), amount1, line))
                            } else {
                                successfulItems.add(ParsedItem(pad2(n), amount1, line))
                                successfulItems.add(ParsedItem(pad2(rev), amount2, line))
                            }
                        }
                        handled = true
                    }
                }
            }

            if (!handled) run { // Multiple numbers + optional reverse marker + amount
                if (pendingNumbers.isEmpty()) {
                    // With a marker, "12 34 R 500" gives 12, 21, 34 and 43 at 500 each; without
                    // one, "12 34 500" gives only 12 and 34.
                    val m = Regex("^((?:\\d{2}(?:[\\s.,\\/\\-*=]|ဒဲ့)*)+?)\\s*(?:[\\s.,\\/\\-=*]|ဒဲ့)*(${REVERSE_MARKERS.pattern})?\\s*(?:[\\s.,\\/\\-=*]|ဒဲ့)*(\\d{3,})$", RegexOption.IGNORE_CASE).matchEntire(line)
                    if (m != null) {
                        val numbers = Regex("\\d{2}").findAll(m.groupValues[1]).map(MatchValue()).toList()
                        val hasReverse = m.groupValues[2].isNotBlank() || REVERSE_MARKERS.containsMatchIn(m.groupValues[1])
                        val amt = m.groupValues[3].toInt()
                        numbers.forEach { n ->
                            val rev = n.reversed()
                            if (hasReverse) {
                                if (rev == n) {
                                    successfulItems.add(ParsedItem(pad2(n), amt, line))
                                    successfulItems.add(ParsedItem(pad2(n), amt, line))
                                } else {
                                    successfulItems.add(ParsedItem(pad2(n), amt, line))
                                    successfulItems.add(ParsedItem(pad2(rev), amt, line))
                                }
                            } else {
                                successfulItems.add(ParsedItem(pad2(n), amt, line))
                            }
                        }
                        pendingNumbers.clear()
                        handled = true
                    }
                }
            }

            if (!handled) run { // Multiple numbers + amount + reverse marker
                if (pendingNumbers.isEmpty()) {
                    // Same output as the marker form above, for lines where the marker comes after
                    // the amount, e.g. "12 34 500R".
                    val m = Regex("^((?:\\d{2}(?:[\\s.,\\/\\-*=]|ဒဲ့)*)+?)\\s*(?:[\\s.,\\/\\-=*]|ဒဲ့)*(\\d{3,})\\s*(${REVERSE_MARKERS.pattern})$", RegexOption.IGNORE_CASE).matchEntire(line)
                    if (m != null) {
                        val numbers = Regex("\\d{2}").findAll(m.groupValues[1]).map(MatchValue()).toList()
                        val amt = m.groupValues[2].toInt()
                        numbers.forEach { n ->
                            val rev = n.reversed()
                            if (rev == n) {
                                successfulItems.add(ParsedItem(pad2(n), amt, line))
                                successfulItems.add(ParsedItem(pad2(n), amt, line))
                            } else {
                                successfulItems.add(ParsedItem(pad2(n), amt, line))
                                successfulItems.add(ParsedItem(pad2(rev), amt, line))
                            }
                        }
                        pendingNumbers.clear()
                        handled = true
                    }
                }
            }

            if (!handled) run { // Single number
                // A line holding just two digits is queued rather than bet. It would not match the
                // multi-number steps above, which need an amount.
                val m = Regex("^(\\d{2})$").matchEntire(line)
                if (m != null) {
                    pendingNumbers.add(m.groupValues[1])
                    handled = true
                }
            }

            if (!handled) run {
                if (pendingNumbers.isNotEmpty()) {
                    // Closes the queue: "12" then "34 500" bets both 12 and 34 at 500.
                    // originalText is rebuilt as "n=amount" instead of the typed line.
                    val m = Regex("^(\\d{2})\\s*[.=\\-/*\\s/]?\\s*(\\d{3,})$", RegexOption.IGNORE_CASE).matchEntire(line)
                    if (m != null) {
                        val last = m.groupValues[1]
                        val amt = m.groupValues[2].toInt()
                        pendingNumbers.add(last)
                        pendingNumbers.forEach { n -> successfulItems.add(ParsedItem(pad2(n), amt, "$n=$amt")) }
                        pendingNumbers.clear()
                        handled = true
                    }
                }
            }

            if (!handled) run {
                if (pendingNumbers.isNotEmpty()) {
                    // Like the previous step but with a marker before the amount: "12" then "34 R
                    // 500" gives 12, 21, 34 and 43 at 500.
                    val rx = Regex("^(\\d{2})\\s*[.=\\-/*\\s/]?\\s*(?:${REVERSE_MARKERS.pattern})\\s*(\\d{3,})$", RegexOption.IGNORE_CASE)
                    val m = rx.matchEntire(line)
                    if (m != null) {
                        val last = m.groupValues[1]
                        val amt = m.groupValues[2].toInt()
                        pendingNumbers.add(last)
                        pendingNumbers.forEach { n ->
                            val nn = pad2(n)
                            val rev = nn.reversed()
                            if (rev == nn) {
                                successfulItems.add(ParsedItem(nn, amt, "$nn=$amt"))
                                successfulItems.add(ParsedItem(nn, amt, "$nn=$amt"))
                            } else {
                                successfulItems.add(ParsedItem(nn, amt, "$nn=$amt"))
                                successfulItems.add(ParsedItem(rev, amt, "$rev=$amt"))
                            }
                        }
                        pendingNumbers.clear()
                        handled = true
                    }
                }
            }

            if (!handled) run {
                if (pendingNumbers.isNotEmpty()) {
                    // An amount alone, optionally after - or =, closes the queue without adding a
                    // number: "12", "34", "=500" bets 12 and 34 at 500.
                    val m = Regex("^[\\-=]?\\s*(\\d{3,})$").matchEntire(line)
                    if (m != null) {
                        val amt = m.groupValues[1].toInt()
                        pendingNumbers.forEach { n -> successfulItems.add(ParsedItem(pad2(n), amt, "$n=$amt")) }
                        pendingNumbers.clear()
                        handled = true
                    }
                }
            }

            if (handled) {
                // Only handled lines are recorded here; a queued two-digit line counts as handled
                // for now and is moved to invalidLines after the loop if no amount line follows.
                if (!isSingleLineCheck) successfulLines.add(line)
            } else {
                invalidLines.add(line)
            }
        }

        // A digit set line with no keyword line after it, and numbers with no amount line, made no bet
        (listOfNotNull(pendingOriginalLine) + pendingNumbers).forEach { successfulLines.remove(it); invalidLines.add(it) }
        // Aggregation happens once, after every line, so the same number from different lines is
        // summed into one entry.
        val finalConsolidated = aggregateAndSort(successfulItems.toList())
        // Equals the sum over all raw items, because aggregation only regroups amounts.
        val total = finalConsolidated.sumOf { it.amount }
        // Both the consolidated list and the raw per-line list are returned, the raw one as a copy
        // taken here.
        return ParseResult(finalConsolidated, successfulItems.toList(), invalidLines, successfulLines, total)
    }
}
