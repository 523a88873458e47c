package com.garsara.nouralhoda.Classes

import com.garsara.nouralhoda.Main.PopupFragment

class Constants {
    companion object {
        val url = "https://content-server.example/appmanager/api.php?client=true&cmd="
        val quaranURL ="https://content-server.example/appmanager/"
        /**
         * These are callbacks set from outside this file. While a callback is null, the ?.let
         * calls skip it.
         */
        var showFragment: (() -> Unit?)? = null
        var hideFragment: (() -> Unit?)? = null
        var setNotification: (() -> Unit?)? = null
        lateinit var fragment: PopupFragment
    }
}
