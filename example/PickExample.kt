// The start (see README): plays the uni-app host and the system picker around chooseDocumentByJs.
package uts.sdk.modules.sgbFilePicker

import android.app.Activity
import android.content.Intent
import devicestorage.DocumentStorageProvider
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * One pick from JavaScript, as a uni-app page and the runtime would make it.
 */
@RunWith(RobolectricTestRunner::class)
class PickExample {
  @Test
  fun pick() {
    Robolectric.setupContentProvider(DocumentStorageProvider::class.java, DocumentStorageProvider.AUTHORITY)
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    UTSAndroid.activity = activity
    val options = ChooseDocumentOptionsJSONObject()
    options.selected = printer("selected")
    options.success = printer("success")
    options.fail = printer("fail")
    options.complete = printer("complete")
    chooseDocumentByJs(options)
    val started = shadowOf(activity).nextStartedActivityForResult
    // The user picks -Ddocument, or backs out without it.
    val data = System.getProperty("document")?.let { Intent().setData(DocumentStorageProvider.uriOf(File(it))) }
    UTSAndroid.dispatchActivityResult(started.requestCode,
      if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
  }

  /** A JavaScript callback that prints its name and every field of what it receives. */
  private fun printer(name: String) = object : UTSCallback {
    override fun invoke(vararg args: Any?): Any? {
      val fields = when (val result = args.firstOrNull()) {
        is ChooseDocumentSuccess -> " code=${result.code} filePath=${result.filePath} fileName=${result.fileName}" +
          " mimeType=${result.mimeType} size=${result.size}"
        is ChooseDocumentFail -> " code=${result.code} message=${result.message}"
        else -> ""
      }
      println(name + fields)
      return null
    }
  }
}
