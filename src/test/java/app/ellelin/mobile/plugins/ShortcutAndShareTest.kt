/*
 * Drives the AppShortcut and ShareReceiver plugins through a launch intent and then a new intent.
 * Shortcut intents are built from the shipped shortcuts.xml, and shares from ACTION_SEND and
 * ACTION_SEND_MULTIPLE. The pattern checked is that the launching intent is answered once by a
 * getInitial call, which then answers an empty object. An intent arriving later raises an event
 * instead, and a later share can still be read through getInitialShare. Shared files are inserted
 * through MediaProvider so that their name, type and size can be checked on the way back.
 */
package app.ellelin.mobile.plugins

import android.content.Intent
import android.net.Uri
import app.ellelin.mobile.R
import app.ellelin.mobile.standin.MediaProvider
import app.ellelin.mobile.standin.SqliteProvider
import app.ellelin.mobile.standin.WebLayer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.xmlpull.v1.XmlPullParser

@RunWith(RobolectricTestRunner::class)
class ShortcutAndShareTest {

    private val app = RuntimeEnvironment.getApplication()

    /** The launcher's intents for the shortcuts in the shipped res/xml/shortcuts.xml, by id. */
    private fun shippedShortcuts(): Map<String, Intent> {
        // Each intent tag is filed under the id of the most recent shortcut tag before it, and a
        // later intent under the same id replaces the earlier one.
        val parser = app.resources.getXml(R.xml.shortcuts)
        val intents = mutableMapOf<String, Intent>()
        var id = ""
        val ns = "http://schemas.android.com/apk/res/android"
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            if (parser.name == "shortcut") id = parser.getAttributeValue(ns, "shortcutId")
            if (parser.name == "intent") {
                intents[id] = Intent(parser.getAttributeValue(ns, "action"), Uri.parse(parser.getAttributeValue(ns, "data")))
                    .setClassName(parser.getAttributeValue(ns, "targetPackage"), parser.getAttributeValue(ns, "targetClass"))
            }
        }
        return intents
    }

    @Test
    fun shortcutLaunchIsHandedOutOnceAndLaterShortcutsAreEvents() {
        val shortcuts = shippedShortcuts()
        // The four ids pin the shipped file, so adding, removing or renaming a shortcut fails
        // here.
        assertEquals(setOf("new_chat", "new_note", "take_photo", "transcription"), shortcuts.keys)

        val web = WebLayer.launch(shortcuts.getValue("take_photo"))
        assertEquals("take_photo", web.resolve("AppShortcut", "getInitialShortcut").getString("action"))
        // A second call answers an empty object, so the launch shortcut is handed out only once.
        assertEquals(0, web.resolve("AppShortcut", "getInitialShortcut").length())

        val listener = web.listen("AppShortcut", "shortcutTriggered")
        // newIntent delivers to the running activity, so this shortcut has to arrive as a
        // shortcutTriggered event.
        web.controller.newIntent(shortcuts.getValue("new_note"))
        assertEquals("new_note", web.awaitAnswers(listener, 1).single().getJSONObject("data").getString("action"))
    }

    @Test
    fun viewIntentsOfAnotherSchemeOrHostAreIgnored() {
        // Neither an https URI with host shortcut nor the app's own scheme with host open counts
        // as a shortcut, whether it comes at launch or as a new intent.
        val web = WebLayer.launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://shortcut/new_chat")))
        web.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("app.ellelin.mobile://open/new_chat")))
        assertEquals(0, web.resolve("AppShortcut", "getInitialShortcut").length())
    }

    @Test
    fun sharedTextAndFilesAreHandedOutOnce() {
        val text = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "look at this").putExtra(Intent.EXTRA_SUBJECT, "A link")
        val web = WebLayer.launch(text)
        val share = web.resolve("ShareReceiver", "getInitialShare")
        // The subject comes back as the title, and a text-only share gives an empty files array.
        assertEquals(listOf("look at this", "A link", 0), listOf(share.getString("text"), share.getString("title"), share.getJSONArray("files").length()))
        assertEquals(0, web.resolve("ShareReceiver", "getInitialShare").length())

        // The media provider has to be registered before add can insert into it.
        SqliteProvider.install()
        // Each photo's bytes are its own file name, so both files are 7 bytes. add returns the
        // Images item URI that the share then carries.
        val photos = listOf("one.jpg" to "image/jpeg", "two.png" to "image/png").map { (name, type) -> MediaProvider.add(app, name, name.toByteArray(), type) }
        val listener = web.listen("ShareReceiver", "shareReceived")
        web.controller.newIntent(
            Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(photos)),
        )
        // One multi-file share raises one event, not one event per file.
        assertEquals(1, web.awaitAnswers(listener, 1).size)
        // getInitialShare now answers the later share, with each file's URI, display name, MIME
        // type and byte size in stream order.
        val files = web.resolve("ShareReceiver", "getInitialShare").getJSONArray("files")
        assertEquals(
            listOf("${photos[0]} one.jpg image/jpeg 7", "${photos[1]} two.png image/png 7"),
            (0 until files.length()).map { files.getJSONObject(it) }
                .map { "${it.getString("uri")} ${it.getString("name")} ${it.getString("mimeType")} ${it.getLong("size")}" },
        )
    }

    @Test
    fun aShareWithOnlyATitleIsIgnored() {
        // A subject without text or a stream counts as no share at all.
        val web = WebLayer.launch(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, "Only a title"))
        assertEquals(0, web.resolve("ShareReceiver", "getInitialShare").length())
    }
}
