/*
 * Content-type function that returns null for every item, whatever it is.
 */
package com.example.govori.ui.screens

private object NullItemContentType : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
