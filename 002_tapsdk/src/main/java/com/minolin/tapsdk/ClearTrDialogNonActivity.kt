/*
 * A callable object that clears MinoLin.trDialogNonActivity when invoked.
 */
package com.minolin.tapsdk

internal object ClearTrDialogNonActivity : () -> Unit {
    override operator fun invoke() {
        MinoLin.trDialogNonActivity = null
    }
}
