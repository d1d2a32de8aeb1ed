package com.priterio.designsystem.component

/** Built-in MZ field affordances. */
enum class MzTextFieldKind {
    /**
     * Reordering entries changes their ordinal and compareTo results.
     */
    Text,
    Select,
    Area,
}
