package zenvolor.garage

/** Free-tier ceiling. */
const val GARAGE_FREE_SLOT_LIMIT: Int = 1

/** Hard ceiling on garage slots. */
const val GARAGE_MAX_SLOTS: Int = 10

/**
 * Renaming these keys loses access to values already stored under them.
 */
private const val PREFS_NAME = "zenvolor_garage"
private const val KEY_ACTIVE_SLOT = "active_slot_index"
private const val ROW_COMMAND_PREFS = "zenvolor_row_commands"
private const val ROW_COMMAND_KEY = "commands"
