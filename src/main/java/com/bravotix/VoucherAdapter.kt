/*
 * Binds a list of Voucher objects to RecyclerView rows inflated from item_voucher, forwarding a
 * tap on the row and a tap on its delete icon to the caller's two callbacks. The adapter only
 * reads the list it is given.
 */
package com.bravotix

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.DecimalFormat

class VoucherAdapter(
    private val vouchers: List<Voucher>,
    private val onClick: (Voucher) -> Unit,
    private val onDelete: (Voucher) -> Unit
) : RecyclerView.Adapter<VoucherAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_voucher, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val voucher = vouchers[position]
        // %02d pads to at least two digits: voucher 7 shows as "07", while 123 stays "123".
        holder.tvVoucherNo.text = "ဘောင်ချာ #${String.format("%02d", voucher.voucherNo)}"
        holder.tvDate.text = voucher.createdAt
        // The #,### pattern groups thousands, so 1500000 becomes "1,500,000" with the default
        // locale's separator.
        holder.tvTotalAmount.text = "${DecimalFormat("#,###").format(voucher.totalAmount)} KS"
        holder.tvItemCount.text = "အကွက်ရေ: ${voucher.itemCount}"
        // Listeners are set again on every bind, so a recycled holder reports the voucher now at
        // its position.
        holder.itemView.setOnClickListener { onClick(voucher) }
        holder.btnDelete.setOnClickListener { onDelete(voucher) }
    }

    override fun getItemCount() = vouchers.size

    /**
     * Looks up the row's views once per inflated row, so binding does no findViewById calls.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvVoucherNo: TextView = view.findViewById(R.id.tvVoucherNo)
        val tvDate: TextView = view.findViewById(R.id.tvDate)
        val tvTotalAmount: TextView = view.findViewById(R.id.tvTotalAmount)
        val tvItemCount: TextView = view.findViewById(R.id.tvItemCount)
        val btnDelete: ImageView = view.findViewById(R.id.btnDelete)
    }
}
