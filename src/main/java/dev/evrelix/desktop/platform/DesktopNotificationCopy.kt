/*
 * Turns exercise IDs and result numbers into notification title and body text, and also supplies a
 * fixed test message; reminders reuse the chosen card's title and instruction.
 */
package dev.evrelix.desktop.platform

import dev.evrelix.ui.ExerciseCard

object DesktopNotificationCopy {
  /**
   * Any unknown or null ID falls back to LOOK_FAR, so reminder always gets a card; for example,
   * "E-1" yields LOOK_FAR.
   */
  fun exercise(exerciseId: String?): ExerciseCard = when (exerciseId) {
    "E-2" -> ExerciseCard.BLINK
    "E-3" -> ExerciseCard.WALK
    "E-4" -> ExerciseCard.NEAR_FAR
    else -> ExerciseCard.LOOK_FAR
  }

  fun reminder(exerciseId: String?): DesktopNotificationText {
    val card = exercise(exerciseId)
    return DesktopNotificationText(
      title = "$REMINDER_TITLE — ${card.title}",
      body = card.instruction,
    )
  }

  /**
   * The bonus flag only changes the wording; total and streak are shown as passed, in the opposite
   * order in each branch.
   */
  fun result(total: Long, streak: Long, bonus: Boolean): DesktopNotificationText =
    if (bonus) {
      DesktopNotificationText(
        title = "Отдых засчитан · +1",
        body = "Всего $total · серия $streak",
      )
    } else {
      DesktopNotificationText(
        title = "Отдых без +1",
        body = "Серия $streak сохранена · всего $total",
      )
    }

  /**
   * This is a getter, so each read builds a new instance.
   */
  val test: DesktopNotificationText
    get() = DesktopNotificationText(
      title = "Проверка уведомлений",
      body = "Тестовый запрос от помощника перерывов.",
    )

  private const val REMINDER_TITLE = "Пора отдохнуть"
}
