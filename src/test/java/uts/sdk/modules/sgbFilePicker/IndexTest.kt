/*
 * Drives chooseDocument and chooseDocumentByJs under Robolectric, with the document storage
 * provider registered so that URIs from uriOf open temp files. Each test starts a pick, then plays
 * the system picker through answer. answer takes the last activity started for result and hands
 * its request code back through UTSAndroid.dispatchActivityResult. The option callbacks append to
 * events, which the tests then compare in order. failMessage keeps the message of the last fail
 * callback.
 */
package uts.sdk.modules.sgbFilePicker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import devicestorage.DocumentStorageProvider
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs the plug-in as the uni-app host joins it, with the document storage stand-in behind the picker.
 */
@RunWith(RobolectricTestRunner::class)
class IndexTest {
  /**
   * The MIME type that the provider reports for .docx, and that the plug-in offers in
   * EXTRA_MIME_TYPES.
   */
  private val docx = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
  private lateinit var activity: Activity
  /**
   * selected, fail and failed completes add strings; success and successful completes add the
   * result object itself.
   */
  private val events = mutableListOf<Any?>()
  private var failMessage = ""

  @Before
  fun setUp() {
    // Runs before each test, so every pick can resolve provider URIs and finds an activity on
    // UTSAndroid.
    Robolectric.setupContentProvider(DocumentStorageProvider::class.java, DocumentStorageProvider.AUTHORITY)
    activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    UTSAndroid.activity = activity
  }

  /**
   * A fresh temp directory per call keeps names such as the one with reserved characters from
   * clashing.
   */
  private fun document(name: String, text: String) =
    File(Files.createTempDirectory("docs").toFile(), name).apply { writeText(text) }

  /**
   * A successful pick therefore records "selected", result, result; a failure records "fail code"
   * and then "complete code".
   */
  private fun options() = ChooseDocumentOptions(
    selected = { events.add("selected") },
    success = { events.add(it) },
    fail = { events.add("fail ${it.code}"); failMessage = it.message },
    complete = { events.add(if (it is ChooseDocumentFail) "complete ${it.code}" else it) })

  /** Plays the picker: answers the request that the plug-in started last, and returns it. */
  private fun answer(resultCode: Int, data: Intent?) = shadowOf(activity).nextStartedActivityForResult.also {
    // Reaches every callback registered through onAppActivityResult, which is how the plug-in
    // hears the picker's answer.
    UTSAndroid.dispatchActivityResult(it.requestCode, resultCode, data)
  }

  private fun pick(file: File) = answer(Activity.RESULT_OK, Intent().setData(DocumentStorageProvider.uriOf(file)))

  @Test
  fun chooseDocumentCopiesThePickedDocumentIntoTheCache() {
    chooseDocument(options())
    val started = pick(document("notes.txt", "hello"))
    val picker = started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals(listOf(REQUEST_CODE, Intent.ACTION_CHOOSER, Intent.ACTION_OPEN_DOCUMENT),
      listOf(started.requestCode, started.intent.action, picker.action))
    assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE))
    assertArrayEquals(arrayOf("text/plain", docx), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
    // Index 1, because selected comes first.
    val result = events[1] as ChooseDocumentSuccess
    assertEquals(listOf("selected", result, result), events)
    val copy = File(result.filePath)
    assertEquals(activity.cacheDir, copy.parentFile)
    assertTrue(copy.name.matches(Regex("\\d+_notes\\.txt")))
    assertEquals("hello", copy.readText())
    // 5 is the byte length of "hello".
    assertEquals(listOf(1, "notes.txt", "text/plain", 5L),
      listOf(result.code, result.fileName, result.mimeType, result.size))
  }

  @Test
  fun chooseDocumentByJsInvokesEachCallback() {
    val options = ChooseDocumentOptionsJSONObject()
    options.selected = callback("selected")
    options.success = callback("success")
    options.fail = callback("fail")
    options.complete = callback("complete")
    chooseDocumentByJs(options)
    pick(document("report.docx", "PK"))
    // Each JavaScript callback adds its name and then its arguments, so success's result sits at
    // index 2.
    val result = events[2] as ChooseDocumentSuccess
    assertEquals(listOf("selected", "success", result, "complete", result), events)
    assertEquals(listOf("report.docx", docx, 2L), listOf(result.fileName, result.mimeType, result.size))
  }

  private fun callback(name: String) = object : UTSCallback {
    // addAll's Boolean becomes the callback's return value.
    override fun invoke(vararg args: Any?) = events.addAll(listOf(name, *args))
  }

  @Test
  fun failuresReachFailThenCompleteAndFreeThePicker() {
    // With no activity the pick fails with 1001 at once. The second pick then stays pending, so
    // the third fails with 1005 until the cancel ends the second with 1002.
    UTSAndroid.activity = null
    chooseDocument(options())
    UTSAndroid.activity = activity
    chooseDocument(options())
    chooseDocument(options())
    answer(Activity.RESULT_CANCELED, null)
    assertEquals(listOf("fail 1001", "complete 1001", "fail 1005", "complete 1005", "fail 1002", "complete 1002"), events)
    assertEquals("cancel", failMessage)
    events.clear()
    chooseDocument(options())
    // OK without data fails with 1002 and no selected. OK with data but no URI fails with 1003,
    // and an empty document fails with 1004, both after selected.
    answer(Activity.RESULT_OK, null)
    chooseDocument(options())
    answer(Activity.RESULT_OK, Intent())
    chooseDocument(options())
    pick(document("empty.txt", ""))
    // Makes starting an activity fail when nothing resolves the intent, which gives 1006 without
    // selected.
    shadowOf(activity.application).checkActivities(true)
    chooseDocument(options())
    shadowOf(activity.application).checkActivities(false)
    assertEquals(listOf("fail 1002", "complete 1002", "selected", "fail 1003", "complete 1003",
      "selected", "fail 1004", "complete 1004", "fail 1006", "complete 1006"), events)
    events.clear()
    chooseDocument(options())
    pick(document("again.txt", "x"))
    // selected, success and complete show that the failures left the picker free.
    assertEquals(3, events.size)
  }

  @Test
  fun documentNamesFollowTheRules() {
    // An existing extension is kept whatever the type; .txt is added for text/plain and .docx
    // otherwise; an empty name becomes document.
    assertEquals("a.TXT", normalizeFileName("a.TXT", ""))
    assertEquals("a.docx", normalizeFileName("a.docx", "text/plain"))
    assertEquals("a.txt", normalizeFileName("a", "text/plain"))
    assertEquals("a.docx", normalizeFileName("a", ""))
    assertEquals("document.txt", normalizeFileName("", "text/plain"))
    assertEquals("notes", getDocumentName(Uri.parse("content://elsewhere/document/primary:notes")))
    val copy = copyDocumentToCache(DocumentStorageProvider.uriOf(document("a:b:c*?\"<>|\\.txt", "x")))
    // The characters : * ? " < > | and \ each become an underscore: seven of them after c.
    assertTrue(File(copy.filePath).name.matches(Regex("\\d+_a_b_c_______\\.txt")))
  }
}
