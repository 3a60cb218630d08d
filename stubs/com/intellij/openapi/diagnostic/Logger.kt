// Stand-in for the host IDE.
package com.intellij.openapi.diagnostic

class Attachment(val path: String, val content: String)

class Logger(private val category: String) {
  fun error(message: String, vararg attachments: Attachment) {
    System.err.println("ERROR [$category] $message" + attachments.joinToString("") { "\n${it.path}: ${it.content}" })
  }


  companion object {
    /**
     * The category is the bare class name here, while the platform's getInstance(Class) prefixes
     * it with "#".
     */
    fun getInstance(type: Class<*>): Logger = Logger(type.name)
  }
}
