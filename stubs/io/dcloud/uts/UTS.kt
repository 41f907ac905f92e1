// Stand-in for the uni-app runtime, which no registry serves: the members that the plug-in calls,
// and what a host needs to hand it an activity and activity results.
package io.dcloud.uts

import android.app.Activity
import android.content.Intent

/**
 * Marks a result field that the runtime always serialises.
 */
annotation class JsonNotNull

/**
 * Base of the objects that the plug-in hands to UTS code.
 */
open class UTSObject

/**
 * Base of the option objects that JavaScript hands in.
 */
open class UTSJSONObject

/**
 * A JavaScript function handed in by the host; each call passes its arguments on.
 */
interface UTSCallback {
  fun invoke(vararg args: Any?): Any?
}

/**
 * The error that UTS code throws.
 */
open class UTSError(message: String) : Exception(message)

/**
 * JavaScript's Date, as far as the plug-in uses it.
 */
open class Date {
  companion object {
    /** Milliseconds since the epoch. */
    fun now(): Number = System.currentTimeMillis()
  }
}

/**
 * A JavaScript array: a list whose pop removes and returns the last element, null when empty.
 */
class UTSArray<E> : ArrayList<E>() {
  fun pop(): E? = if (isEmpty()) null else removeAt(size - 1)
}

/**
 * JavaScript's Number.toString(radix), for whole numbers such as Date.now().
 */
fun Number.toString(radix: Number): String = java.lang.Long.toString(toLong(), radix.toInt())

/**
 * JavaScript's String.split with a string separator, keeping empty pieces.
 */
fun String.split(separator: String): UTSArray<String> =
  UTSArray<String>().apply { addAll(split(separator, ignoreCase = false)) }

/**
 * JavaScript's String.toLowerCase, independent of the locale.
 */
fun String.toLowerCase(): String = lowercase()

/**
 * The runtime's Android side: the app's activity and its activity results.
 */
object UTSAndroid {
  /**
   * The activity that the host runs the page in; null until the host sets it.
   */
  var activity: Activity? = null
  private val activityResultCallbacks = mutableListOf<(Int, Int, Intent?) -> Unit>()

  fun getUniActivity(): Activity? = activity

  /**
   * Keeps the callback; each activity result is handed to every kept callback.
   */
  fun onAppActivityResult(callback: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
    activityResultCallbacks.add(callback)
  }

  /**
   * Called by the host when its activity gets a result.
   */
  fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    activityResultCallbacks.toList().forEach { it(requestCode, resultCode, data) }
  }
}
