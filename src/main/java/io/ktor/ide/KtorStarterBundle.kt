/*
 * Looks up localized messages from the messages.KtorStarterBundle resource bundle, loaded lazily
 * on first use, and fills numbered placeholders with MessageFormat.
 */
package io.ktor.ide

import java.text.MessageFormat
import java.util.ResourceBundle

object KtorStarterBundle {
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle("messages.KtorStarterBundle") }

  fun message(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)
}
