/*
 * Carries the error code and message passed to fail and complete callbacks.
 */
package uts.sdk.modules.sgbFilePicker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ChooseDocumentFail (
    @JsonNotNull
    open var code: Number,
    @JsonNotNull
    open var message: String
): UTSObject()
