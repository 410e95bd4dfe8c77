package zenvolor.ediabas.data

/** External archive content exceeded a ZenvoLor staging safety budget. */
class EdiabasImportBudgetExceeded(message: String) : Exception(message)
