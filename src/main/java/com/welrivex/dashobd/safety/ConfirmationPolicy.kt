package com.welrivex.dashobd.safety

/**
 * Whether an operation needs user confirmation, and the texts of the confirmation dialog.
 */
data class ConfirmationPolicy(
    val required: Boolean,
    val title: String,
    val message: String,
    val confirmLabel: String = "Confirm",
    val cancelLabel: String = "Cancel",
)
