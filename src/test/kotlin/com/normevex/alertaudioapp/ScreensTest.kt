/*
 * Opens MainActivity offline from its launcher intent and checks the empty state, then follows the
 * menu to AboutActivity and back.
 */
package com.normevex.alertaudioapp

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    @Test
    fun mainOpensFromLauncherOfflineAndShowsEmpty() {
        setOnline(false)
        val main = launchMain()
        // When offline with no folders, the empty text shows and the progress bar is hidden.
        waitFor("tvEmpty") { main.findViewById<View>(R.id.tvEmpty).visibility == View.VISIBLE }
        assertEquals(View.GONE, main.findViewById<View>(R.id.progressBar).visibility)
    }

    @Test
    fun aboutOpensFromMenuShowsConditionsAndUpFinishes() {
        setOnline(false)
        val main = launchMain()
        main.findViewById<View>(R.id.ivMenu).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val item = popup.menu.getItem(0)
        assertEquals("À propos", item.title)
        // The popup's first item is clicked through the listener that the activity set on it.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)

        val intent = shadowOf(main).nextStartedActivity
        assertEquals(AboutActivity::class.java.name, intent.component!!.className)
        // The About screen is built from the intent the main screen started, as the system would
        // start it.
        val about = Robolectric.buildActivity(AboutActivity::class.java, intent).setup().get()
        assertEquals("À propos", about.supportActionBar!!.title)
        assertTrue(about.findViewById<TextView>(R.id.tvContent).text.startsWith("Conditions d'utilisation"))

        // The action bar's up button must finish the activity.
        shadowOf(about).clickMenuItem(android.R.id.home)
        assertTrue(about.isFinishing)
    }
}
