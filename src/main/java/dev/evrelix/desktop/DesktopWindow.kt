package dev.evrelix.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.isTraySupported
import androidx.compose.ui.window.rememberWindowState
import dev.evrelix.core.Phase
import dev.evrelix.desktop.runtime.DesktopHostController
import dev.evrelix.desktop.runtime.DesktopLaunchConfiguration
import dev.evrelix.desktop.runtime.DesktopStartupResult
import dev.evrelix.ui.EvreLixPage
import dev.evrelix.ui.EvreLixScreen
import java.awt.Window as AwtWindow
import kotlinx.coroutines.launch
import org.jetbrains.skia.Image

/**
 * The window «Перерыв для глаз» with its tray: it stays hidden until the startup decision, closes
 * to the tray (or minimises without one) and comes back on reopen, a tray click or a notification tap.
 */
@Composable
internal fun ApplicationScope.DesktopWindow(controller: DesktopHostController, configuration: DesktopLaunchConfiguration) {
    val diagnostics = remember { DesktopWindowDiagnostics(configuration.diagnosticScenario != null) }
    val startup = controller.startup.collectAsState()
    val runtime = controller.status.collectAsState()
    val engine = controller.state.collectAsState()
    val windowState = rememberWindowState(width = 560.dp, height = 680.dp)
    val visible = remember { mutableStateOf(false) }
    val technicalClosing = remember { mutableStateOf(false) }
    val exiting = remember { mutableStateOf(false) }
    val exitFailure = remember { mutableStateOf<String?>(null) }
    val closeFailure = remember { mutableStateOf<String?>(null) }
    val ownWindow = remember { mutableStateOf<AwtWindow?>(null) }
    val reopenSequence = remember { mutableStateOf(0L) }
    val appliedReopenSequence = remember { mutableStateOf(0L) }
    val inputAccessWindowRevision = remember { mutableStateOf(0) }
    val displayNow = remember { mutableStateOf(controller.now()) }
    val page = remember { mutableStateOf(EvreLixPage.STATUS) }
    val startupGate = remember { DesktopStartupUiGate() }
    val scope = rememberCoroutineScope()
    val icon = remember {
        BitmapPainter(Image.makeFromEncoded(DesktopHostController::class.java.getResource("/tray.png")!!.readBytes()).toComposeImageBitmap())
    }
    val trayPresent = isTraySupported && !technicalClosing.value
    val diagnosticState = remember {
        derivedStateOf {
            DesktopWindowDiagnosticState(
                visible.value, windowState.isMinimized, isTraySupported && !technicalClosing.value, technicalClosing.value, startup.value,
            )
        }
    }
    val failure = (startup.value as? DesktopStartupResult.Failed)?.message ?: runtime.value.failure

    fun reopen() {
        diagnostics.record(DesktopWindowEvent.REOPEN_REQUESTED, diagnosticState.value, ownWindow.value)
        startupGate.userReopened()
        if (technicalClosing.value || exiting.value) return
        val reopened = DesktopWindowPresentation(visible.value, windowState.isMinimized).reopen()
        visible.value = reopened.visible
        windowState.isMinimized = reopened.minimized
        reopenSequence.value += 1
    }

    fun exit() {
        if (exiting.value) return
        exiting.value = true
        exitFailure.value = null
        scope.launch { requestExit(controller, this@DesktopWindow, { page.value = it }, exiting, exitFailure) }
    }

    remember { diagnostics.record(DesktopWindowEvent.BEFORE_CREATE, diagnosticState.value) }
    LaunchedEffect(startup.value, runtime.value, engine.value.phase, failure) {
        applyStartupWindowDecision(
            startupGate,
            configuration.launchReason,
            isTraySupported,
            failure,
            startup,
            runtime,
            engine,
            visible,
            technicalClosing,
        )
    }
    LaunchedEffect(failure) { revealStartupError(failure, windowState, technicalClosing, exiting, visible) }
    LaunchedEffect(technicalClosing.value) {
        handleCloseRequest(controller, this@DesktopWindow, technicalClosing, closeFailure, visible)
    }
    LaunchedEffect(visible.value, windowState.isMinimized, reopenSequence.value) {
        applyReopenRequest(
            windowState, diagnostics, diagnosticState, ownWindow, visible, technicalClosing,
            reopenSequence, appliedReopenSequence, exiting,
        )
        updateDisplayNowIfVisible(windowState, controller, visible, displayNow)
    }
    LaunchedEffect(Unit) { keepDisplayNowUpdated(controller, displayNow) }
    LaunchedEffect(
        inputAccessWindowRevision.value, visible.value, windowState.isMinimized, exiting.value,
        technicalClosing.value, runtime.value.initialized, runtime.value.failure,
    ) {
        updateInputAccessEligibility(
            runtime.value.initialized && runtime.value.failure == null,
            visible, windowState, controller, exiting, technicalClosing, ownWindow,
        )
    }
    LaunchedEffect(runtime.value.initialized) { requestNotificationAccessOnStartup(runtime) }
    LaunchedEffect(startup.value is DesktopStartupResult.Ready) {
        if (startup.value is DesktopStartupResult.Ready) runNotifyFlagCheck(controller)
    }
    DisposableEffect(Unit) {
        ReopenBindingDisposable(
            bindMacDesktopReopen(::reopen).also {
                if (it == null && System.getProperty("os.name").startsWith("Mac")) {
                    diagnostics.record(DesktopWindowEvent.REOPEN_LISTENER_UNAVAILABLE, diagnosticState.value)
                }
            },
        )
    }
    DisposableEffect(Unit) { NotificationTapDisposable(bindMacNotificationTap(::reopen)) }
    DisposableEffect(Unit) { ControllerDisposable(controller) }

    if (trayPresent) {
        Tray(
            icon = if (engine.value.phase is Phase.Paused) PauseTrayPainter(Color(0xFFE0A100)) else icon,
            tooltip = configuration.windowTitle,
            onAction = ::reopen,
            menu = {
                Item("Открыть", onClick = ::reopen)
                Item("Выйти", onClick = ::exit)
            },
        )
    }
    Window(
        onCloseRequest = {
            diagnostics.record(DesktopWindowEvent.CLOSE_REQUESTED, diagnosticState.value, ownWindow.value)
            val closed = DesktopWindowPresentation(visible.value, windowState.isMinimized).closeRequested(trayPresent)
            visible.value = closed.visible
            windowState.isMinimized = closed.minimized
        },
        state = windowState,
        visible = visible.value,
        title = configuration.windowTitle,
        icon = icon,
    ) {
        DisposableEffect(window) {
            ownWindow.value = window
            diagnostics.record(DesktopWindowEvent.CREATED, diagnosticState.value, window)
            val componentListener = ComponentVisibilityListener(diagnostics, window, diagnosticState, inputAccessWindowRevision, controller)
            val windowListener = WindowStateListener(inputAccessWindowRevision, controller, diagnostics, window, diagnosticState)
            window.addComponentListener(componentListener)
            window.addWindowListener(windowListener)
            WindowDisposable(window, componentListener, windowListener, controller, diagnostics, ownWindow, diagnosticState)
        }
        EvreLixScreen(
            page = page.value,
            onPage = { page.value = it },
            ready = startup.value is DesktopStartupResult.Ready,
            state = engine.value,
            runtime = runtime.value,
            access = desktopAccessPresentation(runtime.value, engine.value.phase != Phase.Off),
            now = displayNow.value,
            failures = listOfNotNull(failure, exitFailure.value, closeFailure.value, runtime.value.sourceFailure),
            controller = controller,
            onExit = ::exit,
        )
    }
}
