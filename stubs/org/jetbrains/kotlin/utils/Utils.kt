// Stand-in for the Kotlin plugin's utilities (org.jetbrains.kotlin.utils): not the host itself.
package org.jetbrains.kotlin.utils

import com.intellij.openapi.diagnostic.Attachment

open class KotlinExceptionWithAttachments(message: String, vararg val attachments: Attachment) : RuntimeException(message)
