/*
 * Result of a successful pick: the cache copy's path, normalized name, resolver MIME type
 * (possibly empty) and byte size, with code 1.
 */
package uts.sdk.modules.sgbFilePicker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ChooseDocumentSuccess (
    @JsonNotNull
    open var code: Number,
    @JsonNotNull
    open var filePath: String,
    @JsonNotNull
    open var fileName: String,
    @JsonNotNull
    open var mimeType: String,
    @JsonNotNull
    open var size: Number
): UTSObject()
