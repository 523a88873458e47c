/*
 * Holds a category's id and title plus a mutable selection flag.
 */
package com.garsara.nouralhoda.DataClasses

data class CategoryClass (
    val id : String,
    val title : String,
    var isSelected : Boolean
    )
