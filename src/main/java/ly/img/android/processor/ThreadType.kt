/*
 * Lists three thread kinds, each with an id, a name suffix and an interface name; Synchrony's
 * suffix is empty.
 */
package ly.img.android.processor

internal enum class ThreadType(
    val id: String,
    val suffixName: String,
    val interfaceName: String,
) {
    Synchrony(
        "synchrony",
        "",
        "Synchrony",
    ),
    MainThread(
        "mainThread",
        "_MAIN_TREAD",
        "MainThread",
    ),
    WorkerThread(
        "workerThread",
        "_WORKER_THREAD",
        "WorkerThread",
    ),
    ;
}
