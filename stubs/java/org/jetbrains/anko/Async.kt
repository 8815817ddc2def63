// Stand-in for Anko's async helpers (org.jetbrains.anko: doAsync, AnkoAsyncContext, uiThread): not
// served by any registry; written from this app's callers, on an Executors thread pool and a
// main-looper Handler.
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** What a [doAsync] task runs in: a weak reference to the receiver doAsync was called on. */
class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
    Thread(runnable, "doAsync").apply { isDaemon = true }
}

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/** Runs [task] on a background thread; an exception it throws is logged, not rethrown. */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return executor.submit<Unit> {
        try {
            context.task()
        } catch (t: Throwable) {
            // Always just logs, since there is no exceptionHandler parameter; Anko's doAsync takes
            // one, which by default prints the stack trace.
            Log.e("doAsync", "Task failed", t)
        }
    }
}

/** Runs [f] with the receiver on the main thread, unless the receiver is gone (then false). */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val receiver = weakRef.get() ?: return false
    if (Looper.myLooper() == Looper.getMainLooper()) {
        f(receiver)
    } else {
        mainHandler.post { f(receiver) }
    }
    return true
}
