/*
 * Checks EllelinFilesApiClient against a StandInServer account. The first test lists teams, makes
 * a folder, uploads in three steps (request a URL, PUT the bytes, confirm), then lists, reads
 * metadata, downloads, deduplicates by hash, moves with a rename and deletes. The second test
 * shows that server errors reach the caller as EllelinApiException carrying the HTTP code and the
 * server's message. setUp installs the server before creating the account whose token the client
 * sends.
 */
package app.ellelin.mobile.documents

import app.ellelin.mobile.standin.StandInServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EllelinFilesApiClientTest {

    private lateinit var account: StandInServer.Account

    @Before
    fun setUp() {
        StandInServer.install()
        account = StandInServer.createAccount("files-token")
    }

    @Test
    fun wholeRoundFromFolderToUploadDownloadMoveAndDelete() {
        val client = EllelinFilesApiClient("files-token")
        val team = client.listTeams().single()
        // The new account has exactly one team, and it is personal.
        assertTrue(team.isPersonal)

        val folder = client.mkdir("Docs", team.id, null)
        val bytes = "hello files".toByteArray()
        val sha = EllelinFilesApiClient.sha256Hex(bytes)
        // The hash and size are sent before any bytes. alreadyExists false means the content is
        // new, so uploadUrl is set.
        val upload = client.requestUploadUrl(sha, bytes.size.toLong(), "text/plain", "a.txt", folder.id)
        assertFalse(upload.alreadyExists)
        client.putToSignedUrl(upload.uploadUrl!!, "text/plain", bytes)
        // Confirming attaches the uploaded content to a name, folder and team, and returns the new
        // item.
        val file = client.confirmUpload(sha, "a.txt", "text/plain", bytes.size.toLong(), folder.id, team.id)

        val listed = client.listTree(team.id, folder.id).single()
        assertEquals(listOf(file.id, "a.txt", sha), listOf(listed.id, listed.name, listed.sha256))
        assertEquals(listOf("Docs"), client.listTree(team.id, null).filter { it.isDirectory }.map { it.name })
        assertEquals(sha, client.getFileMeta(file.id).sha256)
        val downloaded = client.openDownloadStream(client.getDownloadUrl(file.id)).use { it.readBytes() }
        assertArrayEquals(bytes, downloaded)

        // The same hash under a different name and with no folder is reported as existing,
        // together with the first file's id.
        val again = client.requestUploadUrl(sha, bytes.size.toLong(), "text/plain", "b.txt", null)
        assertTrue(again.alreadyExists)
        assertEquals(file.id, again.existingItemId)

        // A null parent with moveRequested true moves the file to the root, so parentId reads back
        // as null.
        client.moveOrRename(file.id, null, moveRequested = true, newName = "renamed.txt")
        val moved = client.getFileMeta(file.id)
        assertEquals("renamed.txt" to null, moved.name to moved.parentId)

        client.deleteItem(file.id)
        assertTrue(client.listTree(team.id, null).none { it.id == file.id })
    }

    @Test
    fun errorsCarryTheServersStatusMessage() {
        // runCatching captures the exception. The cast fails the test if some other type is
        // thrown.
        val wrongToken = runCatching { EllelinFilesApiClient("wrong").listTeams() }.exceptionOrNull() as EllelinApiException
        assertEquals(401, wrongToken.code)
        assertTrue(wrongToken.message!!.endsWith("Unauthorized"))

        val client = EllelinFilesApiClient("files-token")
        // "00" is a hash the server never received content for, so confirming it yields a 400.
        val unknown = runCatching { client.confirmUpload("00", "x", "text/plain", 1, null, null) }.exceptionOrNull() as EllelinApiException
        assertEquals(400, unknown.code)
        assertTrue(unknown.message!!.contains("No uploaded content"))
    }
}
