/*
 * Provides a single-screen text editor that pastes clipboard text, copies it back, replaces search
 * tokens in bulk, clears, and extends a template line such as "05 R 500" onto neighbouring
 * bare-number lines. onCreate binds every view in initializeViews before setupListeners wires the
 * buttons, so no handler runs on an unbound lateinit field. Every handler reads the full text of
 * etContent, builds a new string, writes it back with setText and shows a Toast. No state is kept
 * between clicks beyond the views themselves.
 */
package com.bravotix

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class CopyEditActivity : AppCompatActivity() {

    /**
     * Matches a whole line of digit groups, then R, r, = or -, then digits and anything after; "05
     * R 500" and "12.34=100" both match, while a bare "05" does not.
     */
    private val templatePattern = Regex(
        "^\\d+(?:[.\\s]*\\d+)*\\s*[Rr=\\-]\\s*\\d+.*"
    )
    /**
     * Matches a line of digits only, optionally split by dots or whitespace, such as "05" or "1.2
     * 3", with nothing after the last digit.
     */
    private val bareNumberPattern = Regex("^\\d+(?:[.\\s]*\\d+)*\$")


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_copy_edit)

        initializeViews()
        setupListeners()
    }

    
    private fun initializeViews() {
        etContent = findViewById(R.id.etContent)
        etSearch = findViewById(R.id.etSearchText)
        etReplace = findViewById(R.id.etReplaceText)
        btnPast = findViewById(R.id.btnPast)
        btnCopy = findViewById(R.id.btnCopy)
        btnReplace = findViewById(R.id.btnReplace)
        btnClear = findViewById(R.id.btnClear)
        btnFillAbove = findViewById(R.id.btnFillAbove)
        btnFillBelow = findViewById(R.id.btnFillBelow)
    }

    
    private fun setupListeners() {
        btnPast.setOnClickListener { pasteFromClipboard() }
        btnCopy.setOnClickListener { copyToClipboard() }
        btnReplace.setOnClickListener { applyReplacement() }
        btnClear.setOnClickListener { clearAllText() }
        btnFillAbove.setOnClickListener { fillAbove() }
        btnFillBelow.setOnClickListener { fillBelow() }
    }

    private fun pasteFromClipboard() {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clipData = clipboard.primaryClip
        // Only the first clip item is read, and coerceToText turns non-text items into text, so an
        // empty clip yields null and falls through to the else toast.
        val pastedText = clipData?.takeIf { it.itemCount > 0 }
            ?.getItemAt(0)
            ?.coerceToText(this)
            ?.toString()

        if (!pastedText.isNullOrEmpty()) {
            // @, ® နဲ့ "အာ" ကို R ပြောင်းပေးတာ
            val normalized = normalizeSymbols(pastedText)

            // paste ဝင်လာတဲ့ content ရဲ့ အဆုံးက whitespace တွေကို ဖြတ်
            etContent.setText(normalized.trimEnd())
            Toast.makeText(this, "Clipboard မှ Paste လုပ်ပြီးပါပြီ", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, "Clipboard မှာ data မရှိသေးပါ", Toast.LENGTH_SHORT).show()
        }
    }

    private fun copyToClipboard() {
        val textToCopy = etContent.text.toString()
        // isBlank refuses whitespace-only text here, while applyReplacement's isEmpty check lets
        // such text through.
        if (textToCopy.isBlank()) {
            Toast.makeText(this, "စာသားထည့်ပြီးမှ Copy လုပ်ပါ", Toast.LENGTH_SHORT).show()
            return
        }

        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("copy_edit", textToCopy)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(this, "Copy လုပ်ပြီးပါပြီ", Toast.LENGTH_SHORT).show()
    }
    private fun applyReplacement() {
        val source = etContent.text.toString()
        if (source.isEmpty()) {
            Toast.makeText(this, "စာသားထည့်ပါ", Toast.LENGTH_SHORT).show()
            return
        }

        val rawSearch = etSearch.text.toString()
        if (rawSearch.isEmpty()) {
            Toast.makeText(this, "ရှာရန်စာသား ထည့်ပါ", Toast.LENGTH_SHORT).show()
            return
        }

        // Tokens come from parseTokens, so "a,b" searches for "a" and "b" separately, not the
        // literal "a,b".
        val searchItems = parseTokens(rawSearch)
        if (searchItems.isEmpty()) {
            Toast.makeText(this, "ရှာရန်စာသား ထည့်ပါ", Toast.LENGTH_SHORT).show()
            return
        }

        val replacement = etReplace.text.toString()
        // One pass, longest key first, so no key breaks a longer one and no replacement is searched again
        val result = Regex(searchItems.sortedByDescending { it.length }.joinToString("|") { Regex.escape(it) }).replace(source) { replacement }
        etContent.setText(result)
        // Both inputs are cleared only after a successful replace; early returns leave them as
        // typed.
        etSearch.text?.clear()
        etReplace.text?.clear()
        Toast.makeText(this, "အစားထိုးပြီးပါပြီ", Toast.LENGTH_SHORT).show()
    }

    private fun clearAllText() {
        etContent.setText("")
        Toast.makeText(this, "စာသားများရှင်းပြီးပါပြီ", Toast.LENGTH_SHORT).show()
    }

    /**
     * The replacements run in sequence, so each input symbol becomes one "R" and nothing already
     * replaced is altered again.
     */
    private fun normalizeSymbols(raw: CharSequence): String {
        return raw.toString()
            .replace("@", "R")
            .replace("\u00AE", "R") // ® symbol
            .replace("\u1021\u102C", "R") // "အာ"
    }
    /**
     * The first delimiter found in the order newline, comma, space, pipe is the only one split on:
     * "a,b c" gives "a" and "b c", not three tokens.
     */
    private fun parseTokens(raw: String): List<String> {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return emptyList()

        val delimiters = listOf("\n", ",", " ", "|")
        for (delim in delimiters) {
            if (trimmed.contains(delim)) {
                return trimmed.split(delim)
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
            }
        }

        val hasLetterOrDigit = trimmed.any { it.isLetterOrDigit() }
        // A delimiter-free string of two or more symbols, such as "@#", splits per character; one
        // character, or any string with a letter or digit, stays a single token.
        return if (!hasLetterOrDigit && trimmed.length > 1) {
            // Treat symbol strings without delimiters as individual characters
            trimmed.map { it.toString() }
        } else {
            listOf(trimmed)
        }
    }

    private fun hasTemplate(line: String): Boolean = templatePattern.matches(line)

    private fun isBareNumber(line: String): Boolean = bareNumberPattern.matches(line)

    /**
     * The suffix starts at the first =, -, R or r; "05 R 500" gives "R 500", dropping the space
     * before R. An index of 0 means no number precedes it, so null is returned.
     */
    private fun extractSuffix(line: String): String? {
        val trimmed = line.trim()
        val idx = trimmed.indexOfFirst { it == '=' || it == '-' || it == 'R' || it == 'r' }
        return if (idx > 0) trimmed.substring(idx) else null
    }

    private fun fillAbove() {
        val content = etContent.text.toString()
        if (content.isEmpty()) {
            Toast.makeText(this, "စာသားထည့်ပါ", Toast.LENGTH_SHORT).show()
            return
        }

        val lines = content.lines().toMutableList()
        // fillAbove uses the last template line and fills upward, mirroring fillBelow, which uses
        // the first one and fills downward.
        val templateIndex = lines.indexOfLast { hasTemplate(it.trim()) }
        if (templateIndex == -1) {
            Toast.makeText(this, "ပုံစံ မတွေ့ပါ (ဥပမာ: 05 R 500)", Toast.LENGTH_SHORT).show()
            return
        }

        val suffix = extractSuffix(lines[templateIndex].trim()) ?: run {
            Toast.makeText(this, "Suffix ကို မဖတ်ရပါ", Toast.LENGTH_SHORT).show()
            return
        }

        // The walk stops at the first blank line, another template or any non-bare-number line, so
        // only an unbroken run of numbers directly above is changed; "07" becomes "07R 500".
        for (i in templateIndex - 1 downTo 0) {
            val trimmed = lines[i].trim()
            if (trimmed.isEmpty() || hasTemplate(trimmed)) break
            if (!isBareNumber(trimmed)) break
            lines[i] = "${trimmed}${suffix}"
        }

        // Filled lines are stored trimmed and untouched lines keep their spacing; rejoining with
        // "\n" turns any "\r\n" endings from lines() into "\n".
        etContent.setText(lines.joinToString("\n"))
        Toast.makeText(this, "အထက်မှ ဂဏန်းများကို ဖြည့်ပြီးပါပြီ", Toast.LENGTH_SHORT).show()
    }

    private fun fillBelow() {
        val content = etContent.text.toString()
        if (content.isEmpty()) {
            Toast.makeText(this, "စာသားထည့်ပါ", Toast.LENGTH_SHORT).show()
            return
        }

        val lines = content.lines().toMutableList()
        val templateIndex = lines.indexOfFirst { hasTemplate(it.trim()) }
        if (templateIndex == -1) {
            Toast.makeText(this, "ပုံစံ မတွေ့ပါ (ဥပမာ: 05 R 500)", Toast.LENGTH_SHORT).show()
            return
        }

        val suffix = extractSuffix(lines[templateIndex].trim()) ?: run {
            Toast.makeText(this, "Suffix ကို မဖတ်ရပါ", Toast.LENGTH_SHORT).show()
            return
        }

        // Same stop rules as fillAbove, applied to the run of lines directly below the first
        // template.
        for (i in templateIndex + 1 until lines.size) {
            val trimmed = lines[i].trim()
            if (trimmed.isEmpty() || hasTemplate(trimmed)) break
            if (!isBareNumber(trimmed)) break
            lines[i] = "${trimmed}${suffix}"
        }

        etContent.setText(lines.joinToString("\n"))
        Toast.makeText(this, "အောက်မှ ဂဏန်းများကို ဖြည့်ပြီးပါပြီ", Toast.LENGTH_SHORT).show()
    }

    /**
     * These lateinit views are set only in initializeViews; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var etContent: EditText
    private lateinit var etSearch: EditText
    private lateinit var etReplace: EditText
    private lateinit var btnPast: Button
    private lateinit var btnCopy: Button
    private lateinit var btnReplace: Button
    private lateinit var btnClear: Button
    private lateinit var btnFillAbove: Button
    private lateinit var btnFillBelow: Button
}
