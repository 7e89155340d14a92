package com.bravotix.keypad

// Expands one keypad entry into a list of number and amount pairs, according to the selected keyword.

// ─────────────────────────────────────────────────────────────
// KEYWORD EXPANSION LOGIC
// ─────────────────────────────────────────────────────────────

fun expandToEntries(
    numberInput: String,
    selectedKeyword: String?,
    amount: Int,
    reverseAmount: Int,
    isReverse: Boolean,
    useSlash: Boolean
): List<Pair<String, Int>> {
    val result = mutableListOf<Pair<String, Int>>()
    
    if (amount <= 0 && reverseAmount <= 0) return result

    if (selectedKeyword == null) {
        // Standard number entry
        if (numberInput.length == 2) {
            if (reverseAmount > 0) {
                // Slash Logic
                val reversedNum = numberInput.reversed()
                val a1 = if (amount > 0) amount else reverseAmount
                val a2 = if (useSlash || reverseAmount > 0) reverseAmount else amount
                result.add(numberInput to a1)
                result.add(reversedNum to a2)
            } else if (isReverse && amount > 0) {
                val rev = numberInput.reversed()
                result.add(numberInput to amount)
                result.add(rev to amount)
            } else if (amount > 0) {
                result.add(numberInput to amount)
            }
        }
        return result
    }

    when (selectedKeyword) {
        "အပူးစုံ" -> {
            for (d in 0..9) result.add("${d}${d}" to amount)
        }
        "မရှေ့နောက်" -> {
            val last = numberInput.takeLast(1).firstOrNull() ?: return result
            if (!last.isDigit()) return result
            listOf('1', '3', '5', '7', '9').forEach { o ->
                result.add("$o$last" to amount)
                result.add("$last$o" to amount)
            }
        }
        "မရှေ့ကပ်" -> {
            val last = numberInput.takeLast(1).firstOrNull() ?: return result
            if (!last.isDigit()) return result
            listOf('1', '3', '5', '7', '9').forEach { o ->
                result.add("$o$last" to amount)
            }
        }
        "မနောက်ကပ်" -> {
            val last = numberInput.takeLast(1).firstOrNull() ?: return result
            if (!last.isDigit()) return result
            listOf('1', '3', '5', '7', '9').forEach { o ->
                result.add("$last$o" to amount)
            }
        }
        "ညီကို" -> {
            listOf("01", "12", "23", "34", "45", "56", "67", "78", "89", "90", "10", "21", "32", "43", "54", "65", "76", "87", "98", "09").forEach {
                result.add(it to amount)
            }
        }
        "ညီ" -> {
            listOf("01", "12", "23", "34", "45", "56", "67", "78", "89", "90").forEach {
                result.add(it to amount)
            }
        }
        "ကို" -> {
            listOf("10", "21", "32", "43", "54", "65", "76", "87", "98", "09").forEach {
                result.add(it to amount)
            }
        }
        "မမ" -> {
            for (a in listOf('1', '3', '5', '7', '9')) {
                for (b in listOf('1', '3', '5', '7', '9')) {
                    result.add("$a$b" to amount)
                }
            }
        }
        "ဘရိတ်" -> {
            val sum = numberInput.filter { it.isDigit() }.lastOrNull()
            if (sum != null && sum.isDigit()) {
                val target = sum.digitToInt()
                for (i in 0..99) {
                    val s = i.toString().padStart(2, '0')
                    if ((s[0].digitToInt() + s[1].digitToInt()) % 10 == target) result.add(s to amount)
                }
            }
        }
        "ပါဝါ" -> {
            listOf("05", "16", "27", "38", "49", "50", "61", "72", "83", "94").forEach {
                result.add(it to amount)
            }
        }
        "မပူး" -> {
            for (d in listOf('1', '3', '5', '7', '9')) result.add("$d$d" to amount)
        }
        "ခွေ" -> {
            val d = numberInput.filter { it.isDigit() }.toSet()
            for (a in d) for (b in d) if (a != b) result.add("$a$b" to amount)
        }
        "အကပ်" -> {
            val parts = numberInput.split('/')
            if (parts.size == 2) {
                val l = parts[0].filter { it.isDigit() }.toSet()
                val r = parts[1].filter { it.isDigit() }.toSet()
                if (l.isNotEmpty() && r.isNotEmpty()) {
                    for (a in l) for (b in r) { if (a != b) { result.add("$a$b" to amount); result.add("$b$a" to amount) } else result.add("$a$b" to amount) }
                }
            }
        }
        "ခွေပူး" -> {
            val d = numberInput.filter { it.isDigit() }.toSet()
            for (a in d) for (b in d) result.add("$a$b" to amount)
        }
        "နက္ခတ်" -> {
            listOf("07", "18", "24", "35", "42", "53", "69", "70", "81", "96").forEach {
                result.add(it to amount)
            }
        }
        "နောက်" -> {
            val last = numberInput.takeLast(1).ifEmpty { null } ?: return result
            val d = last[0]
            if (!d.isDigit()) return result
            for (x in '0'..'9') result.add("$x$d" to amount)
        }
        "အပါ" -> {
            val last = numberInput.takeLast(1).ifEmpty { null } ?: return result
            val d = last[0]
            if (!d.isDigit()) return result
            val list = mutableListOf<String>()
            for (x in '0'..'9') list.add("$x$d")
            for (x in '0'..'9') list.add("$d$x")
            list.distinct().forEach { result.add(it to amount) }
        }
        "ထိပ်" -> {
            val last = numberInput.takeLast(1).ifEmpty { null } ?: return result
            val d = last[0]
            if (!d.isDigit()) return result
            for (x in '0'..'9') result.add("$d$x" to amount)
        }
        "စုံမ" -> {
            for (a in listOf('0', '2', '4', '6', '8')) {
                for (b in listOf('1', '3', '5', '7', '9')) {
                    result.add("$a$b" to amount)
                }
            }
        }
        "မစုံ" -> {
            for (a in listOf('1', '3', '5', '7', '9')) {
                for (b in listOf('0', '2', '4', '6', '8')) {
                    result.add("$a$b" to amount)
                }
            }
        }
        "စုံပူး" -> {
            for (d in listOf('0', '2', '4', '6', '8')) result.add("$d$d" to amount)
        }
        "စုံရှေ့နောက်" -> {
            val last = numberInput.takeLast(1).firstOrNull() ?: return result
            if (!last.isDigit()) return result
            listOf('0', '2', '4', '6', '8').forEach { o ->
                result.add("$o$last" to amount)
                result.add("$last$o" to amount)
            }
        }
        "စုံစုံ" -> {
            for (a in listOf('0', '2', '4', '6', '8')) {
                for (b in listOf('0', '2', '4', '6', '8')) {
                    result.add("$a$b" to amount)
                }
            }
        }
        "စုံရှေ့ကပ်" -> {
            val last = numberInput.takeLast(1).firstOrNull() ?: return result
            if (!last.isDigit()) return result
            listOf('0', '2', '4', '6', '8').forEach { o ->
                result.add("$o$last" to amount)
            }
        }
        "စုံနောက်ကပ်" -> {
            val last = numberInput.takeLast(1).firstOrNull() ?: return result
            if (!last.isDigit()) return result
            listOf('0', '2', '4', '6', '8').forEach { o ->
                result.add("$last$o" to amount)
            }
        }
        else -> {
            // Unknown keywords fall back to a plain two-digit entry
            if (numberInput.length == 2 && amount > 0) result.add(numberInput to amount)
        }
    }
    return result
}
