/*
 * IllegalStateException signalling that ownership evidence changed before a physical write.
 */
package com.welrivex.dashobd.connection

class PhysicalWriteAuthorizationDeniedException :
    IllegalStateException("Live ownership evidence changed before physical write.")
