// Stand-in for the host IDE, not the host itself.
package com.intellij.ide.actions

import com.intellij.openapi.actionSystem.AnAction

class SettingsEntryPointAction {
  /** An action shown in the settings entry point as an available update. */
  abstract class UpdateAction(text: String) : AnAction(text)
}
