/*
 * Pairs a name with comment text, compared by value.
 */
package com.garsara.nouralhoda.DataClasses

data class CommentClass (
    val name : String,
    val comment : String
)
