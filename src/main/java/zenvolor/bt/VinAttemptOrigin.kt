package zenvolor.bt

/** Origin of a VIN read attempt. */
enum class VinAttemptOrigin { AUTOMATIC, MANUAL }
