/*
 * Bundles two item lists, two line lists and a count into one serializable value.
 */
package com.bravotix.utils

import java.io.Serializable

data class ParseResult(
    val successfulItems: List<ParsedItem>,
    val rawItems: List<ParsedItem>,
    val invalidLines: List<String>,
    val successfulLines: List<String>,
    val total: Int
) : Serializable
