package zenvolor

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/**
 * Opens the share sheet for [file] through the app's FileProvider, granting the receiving app
 * read access. [recipients] fill the e-mail "to" field when given.
 */
fun Context.shareFile(
    file: File,
    mimeType: String,
    subject: String,
    chooserTitle: String,
    recipients: Array<String> = emptyArray(),
) {
    val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = mimeType
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_SUBJECT, subject)
        if (recipients.isNotEmpty()) putExtra(Intent.EXTRA_EMAIL, recipients)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    startActivity(Intent.createChooser(send, chooserTitle).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
