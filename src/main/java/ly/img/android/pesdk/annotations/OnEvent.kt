package ly.img.android.pesdk.annotations

/**
 * Marks a function that OnEventsProcessor calls when one of the named events fires.
 */
annotation class OnEvent(
    vararg val value: String,
    val doInitCall: Boolean = false,
    val triggerDelay: Int = 0,
    val ignoreReverts: Boolean = false,
)
