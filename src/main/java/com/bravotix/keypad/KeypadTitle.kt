package com.bravotix.keypad

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** TopAppBar title: sub-user name and date. */
internal fun KeypadTitle(subUserName: String, date: String): @Composable () -> Unit = {
    Text("$subUserName  $date")
}
