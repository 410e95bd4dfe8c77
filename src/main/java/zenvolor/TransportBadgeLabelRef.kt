package zenvolor

/**
 * Function reference to the top-level [transportBadgeLabel] function.
 */
val transportBadgeLabelRef: (String) -> String = ::transportBadgeLabel
