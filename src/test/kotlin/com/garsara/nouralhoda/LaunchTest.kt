/*
 * Checks the launcher's routing: with no saved token it opens FirstRegisterActivity only after
 * 1000 ms have passed, and with a saved token launchToMain reaches MainActivity.
 */
package com.garsara.nouralhoda

import com.garsara.nouralhoda.Launch.FirstRegisterActivity
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LaunchTest : StandInHost() {
    @Test
    fun launcherRoutesByTheSavedToken() {
        val fresh = open(launcher())
        clock(900)
        assertNull(shadowOf(fresh).peekNextStartedActivity())
        clock(100)
        started(fresh, FirstRegisterActivity::class.java)

        saveToken("a-token")
        launchToMain()
    }
}
