package com.garsara.nouralhoda

import com.garsara.nouralhoda.Launch.FirstRegisterActivity
import com.garsara.nouralhoda.Main.MainActivity
import org.junit.Assert.assertEquals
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
        assertEquals(FirstRegisterActivity::class.java.name, shadowOf(fresh).nextStartedActivity.component!!.className)

        saveToken("a-token")
        val registered = open(launcher())
        clock(1000)
        assertEquals(MainActivity::class.java.name, shadowOf(registered).nextStartedActivity.component!!.className)
    }
}
