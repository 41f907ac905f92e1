/*
 * Holds the same four callbacks as UTSCallback fields; chooseDocumentByJs wraps them into
 * ChooseDocumentOptions before a pick starts.
 */
package uts.sdk.modules.sgbFilePicker

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class ChooseDocumentOptionsJSONObject : UTSJSONObject() {
    open var selected: UTSCallback? = null
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
}
