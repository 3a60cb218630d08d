// Stand-in for the host IDE.
package com.intellij.ide.actions

import com.intellij.openapi.actionSystem.AnAction

class SettingsEntryPointAction {
  abstract class UpdateAction(text: String) : AnAction(text)
}
