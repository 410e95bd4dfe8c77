package zenvolor.cluster

import kotlinx.serialization.json.Json

/** Json used for cluster frames and configuration; defaults are written so the page sees every field. */
val clusterJson: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}
