/*
 * Holds one voucher's fields, which VoucherAdapter renders into a list row.
 */
package com.bravotix

data class Voucher(
    val id: Int,
    val subUserId: Int,
    val parentUserId: Int,
    val voucherNo: Int,
    val totalAmount: Int,
    val createdAt: String,
    val itemCount: Int,
    val subUserName: String
)
