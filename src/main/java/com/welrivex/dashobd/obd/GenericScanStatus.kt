package com.welrivex.dashobd.obd

/**
 * Overall outcome of one generic (SAE J1979 mode 03/07/0A) DTC scan, by the precedence of
 * GenericObd2Scanner.aggregate: a transport failure, then a malformed reply (ERROR), then any
 * decoded mode (OK), else NO_RESPONSE.
 */
enum class GenericScanStatus { OK, NO_RESPONSE, ERROR, TRANSPORT_FAILURE }
