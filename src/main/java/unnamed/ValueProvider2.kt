/*
 * Supplies one value, possibly null, visible only inside this module.
 */
package unnamed

internal interface ValueProvider2 {

  fun getValue(): Any?
}
