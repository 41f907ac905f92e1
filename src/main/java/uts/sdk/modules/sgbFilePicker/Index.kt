/*
 * Lets a caller pick a plain-text or .docx document through the system picker and copies it into
 * the app cache. chooseDocument registers one activity-result listener, stores the options in
 * pendingOptions and launches the picker. The listener filters on REQUEST_CODE, copies the chosen
 * URI with copyDocumentToCache and reports through callbackSuccess or callbackFail. Only one pick
 * may be pending, and both helpers clear pendingOptions before calling back, so each request is
 * answered once.
 */
package uts.sdk.modules.sgbFilePicker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import io.dcloud.uts.Date
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSError
import io.dcloud.uts.split
import io.dcloud.uts.toLowerCase
import io.dcloud.uts.toString
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

val REQUEST_CODE: Int = 727602

/**
 * Set on the first registerActivityResult call and never reset, so later picks don't add a second
 * listener.
 */
var activityResultRegistered: Boolean = false
/**
 * Options of the pick in progress, or null for none; while non-null, new picks fail with 1005.
 */
var pendingOptions: ChooseDocumentOptions? = null

val chooseDocument: (options: ChooseDocumentOptions) -> Unit = fun(options: ChooseDocumentOptions) {
  // Registered before any check, so the listener exists before the picker can return.
  registerActivityResult()
  val activity = UTSAndroid.getUniActivity()
  if (activity == null) {
    val failure = ChooseDocumentFail(1001, "未获取到Activity")
    options.fail?.invoke(failure)
    options.complete?.invoke(failure)
    return
  }
  if (pendingOptions != null) {
    val failure = ChooseDocumentFail(1005, "已有文件选择任务进行中")
    options.fail?.invoke(failure)
    options.complete?.invoke(failure)
    return
  }
  // Stored before launching so the listener can find it; if launching throws, callbackFail reports
  // 1006 and clears it.
  pendingOptions = options
  try {
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
    intent.addCategory(Intent.CATEGORY_OPENABLE)
    // The wildcard type combined with EXTRA_MIME_TYPES limits selection to plain text and .docx.
    intent.setType("*/*")
    intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf(
      "text/plain",
      "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
    ))
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    activity.startActivityForResult(Intent.createChooser(intent, "选择文档"), REQUEST_CODE)
  } catch (e: Throwable) {
    callbackFail(1006, e.message ?: "打开文件选择器失败")
  }
}

fun callbackFail(code: Number, message: String) {
  // Clears the request before calling back, so a callback may start a new pick.
  val options = pendingOptions
  pendingOptions = null
  if (options != null) {
    val failure = ChooseDocumentFail(code, message)
    options.fail?.invoke(failure)
    options.complete?.invoke(failure)
  }
}

fun callbackSuccess(result: ChooseDocumentSuccess) {
  val options = pendingOptions
  pendingOptions = null
  if (options != null) {
    options.success?.invoke(result)
    options.complete?.invoke(result)
  }
}

fun registerActivityResult() {
  if (activityResultRegistered) {
    return
  }
  activityResultRegistered = true
  UTSAndroid.onAppActivityResult(fun(requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode != REQUEST_CODE) {
      return
    }
    // A cancelled picker or a missing intent also ends the pending request, with code 1002.
    if (resultCode != Activity.RESULT_OK || data == null) {
      callbackFail(1002, "cancel")
      return
    }
    try {
      // selected runs before the copy begins.
      pendingOptions?.selected?.invoke()
      val uri = data.data
      if (uri == null) {
        callbackFail(1003, "未获取到文件")
        return
      }
      callbackSuccess(copyDocumentToCache(uri))
    } catch (e: Throwable) {
      // Any exception from the copy, including UTSError and IOException, becomes code 1004
      // carrying its message.
      callbackFail(1004, e.message ?: "选择文件失败")
    }
  })
}

/**
 * Reads DISPLAY_NAME from the resolver's first row; with no Activity it returns an empty string
 * and skips the fallback.
 */
fun getDocumentName(uri: Uri): String {
  val activity = UTSAndroid.getUniActivity()
  if (activity == null) {
    return ""
  }
  var name = ""
  val cursor = activity.getContentResolver().query(uri, null, null, null, null)
  if (cursor != null) {
    try {
      if (cursor.moveToFirst()) {
        val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (index >= 0) {
          name = cursor.getString(index) ?: ""
        }
      }
    } finally {
      cursor.close()
    }
  }
  if (name.length == 0) {
    name = uri.toString().split("/").pop()!!.split(":").pop()!!
  }
  return name
}

/**
 * Keeps names ending in .docx or .txt (any case); otherwise appends .txt for text/plain and .docx
 * for every other type, e.g. ("notes", "text/plain") gives notes.txt and ("", "") gives
 * document.docx.
 */
fun normalizeFileName(fileName: String, mimeType: String): String {
  var name = fileName
  if (name.length == 0) {
    name = "document"
  }
  if (name.toLowerCase().endsWith(".docx") || name.toLowerCase().endsWith(".txt")) {
    return name
  }
  if (mimeType == "text/plain") {
    return name + ".txt"
  }
  return name + ".docx"
}

@Throws(UTSError::class, IOException::class)
fun copyDocumentToCache(uri: Uri): ChooseDocumentSuccess {
  val activity = UTSAndroid.getUniActivity()
  if (activity == null) {
    throw UTSError("未获取到Activity")
  }
  val resolver = activity.getContentResolver()
  val mimeType = resolver.getType(uri) ?: ""
  val displayName = getDocumentName(uri)
  val fileName = normalizeFileName(displayName, mimeType)
  // The millisecond prefix keeps repeated picks of one name apart, and path or reserved characters
  // become underscores, e.g. a/b.txt becomes <ms>_a_b.txt.
  val safeFileName = (Date.now().toString(10) + "_" + fileName)
    .replace("/", "_")
    .replace("\\", "_")
    .replace(":", "_")
    .replace("*", "_")
    .replace("?", "_")
    .replace("\"", "_")
    .replace("<", "_")
    .replace(">", "_")
    .replace("|", "_")
  val outFile = File(activity.getCacheDir(), safeFileName)
  val input = resolver.openInputStream(uri)
  if (input == null) {
    throw UTSError("读取文件失败")
  }
  val inputStream = BufferedInputStream(input)
  val outputStream = BufferedOutputStream(FileOutputStream(outFile))
  try {
    val buffer = ByteArray(65536)
    var length = inputStream.read(buffer)
    // Copies until read returns end of stream (-1); a zero return also ends the loop.
    while (length > 0) {
      outputStream.write(buffer, 0, length)
      length = inputStream.read(buffer)
    }
    outputStream.flush()
  } finally {
    // Close errors are swallowed so they cannot replace an exception thrown by the copy.
    try {
      outputStream.close()
    } catch (e: Throwable) {
    }
    try {
      inputStream.close()
    } catch (e: Throwable) {
    }
  }
  val fileSize = outFile.length()
  // An empty copy counts as failure and reaches the caller as code 1004.
  if (fileSize <= 0L) {
    throw UTSError("文件复制失败")
  }
  // Reports the unprefixed fileName, not the cache file's own name.
  return ChooseDocumentSuccess(1, outFile.absolutePath, fileName, mimeType, fileSize)
}

/**
 * Each wrapper forwards to the matching JSON callback and does nothing when that callback is
 * absent.
 */
fun chooseDocumentByJs(options: ChooseDocumentOptionsJSONObject) {
  chooseDocument(ChooseDocumentOptions(
    selected = {
      options.selected?.invoke()
    },
    success = { successResult: ChooseDocumentSuccess ->
      options.success?.invoke(successResult)
    },
    fail = { failure: ChooseDocumentFail ->
      options.fail?.invoke(failure)
    },
    complete = { completion: Any ->
      options.complete?.invoke(completion)
    }
  ))
}
