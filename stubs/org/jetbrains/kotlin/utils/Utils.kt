// Stand-in for the host IDE.
package org.jetbrains.kotlin.utils

import com.intellij.openapi.diagnostic.Attachment

open class KotlinExceptionWithAttachments(message: String, vararg val attachments: Attachment) : RuntimeException(message)
