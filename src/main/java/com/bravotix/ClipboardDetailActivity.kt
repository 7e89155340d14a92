/*
 * Displays one group of parsed items beside its original text, lets the user edit each item's
 * number and amount or delete rows, and hands the edited list back to the caller. onCreate reads
 * the original text, group index and items from the launching intent, copying each item into
 * editingItems. The row adapter shares that same list, writes edits into it by position, and calls
 * back so the total is recomputed. Save returns the list and the received group index with
 * RESULT_OK, while back and cancel finish without setting a result.
 */
package com.bravotix

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravotix.utils.ParsedItem
import java.text.DecimalFormat

class ClipboardDetailActivity : AppCompatActivity() {

    private lateinit var adapter: DetailItemAdapter
    /**
     * Shared with the adapter, which replaces and removes entries in place; it is the list
     * returned on save.
     */
    private val editingItems = mutableListOf<ParsedItem>()
    private var originalText: String = ""
    /**
     * Stays -1 when the intent carries no index; it is sent back unchanged on save so the caller
     * can match the result to its group.
     */
    private var groupIndex: Int = -1

    private lateinit var rvDetailItems: androidx.recyclerview.widget.RecyclerView
    private lateinit var tvTotal: TextView
    private lateinit var tvOriginalText: TextView
    private lateinit var btnSave: Button
    private lateinit var btnCancel: Button
    private lateinit var btnBack: android.widget.ImageView

    /**
     * Keys for both the launch intent and the result intent; EXTRA_GROUP_INDEX is used in both
     * directions.
     */
    companion object {
        const val EXTRA_ORIGINAL_TEXT = "original_text"
        const val EXTRA_ITEMS = "items"
        const val EXTRA_GROUP_INDEX = "group_index"
        const val RESULT_ITEMS = "result_items"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clipboard_detail)
        
        // Resize the layout when the keyboard is shown
        window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        rvDetailItems = findViewById(R.id.rvDetailItems)
        tvTotal = findViewById(R.id.tvTotal)
        tvOriginalText = findViewById(R.id.tvOriginalText)
        btnSave = findViewById(R.id.btnSave)
        btnCancel = findViewById(R.id.btnCancel)
        btnBack = findViewById(R.id.btnBack)

        originalText = intent.getStringExtra(EXTRA_ORIGINAL_TEXT) ?: ""
        groupIndex = intent.getIntExtra(EXTRA_GROUP_INDEX, -1)
        
        // The safe cast gives null if the extra is missing or is not an ArrayList, which leaves
        // editingItems empty and the total at 0.
        @Suppress("UNCHECKED_CAST")
        val intentItems = intent.getSerializableExtra(EXTRA_ITEMS) as? ArrayList<ParsedItem>
        intentItems?.forEach { editingItems.add(it.copy()) }

        tvOriginalText.text = originalText
        
        // The adapter is built after editingItems is filled and updateTotal runs after that, so
        // the first total covers every passed item.
        setupRecyclerView()
        updateTotal()

        btnBack.setOnClickListener { finish() }
        btnCancel.setOnClickListener { finish() }
        
        btnSave.setOnClickListener {
            val resultIntent = Intent()
            // Wrapping in an ArrayList gives a Serializable extra; its entries include every edit
            // the row watchers wrote back.
            resultIntent.putExtra(RESULT_ITEMS, ArrayList(editingItems))
            resultIntent.putExtra(EXTRA_GROUP_INDEX, groupIndex)
            setResult(RESULT_OK, resultIntent)
            finish()
        }
    }

    private fun setupRecyclerView() {
        // The callback reruns updateTotal after amount edits and deletions; number edits do not
        // trigger it.
        adapter = DetailItemAdapter(editingItems) { updateTotal() }
        rvDetailItems.layoutManager = LinearLayoutManager(this)
        rvDetailItems.adapter = adapter
    }

    private fun updateTotal() {
        // Example: amounts 1500, 2000 and 250 sum to 3750, shown with grouping as "Total: 3,750"
        // in a comma locale; an empty list shows "Total: 0".
        val total = editingItems.sumOf { it.amount }
        val formatter = DecimalFormat("#,###")
        tvTotal.text = "Total: ${formatter.format(total)}"
    }

    /**
     * Edits store new copies of ParsedItem into items by position rather than changing the
     * existing row objects.
     */
    inner class DetailItemAdapter(
        private val items: MutableList<ParsedItem>,
        private val onChange: () -> Unit
    ) : RecyclerView.Adapter<DetailItemAdapter.ViewHolder>() {

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val etNumber: EditText = view.findViewById(R.id.etNumber)
            val etAmount: EditText = view.findViewById(R.id.etAmount)
            val btnDelete: android.widget.ImageView = view.findViewById(R.id.btnDelete)
            
            /**
             * Kept on the holder so the next bind of a recycled view can detach the watcher added
             * by the previous bind.
             */
            var numberWatcher: android.text.TextWatcher? = null
            var amountWatcher: android.text.TextWatcher? = null
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_detail_row, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            
            // Remove old watchers before setting the bound values
            holder.etNumber.removeTextChangedListener(holder.numberWatcher)
            holder.etAmount.removeTextChangedListener(holder.amountWatcher)

            // Because the watchers were detached first, these setText calls neither write back
            // into items nor trigger onChange, and each bind leaves one watcher per field.
            holder.etNumber.setText(item.number)
            holder.etAmount.setText(item.amount.toString())

            // Ensure keyboard shows when an EditText is clicked
            holder.etNumber.setOnClickListener {
                it.requestFocus()
                showKeyboard(it)
            }
            holder.etAmount.setOnClickListener {
                it.requestFocus()
                showKeyboard(it)
            }
            
            holder.etNumber.setOnFocusChangeListener { v, hasFocus -> if (hasFocus) showKeyboard(v) }
            holder.etAmount.setOnFocusChangeListener { v, hasFocus -> if (hasFocus) showKeyboard(v) }

            // Setup new watchers
            holder.numberWatcher = object : android.text.TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // The position is read at edit time rather than captured at bind, so it stays
                    // correct after deletions shift rows; NO_POSITION skips the write.
                    val pos = holder.adapterPosition
                    if (pos != RecyclerView.NO_POSITION) {
                        items[pos] = items[pos].copy(number = s.toString())
                    }
                }
            }
            holder.etNumber.addTextChangedListener(holder.numberWatcher)

            holder.amountWatcher = object : android.text.TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    val pos = holder.adapterPosition
                    if (pos != RecyclerView.NO_POSITION) {
                        // Empty, non-numeric or out-of-range text, such as "" or "12a", is stored
                        // as amount 0.
                        val amt = s.toString().toIntOrNull() ?: 0
                        items[pos] = items[pos].copy(amount = amt)
                        onChange() // Amount edits update the total
                    }
                }
            }
            holder.etAmount.addTextChangedListener(holder.amountWatcher)

            holder.btnDelete.setOnClickListener {
                val pos = holder.adapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    items.removeAt(pos)
                    notifyItemRemoved(pos)
                    // Rows after the removed one now sit one index lower, so rebinding from pos
                    // onward refreshes their positions.
                    notifyItemRangeChanged(pos, items.size)
                    onChange()
                }
            }
        }

        private fun showKeyboard(view: View) {
            // getSystemService belongs to the enclosing activity, which the adapter can reach
            // because it is an inner class.
            val imm = getSystemService(INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
            imm.showSoftInput(view, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)
        }

        override fun getItemCount(): Int = items.size
    }
}
