/*
 * Keeps one process-wide mutable list of commissions, rebuilt from sub-users so that each sub-user
 * yields one entry.
 */
package com.bravotix

// Static storage for commission list
object CommissionActivity {
    var staticCommissionList = mutableListOf<Commission>()

    // Initialize commissions from sub-users
    fun initializeFromSubUsers(subUsers: List<SubUser>) {
        // Clearing first means repeated calls replace the list rather than append to it.
        staticCommissionList.clear()
        subUsers.forEach { subUser ->
            staticCommissionList.add(
                Commission(
                    commissionId = subUser.id.toString(),
                    name = subUser.username,
                    commissionRate = subUser.commissionRate,
                    multiplier = 0
                )
            )
        }
    }

}
