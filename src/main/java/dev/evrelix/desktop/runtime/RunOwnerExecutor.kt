/*
 * Carries out engine effects for the desktop runtime by sending each effect kind to the deadline
 * scheduler, the activity source or the notifier. Deadline effects map directly onto scheduling
 * and cancelling by token. Posting a notification also reports a diagnostic and then feeds the
 * post's outcome back to the engine as a PostResolved input event. This lets the reducer learn the
 * result of each post it asked for.
 */
package dev.evrelix.desktop.runtime

import dev.evrelix.core.ActivitySource
import dev.evrelix.core.Clock
import dev.evrelix.core.EffectExecutor
import dev.evrelix.core.EngineEffect
import dev.evrelix.core.EventPayload
import dev.evrelix.core.ReducerInput
import dev.evrelix.desktop.platform.BracketedNotifier
import dev.evrelix.desktop.runtime.DesktopHostController.Message
import java.util.concurrent.atomic.AtomicBoolean

internal class RunOwnerExecutor(
    private val activeScheduler: DesktopDeadlineScheduler,
    private val preserveCounterSourceForRecovery: AtomicBoolean,
    private val activeSource: ActivitySource,
    private val notifier: BracketedNotifier,
    private val activePlatform: DesktopPlatformAdapter,
    private val controller: DesktopHostController,
    private val platformClock: Clock,
) : EffectExecutor {

    override suspend fun execute(effect: EngineEffect) {
        // The when covers only these five effect kinds, and each one is handled by a single
        // delegate call or a short sequence of calls.
        when (effect) {
            is EngineEffect.ScheduleDeadline -> activeScheduler.schedule(
                effect.token,
                effect.at,
            )
            is EngineEffect.CancelDeadline -> activeScheduler.cancel(effect.token)
            is EngineEffect.SetObservationEnabled -> {
                // While the counter source is preserved for recovery, requests
                // to disable observation are ignored.
                if (!effect.enabled && preserveCounterSourceForRecovery.get()) {
                    return
                }
                activeSource.setEnabled(effect.enabled)
            }
            is EngineEffect.CancelNotification -> notifier.cancel(
                effect.effectId,
                effect.notificationId,
            )
            is EngineEffect.PostNotification -> {
                val outcome = notifier.post(effect.request)
                // Acceptance is read after the post and reaches only the diagnostic call; the
                // engine event carries only the outcome.
                val acceptance = notifier.acceptance(effect.request)
                activePlatform.diagnosticPost(effect.request, outcome, acceptance)
                // Reading the clock and sending happen under the ingress lock, so this input keeps
                // its timestamp order relative to any other code that sends while holding that
                // lock.
                synchronized(controller.ingress) {
                    // One instant stamps both the reducer input and its single event.
                    val at = platformClock.now()
                    // trySend does not suspend, which is what allows this call inside the
                    // synchronized block.
                    controller.messages.trySend(
                        Message.Input(
                            ReducerInput(
                                at,
                                listOf(
                                    controller.event(
                                        at,
                                        EventPayload.PostResolved(effect.request, outcome),
                                    ),
                                ),
                            ),
                        ),
                    )
                }
            }
        }
    }

}
