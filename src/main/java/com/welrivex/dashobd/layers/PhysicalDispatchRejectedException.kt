/*
 * An unchecked exception that carries the ModuleDispatchFailure and puts its text in the message.
 */
package com.welrivex.dashobd.layers

class PhysicalDispatchRejectedException(
    val failure: ModuleDispatchFailure
) : IllegalStateException("Physical dispatch rejected: $failure")
