/*
 * Optional callbacks for one pick: selected fires on a returned result, then success or fail, then
 * complete.
 */
package uts.sdk.modules.sgbFilePicker

import io.dcloud.uts.UTSObject

open class ChooseDocumentOptions (
    open var selected: (() -> Unit)? = null,
    open var success: ((ChooseDocumentSuccess) -> Unit)? = null,
    open var fail: ((ChooseDocumentFail) -> Unit)? = null,
    open var complete: ((Any) -> Unit)? = null
): UTSObject()
