/*
 * Draws the helper's window in Compose from state the caller passes in: a tab row picks between a
 * status page and a settings page, and every user action leaves through DesktopHostController or
 * the onPage and onExit callbacks. The screen holds no engine state of its own. Its only local
 * state is the pending confirmation dialog on the status page and the text of the settings fields,
 * both kept with remember. The status page builds its headline from the phase and its countdown
 * from the difference between monotonic times, shown only when the deadline belongs to the same
 * clock epoch as now.
 */
package dev.evrelix.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.Card
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.evrelix.core.AppState
import dev.evrelix.core.Phase
import dev.evrelix.core.TimePoint
import dev.evrelix.core.TimingSettings
import dev.evrelix.core.UnavailableReason
import dev.evrelix.desktop.DesktopAccessPresentation
import dev.evrelix.desktop.DesktopNotificationActionKind
import dev.evrelix.desktop.platform.DesktopNotificationCopy
import dev.evrelix.desktop.runtime.DesktopHostController
import dev.evrelix.desktop.runtime.DesktopRuntimeStatus

/** The window's content: the status page and the settings page. */
@Composable
internal fun EvreLixScreen(
    page: EvreLixPage,
    onPage: (EvreLixPage) -> Unit,
    ready: Boolean,
    state: AppState,
    runtime: DesktopRuntimeStatus,
    access: DesktopAccessPresentation,
    now: TimePoint,
    failures: List<String>,
    controller: DesktopHostController,
    onExit: () -> Unit,
) {
    MaterialTheme {
        // The column scrolls, so long failure lists or access notices stay reachable in a small
        // window.
        Column(
            Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The current page's tab is a filled button whose click does nothing, so pressing
                // it again changes nothing; the other tab is outlined and switches through onPage.
                mapOf(EvreLixPage.STATUS to "Состояние", EvreLixPage.SETTINGS to "Настройки").forEach { (target, label) ->
                    if (target == page) Button(onClick = {}) { Text(label) } else OutlinedButton(onClick = { onPage(target) }) { Text(label) }
                }
            }
            when {
                // Until the helper has started there is nothing to command, only failures to read.
                !ready -> {
                    // The exit button stays available here, so the window can still be closed when
                    // the helper never became ready.
                    failures.forEach { Text(it, color = MaterialTheme.colors.error) }
                    OutlinedButton(onClick = onExit) { Text("Выйти") }
                }
                // Once ready, failures appear only on the status page; the settings page gets just
                // the saved timings and saves straight through the controller.
                page == EvreLixPage.STATUS -> StatusPage(state, runtime, access, now, failures, controller, onExit)
                else -> SettingsPage(state.saved, controller::saveSettings)
            }
        }
    }
}

@Composable
private fun StatusPage(
    state: AppState,
    runtime: DesktopRuntimeStatus,
    access: DesktopAccessPresentation,
    now: TimePoint,
    failures: List<String>,
    controller: DesktopHostController,
    onExit: () -> Unit,
) {
    // A pending confirmation as the message text plus the action to run on yes; null means no
    // dialog is shown.
    var warning by remember { mutableStateOf<Pair<String, () -> Unit>?>(null) }
    val phase = state.phase
    Text(phaseTitle(phase), style = MaterialTheme.typography.h5)
    // countdown returns null when there is nothing to count down, and then no line is drawn.
    countdown(state, now)?.let { Text(it) }
    if (phase is Phase.Reminder) {
        // In the reminder phase, the exercise card is looked up by the phase's exerciseId.
        val card = DesktopNotificationCopy.exercise(phase.exerciseId)
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                Text(card.title, fontWeight = FontWeight.Bold)
                Text(card.instruction)
            }
        }
    }
    Text("Всего отдыхов: ${state.progress.total} · серия: ${state.progress.streak} · значков: ${state.progress.badges}")
    failures.forEach { Text(it, color = MaterialTheme.colors.error) }
    // The input summary and reason each appear only when non-null, summary first.
    listOfNotNull(access.input.summary, access.input.reason).forEach { Text(it) }
    access.notification?.let { notification ->
        notification.notice?.let { Text(it) }
        // The request button dispatches on actionKind; with a null kind the button is drawn but
        // does nothing.
        notification.actionRequest?.let { request ->
            Text(request.title, fontWeight = FontWeight.Bold)
            Text(request.explanation)
            Button(onClick = {
                when (notification.actionKind) {
                    DesktopNotificationActionKind.CHECK -> controller.refreshNotificationAccess()
                    DesktopNotificationActionKind.REQUEST_OR_SETTINGS -> controller.requestNotificationAccess()
                    DesktopNotificationActionKind.TEST -> controller.requestNotificationTest()
                    null -> {}
                }
            }) { Text(request.label) }
        }
    }
    // Without a notification section (as on Windows) the recovery still needs its button.
    val recovery = access.notification?.recoveryLabel ?: "Восстановить учёт".takeIf { runtime.notificationRecoveryAvailable }
    // Both the notification section's own label and the fallback lead to the same recover call.
    recovery?.let { Button(onClick = controller::recover) { Text(it) } }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Off offers only enable. Every other phase offers disable, which goes through the
        // confirmation dialog first when warnBeforeDisable is set.
        if (phase == Phase.Off) {
            Button(onClick = controller::enable) { Text("Включить") }
        } else {
            OutlinedButton(onClick = {
                if (runtime.warnBeforeDisable) warning = "Выключить помощник? Напоминаний не будет, пока вы его не включите." to controller::disable
                else controller.disable()
            }) { Text("Выключить") }
        }
        when {
            // Paused offers resume. Every other phase except Off offers pause, behind a
            // confirmation when warnBeforePause is set. Off shows neither.
            phase is Phase.Paused -> Button(onClick = controller::resume) { Text("Продолжить") }
            phase != Phase.Off -> OutlinedButton(onClick = {
                if (runtime.warnBeforePause) warning = "Поставить на паузу? Учёт остановится, пока вы не продолжите." to controller::pause
                else controller.pause()
            }) { Text("Пауза") }
        }
        OutlinedButton(onClick = onExit) { Text("Выйти") }
    }
    // Dismissing or cancelling clears the warning. Confirming clears it first and then runs the
    // stored action.
    warning?.let { (text, confirm) ->
        AlertDialog(
            onDismissRequest = { warning = null },
            text = { Text(text) },
            confirmButton = { TextButton(onClick = { warning = null; confirm() }) { Text("Да") } },
            dismissButton = { TextButton(onClick = { warning = null }) { Text("Отмена") } },
        )
    }
}

@Composable
private fun SettingsPage(saved: TimingSettings, onSave: (TimingSettings) -> Unit) {
    // The labels must stay in the same order as the values below, because zip pairs them by
    // position and TimingSettings is built as work, window, rest.
    val fields = listOf("Работа до перерыва, минут", "Окно для отдыха, минут", "Длительность отдыха, минут")
    // Keyed on saved, so the fields reset to the stored values whenever the saved settings change,
    // and otherwise keep what the user typed.
    val values = remember(saved) {
        listOf(saved.workMinutes, saved.windowMinutes, saved.restMinutes).map { mutableStateOf(it.toString()) }
    }
    fields.zip(values).forEach { (label, value) ->
        OutlinedTextField(value.value, { value.value = it }, label = { Text(label) }, singleLine = true)
    }
    // Each field becomes a positive Int or null: " 25 " gives 25, while "0", "-3" or "abc" give
    // null and disable the save button.
    val minutes = values.map { it.value.trim().toIntOrNull()?.takeIf { minutes -> minutes > 0 } }
    // The !! in onClick rely on the button being enabled only when no parsed value is null.
    Button(
        enabled = minutes.all { it != null },
        onClick = { onSave(TimingSettings(minutes[0]!!, minutes[1]!!, minutes[2]!!)) },
    ) { Text("Сохранить") }
    Text("Новые значения начнут действовать со следующего цикла, а при выключении или паузе — сразу.")
}

/**
 * The Reminder headline depends on its late flag, RestDone on its result's bonus, and Unavailable
 * on its reason.
 */
private fun phaseTitle(phase: Phase): String = when (phase) {
    Phase.Off -> "Помощник выключен"
    is Phase.Paused -> "Пауза"
    is Phase.Working -> "Работа"
    is Phase.Reminder -> if (phase.late) "Пора отдохнуть — окно прошло" else "Пора отдохнуть"
    is Phase.RestDone -> if (phase.result.bonus) "Отдых засчитан · +1" else "Отдых без +1"
    is Phase.Unavailable -> when (phase.reason) {
        UnavailableReason.OBSERVATION_LOST -> "Учёт недоступен: наблюдение прервано"
        UnavailableReason.INCOMPLETE_INPUT -> "Учёт недоступен: данные о вводе неполны"
        UnavailableReason.NOTIFICATION_UNCERTAIN -> "Учёт недоступен: неизвестно, показано ли уведомление"
    }
}

private fun countdown(state: AppState, now: TimePoint): String? {
    // Formats the time left as minutes and two-digit seconds, never negative: 125_500 ms left
    // gives 125_500 / 60_000 = 2 and 125 % 60 = 5, so "2:05", and a passed deadline gives "0:00".
    fun left(until: TimePoint) = (until.monotonicMs - now.monotonicMs).coerceAtLeast(0).let { "%d:%02d".format(it / 60_000, it / 1_000 % 60) }
    return when (val phase = state.phase) {
        is Phase.Working -> when {
            // Without any recorded activity the cycle has not begun, so a waiting message replaces
            // the countdown.
            phase.lastActivity == null -> "Ждём начала работы"
            // Monotonic times from another epoch are not comparable with now, so no countdown is
            // shown. Otherwise the deadline is the start plus the work minutes; for example, a
            // two-minute setting started at 10 s falls due at 130 s.
            phase.startedAt.epoch != now.epoch -> null
            else -> "До перерыва: " + left(phase.startedAt.plusMillis(state.active.workMinutes * 60_000L))
        }
        is Phase.Reminder -> if (phase.windowEnd.epoch != now.epoch) null else "Окно для отдыха: " + left(phase.windowEnd)
        else -> null
    }
}
