/*
 * Pairs a title with a path string, compared by value.
 */
package com.garsara.nouralhoda.DataClasses

data class QuranClass(
    val title : String,
    val path : String
)
