/*
 * Wraps a single non-null Tab in the data field.
 */
package galretor.app.model

data class SectionWrapper(val data: Tab)
