/*
 * Holds the server URLs and the popup hooks the background service calls; hooks left null are
 * skipped through ?.let.
 */
package com.garsara.nouralhoda.Classes

import com.garsara.nouralhoda.Main.PopupFragment

class Constants {
    companion object {
        // The "nouralhoda.server" system property replaces the server part, e.g. http://127.0.0.1:8080
        val server = System.getProperty("nouralhoda.server") ?: "https://content-server.example"
        /**
         * Callers append a command, as in url + "get_last_notice".
         */
        val url = "$server/appmanager/api.php?client=true&cmd="
        val quaranURL ="$server/appmanager/"
        var showFragment: (() -> Unit)? = null
        var hideFragment: (() -> Unit)? = null
        var setNotification: (() -> Unit)? = null
        lateinit var fragment: PopupFragment
    }
}
