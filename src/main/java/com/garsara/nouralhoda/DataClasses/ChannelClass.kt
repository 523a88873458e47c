/*
 * Holds id, title, path, image URL and poster URL strings.
 */
package com.garsara.nouralhoda.DataClasses

data class ChannelClass (
    val id : String,
    val title : String,
    val path : String,
    val imageURL : String,
    val posterURL : String
    )
