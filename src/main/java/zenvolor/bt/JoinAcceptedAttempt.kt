package zenvolor.bt

/** Waits for the reserved attempt to complete. */
internal suspend fun ConnectionController.LifecycleReservation.joinAcceptedAttempt() {
    // Suspends the caller until the reserved attempt finishes; it does not cancel it.
    attempt.join()
}
