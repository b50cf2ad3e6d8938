/*
 * Holds a float percent together with an optional text label.
 */
package galretor.app.model

data class Progress(val percent: Float, val text: String?)
