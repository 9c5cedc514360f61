/*
 * Text helpers for the timer's notification.
 */
package unnamed

object Formatting {
    /** Pads a number's text to two digits: "5" becomes "05", "12" stays. */
    fun twoDigits(text: String) = text.padStart(2, '0')
}
