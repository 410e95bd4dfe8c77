/*
 * Turns command-line options into a release manifest file. main collects each --key value pair
 * into a map of lists, reads the fields, converts the numeric ones to Long and passes them to
 * ManifestGenerator.generate. A Success result is written to the --out path, and that file's
 * absolute path is printed. A Rejected result prints its error message to stderr. Any parse or
 * conversion failure goes through usageError, which ends the process before later steps run.
 */
package zenvolor.update.manifest

import java.io.File
import kotlin.system.exitProcess

/**
 * CLI entry point for generating a ZenvoLor release manifest.
 *
 * Arguments:
 *   --version-name <name>          (required)
 *   --version-code <code>          (required)
 *   --download-url <url>           (required)
 *   --sha256 <hex>                 (required)
 *   --size-bytes <n>               (required)
 *   --published-at <iso8601>       (required)
 *   --release-note <note>          (repeatable)
 *   --required                     (flag, default false)
 *   --min-supported-version-code <n> (optional)
 *   --out <path>                   (required)
 *
 * Exit code 0 on success, 1 on generation/validation rejection, 2 on usage error.
 */
fun main(args: Array<String>) {
    // Parse named arguments
    val argMap = mutableMapOf<String, MutableList<String>>()
    // --required takes no value, so it is tracked here and never stored in argMap.
    var requiredFlag = false
    var i = 0
    while (i < args.size) {
        val arg = args[i]
        when {
            arg == "--required" -> {
                requiredFlag = true
                i++
            }
            // A key needs a following value, so a trailing --key with nothing after it falls
            // through to usageError. The next token is taken as the value even if it starts with
            // --, so `--sha256 --out` stores "--out" as the sha256.
            arg.startsWith("--") && i + 1 < args.size -> {
                val key = arg.removePrefix("--")
                val value = args[i + 1]
                // Repeated keys append instead of replacing, which is how --release-note collects
                // every occurrence.
                argMap.getOrPut(key) { mutableListOf() }.add(value)
                i += 2
            }
            else -> {
                usageError("Unrecognized or incomplete argument: $arg")
            }
        }
    }

    // For a key given more than once, the last value wins: `--out a --out b` yields b.
    fun single(key: String): String? = argMap[key]?.lastOrNull()
    fun requiredSingle(key: String): String =
        single(key) ?: usageError("Missing required --$key")

    val versionName = requiredSingle("version-name")
    val versionCodeStr = requiredSingle("version-code")
    val versionCode = versionCodeStr.toLongOrNull()
        ?: usageError("--version-code must be an integer")
    val downloadUrl = requiredSingle("download-url")
    val sha256 = requiredSingle("sha256")
    val sizeBytesStr = requiredSingle("size-bytes")
    val sizeBytes = sizeBytesStr.toLongOrNull()
        ?: usageError("--size-bytes must be an integer")
    val publishedAt = requiredSingle("published-at")
    val outPath = requiredSingle("out")

    val releaseNotes = argMap["release-note"]?.toList() ?: emptyList()
    val minSupportedStr = single("min-supported-version-code")
    val minSupported = minSupportedStr?.let {
        it.toLongOrNull() ?: usageError("--min-supported-version-code must be an integer")
    }

    val generationArgs = ManifestGenerationArgs(
        versionName = versionName,
        versionCode = versionCode,
        downloadUrl = downloadUrl,
        sha256 = sha256,
        sizeBytes = sizeBytes,
        publishedAt = publishedAt,
        releaseNotes = releaseNotes,
        required = requiredFlag,
        minimumSupportedVersionCode = minSupported
    )

    when (val result = ManifestGenerator.generate(generationArgs)) {
        is ManifestGenerationResult.Success -> {
            val outFile = File(outPath)
            // Creates any missing parent directories. A bare file name has no parent, so nothing
            // is created and the file lands in the working directory.
            outFile.parentFile?.mkdirs()
            outFile.writeText(result.json)
            println(File(outPath).absolutePath)
            exitProcess(0)
        }
        is ManifestGenerationResult.Rejected -> {
            System.err.println(result.error.message)
            exitProcess(1)
        }
    }
}

/**
 * Returns Nothing, so callers can put it after ?: where a String or Long is expected. Exit code 2
 * keeps usage errors apart from the code 1 used for rejection.
 */
private fun usageError(message: String): Nothing {
    System.err.println(message)
    System.err.println(
        "Usage: update-manifest --version-name <name> --version-code <code> " +
            "--download-url <url> --sha256 <hex> --size-bytes <n> " +
            "--published-at <iso8601> --out <path> " +
            "[--release-note <note>]... [--required] [--min-supported-version-code <n>]"
    )
    exitProcess(2)
}
