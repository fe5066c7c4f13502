/*
 * Saves an attachment through `FieldAttachmentStore` and checks the returned descriptor, which
 * holds the plaintext size and its lowercase hex SHA-256. It then reads the bytes back through
 * `open` and passes `verify`. It also confirms that the file on disk, under attachments named by
 * `localId`, neither shows the plaintext nor survives a one-byte change.
 */
package org.obvivio.field.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FieldAttachmentStoreTest {
    @Test fun storedFilesAreEncryptedAndVerifiedAgainstTheirDescriptor() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val store = FieldAttachmentStore(context)
        // About 480,000 bytes, so the file is large enough to hold offset 100 altered below.
        val bytes = "signed attendance sheet ".repeat(20_000).toByteArray()
        val descriptor = store.save(bytes.inputStream(), "SignedAttendance", "application/pdf", "sheet.pdf")
        assertEquals(bytes.size.toLong(), descriptor.getLong("size"))
        assertEquals(MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }, descriptor.getString("sha256"))
        assertArrayEquals(bytes, store.open(descriptor).use { it.readBytes() })
        store.verify(descriptor)
        val file = File(File(context.filesDir, "attachments"), descriptor.getString("localId"))
        // ISO_8859_1 maps each byte to one char, so searching the raw file for the plaintext
        // phrase is exact.
        assertFalse(String(file.readBytes(), Charsets.ISO_8859_1).contains("signed attendance"))
        // One altered byte fails the check.
        file.writeBytes(file.readBytes().also { it[100] = (it[100] + 1).toByte() })
        // The check rejects the altered file by throwing IllegalStateException.
        assertThrows(IllegalStateException::class.java) { store.verify(descriptor) }
    }
}
