package zenvolor.ediabas

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import dev.zenvolor.InternalEdiabasHostService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import zenvolor.ediabas.host.InternalEdiabasHostBinding
import java.io.File

/**
 * BMW EDIABAS data for the E70 in [folder]: the DME's SGBD d_motor (group d_0012) at address 0x12 for
 * the engine stand-in, and the read-only binding file's header followed by [bindings].
 */
internal fun e70Corpus(folder: File, bindings: String): File = folder.apply {
    File(this, "Ecu").mkdirs()
    File(this, "Ecu/d_motor.prg").writeBytes(ByteArray(64))
    File(this, "Ecu/d_0012.grp").writeBytes(ByteArray(32))
    File(this, "Ecu/standin-addresses.properties").writeText("d_motor=0x12\n")
    File(this, "zenvolor-ediabas-data.properties").writeText("formatVersion=1\nplatforms=E70\n")
    File(this, "zenvolor-ediabas-bindings.properties").writeText(
        """
        schemaVersion=1
        platform=E70
        identity=BMW
        approval=BMW_READ_ONLY_V1
        sourceIdentity=test corpus
        sourceVersion=1
        """.trimIndent() + "\n" + bindings,
    )
}

/** Android starts the manifest's in-app EDIABAS host service on bind; Robolectric is told its binder. */
internal fun bindInAppEdiabasHost(context: Application) {
    val intent = Intent(InternalEdiabasHostBinding.ACTION_BIND)
    val host = Robolectric.buildService(InternalEdiabasHostService::class.java, intent).create().get()
    shadowOf(context).setComponentNameAndServiceForBindService(
        ComponentName(context, InternalEdiabasHostService::class.java), host.onBind(intent),
    )
}
