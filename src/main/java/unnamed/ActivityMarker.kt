package unnamed

/**
 * Marks a screen class; nothing reads it at run time.
 */
annotation class ActivityMarker
