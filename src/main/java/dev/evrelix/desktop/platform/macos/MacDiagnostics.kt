/*
 * Turns core phases and macOS diagnostic records into one-line JSON text. `diagnosticPhase` maps
 * each core `Phase` to a `MacDiagnosticPhase`. `encode` writes a shared header of schema, scenario
 * and qualification, then picks one branch per record variant; each branch adds a `record`
 * discriminator and that variant's fields. Free-text inputs are matched against patterns or
 * allow-lists and replaced by fixed placeholders when they don't fit, so the output carries only
 * values of a known shape. Enum values are written as lowercased names, and several missing
 * optional values become -1 or are left out.
 */
package dev.evrelix.desktop.platform.macos

import dev.evrelix.core.Phase
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The `when` is an expression with no else branch, so it has to cover every `Phase` variant; a new
 * variant will not compile until it is mapped here. Two labels are renamed on the way: `Reminder`
 * becomes `WINDOW_OPEN` and `RestDone` becomes `WAITING_RETURN`.
 */
internal fun diagnosticPhase(phase: Phase): MacDiagnosticPhase = when (phase) {
    // `Off` is matched by equality with a single object, while the other variants are matched by
    // type, so any data they carry is ignored.
    Phase.Off -> MacDiagnosticPhase.OFF
    is Phase.Paused -> MacDiagnosticPhase.PAUSED
    is Phase.Unavailable -> MacDiagnosticPhase.UNAVAILABLE
    is Phase.Working -> MacDiagnosticPhase.WORKING
    is Phase.Reminder -> MacDiagnosticPhase.WINDOW_OPEN
    is Phase.RestDone -> MacDiagnosticPhase.WAITING_RETURN
}

/**
 * Builds a compact JSON object, whose keys keep the order in which they are put, and returns its
 * text form. The output is one line per record.
 */
internal fun MacDiagnosticRecord.encode(scenario: MacDiagnosticScenario): String =
    buildJsonObject {
        // Every record starts with this constant schema number, so readers can tell the layout
        // apart before looking at the variant.
        put("diagnostic_schema", 1)
        put("scenario", scenario.name.lowercase())
        // This value is fixed for every record that this code writes.
        put("qualification", "unqualified")
        // `this@encode` is required because inside the `buildJsonObject` lambda, `this` is the
        // JSON builder rather than the record; binding it to `record` lets each branch smart-cast
        // to its variant.
        when (val record = this@encode) {
            is MacDiagnosticRecord.Context -> {
                put("record", "context")
                put("route", "gui_test_profile")
                put("pid", record.pid)
                put("utc_ms", record.utcMs)
                put("continuous_ms", record.continuousMs)
                put("application_flags", record.applicationFlags)
                // Only a boolean reaches this point, so the output holds either the one known
                // bundle name or a generic label, never the actual bundle identifier.
                put("bundle", if (record.knownBundle) "dev.evrelix.app" else "other_or_unbundled")
                // The package version and the OS build are always written as placeholder text and
                // are never read from the record.
                put("package_version", "unknown_launcher_manifest_required")
                put("native_profile", "mac-input-v2-diagnostic")
                // `matches` needs the whole string to fit, so the version is kept only if it is 1
                // to 32 digits and dots. For example, "14.4.1" is kept, but a value with a space
                // or letters becomes "unknown".
                put("os_version", if (Regex("[0-9.]{1,32}").matches(record.osVersion)) record.osVersion else "unknown")
                put("os_build", "unknown_launcher_manifest_required")
                // The architecture is kept only when it is one of four exact strings; any other
                // spelling or case is written as "other".
                put(
                    "architecture",
                    if (record.architecture in setOf("aarch64", "arm64", "x86_64", "amd64")) record.architecture else "other",
                )
                // The profile must start with a lowercase letter or digit, followed by up to 31
                // lowercase letters, digits or hyphens, so 1 to 32 characters in all. For example,
                // "smoke-1" is kept and "Smoke" becomes "invalid".
                put(
                    "test_profile",
                    if (Regex("[a-z0-9][a-z0-9-]{0,31}").matches(record.testProfile)) record.testProfile else "invalid",
                )
                put("cg_listen", record.cgAccess.name.lowercase())
                put("hid_listen", record.hidAccess.name.lowercase())
            }
            is MacDiagnosticRecord.Permissions -> {
                put("record", "permissions")
                put("at_ms", record.atMs)
                put("notification", record.notification.name.lowercase())
            }
            is MacDiagnosticRecord.ConsumerFailure -> {
                put("record", "consumer_failure")
                put("generation", record.failure.generation)
                // `at_ms` here comes from the failure's continuous clock, not from a separate
                // record timestamp.
                put("at_ms", record.failure.continuousMs)
                put("stage", record.failure.stage.name.lowercase())
                put("io_category", record.failure.category.name.lowercase())
            }
            is MacDiagnosticRecord.Registration -> {
                put("record", "registration")
                put("at_ms", record.atMs)
                put("generation", record.generation)
                put("cg_listen", record.cg)
                put("tap_enabled", record.tap)
                put("lifecycle_registered", record.lifecycle)
                put("consumer_registered", record.consumer)
                put("consumer_elements", record.elements)
                put("hid_listen", record.hidAccess.name.lowercase())
            }
            is MacDiagnosticRecord.Sample -> {
                put("record", "sample")
                put("mode", record.mode.name.lowercase())
                put("at_ms", record.atMs)
                put("generation", record.generation)
                // The epoch is kept only if it is 1 to 64 letters, digits or hyphens, so a
                // hyphenated identifier passes, while an empty string or one with underscores
                // becomes "invalid".
                put(
                    "epoch",
                    if (Regex("[A-Za-z0-9-]{1,64}").matches(record.clock.after.epoch)) record.clock.after.epoch else "invalid",
                )
                put("input_cut_ms", record.inputCutMs)
                put("lifecycle_cut_ms", record.lifecycleCutMs)
                put("clock_before_ms", record.clock.before.monotonicMs)
                put("clock_awake_ms", record.clock.awakeMs)
                put("clock_after_ms", record.clock.after.monotonicMs)
                put("clock_precision_ms", record.clock.precisionMs)
                // The allow-list is case-sensitive and the value keeps its uppercase form, unlike
                // the lowercased enum names elsewhere; for example, "awake" is written as
                // "UNKNOWN".
                put(
                    "sleep_phase",
                    if (record.sleepPhase in setOf("AWAKE", "SLEEP_PENDING", "ASLEEP", "RESUME_PENDING", "LOST")) record.sleepPhase else "UNKNOWN",
                )
                put("sleep_segment", record.sleepSegment)
                val status = record.status
                val producer = record.producer
                put("cg_listen", status.inputPermission)
                put("tap_enabled", status.tapEnabled)
                put("lifecycle_registered", status.lifecycleRegistered)
                put("consumer_registered", status.consumerRegistered)
                put("consumer_elements", status.consumerElementCount)
                put("consumer_start", status.consumerStartOutcome.name.lowercase())
                // When there is no first failure, these four keys are left out entirely rather
                // than written as null.
                status.consumerFailure?.let { failure ->
                    put("consumer_first_failure_stage", failure.stage.name.lowercase())
                    put("consumer_first_failure_category", failure.category.name.lowercase())
                    put("consumer_first_failure_at_ms", failure.continuousMs)
                    put("consumer_first_failure_generation", failure.generation)
                }
                put("consumer_presses", status.consumerDiagnostics.presses)
                put("consumer_releases", status.consumerDiagnostics.releases)
                put("consumer_repeats", status.consumerDiagnostics.repeats)
                put("consumer_initial_held", status.consumerDiagnostics.initialHeld)
                put("consumer_unmatched", status.consumerDiagnostics.unmatched)
                put("consumer_max_held", status.consumerDiagnostics.maximumHeld)
                // Only the codes 0 and 1 get names; any other code, and a missing secure-input
                // reading, both yield "unknown".
                put(
                    "secure_state",
                    when (status.secureInput?.state) {
                        0 -> "disabled"
                        1 -> "enabled"
                        else -> "unknown"
                    },
                )
                // A missing secure-input reading writes -1 for both timestamps, so readers must
                // treat -1 as "no reading" rather than as a time.
                put("secure_before_ms", status.secureInput?.beforeMs ?: -1L)
                put("secure_after_ms", status.secureInput?.afterMs ?: -1L)
                put("secure_samples", status.secureSamples)
                put("secure_enabled_samples", status.secureEnabledSamples)
                put("secure_transitions", status.secureTransitions)
                // Keys starting with `raw_` come from the producer counters, while the `consumer_`
                // keys above come from the consumer status.
                put("raw_callbacks", producer.callbacks)
                put("raw_presses", producer.presses)
                put("raw_releases", producer.releases)
                put("raw_repeats", producer.repeats)
                put("raw_motion", producer.motion)
                put("raw_held", producer.held)
                put("raw_max_awake_hold_ms", producer.maxAwakeHoldMs)
                put("raw_queue_depth", producer.rawQueueDepth)
                put("raw_queue_high_water", producer.rawQueueHighWater)
                put("completed_queue_depth", producer.completedQueueDepth)
                put("pending_facts", producer.pendingFacts)
                put("overflow_count", producer.overflowCount)
                put("maximum_callback_lag_ms", status.maximumCallbackLagMs)
                put("maximum_sample_width_ms", status.counterSampleMaximumMs)
                put("maximum_awake_heartbeat_ms", producer.maximumAwakeHeartbeatMs)
                put("maximum_clock_sample_width_ms", producer.maximumClockWidthMs)
                put("retained_boundary_bands", producer.retainedBoundaryBands)
                put("boundary_band_allocations", producer.boundaryBandAllocations)
                // A nested object holds one entry per recognised event type, each carrying its own
                // counters.
                put(
                    "counters",
                    buildJsonObject {
                        // Sorting by type code fixes the key order, so the same counters always
                        // produce the same text whatever the iteration order of the source map.
                        status.counterDiagnostics.toSortedMap().forEach { (type, delta) ->
                            // Event types outside the known categories are left out.
                            val category =
                                when (type) {
                                    // The type code is part of the key, so several codes in one
                                    // category stay distinct; for example, type 3 gives
                                    // "button_down_3" and type 25 gives "button_down_25". The
                                    // keyboard and modifier entries map one code each and carry no
                                    // suffix.
                                    1, 3, 25 -> "button_down_$type"
                                    2, 4, 26 -> "button_up_$type"
                                    5, 6, 7, 22, 27 -> "motion_$type"
                                    10 -> "keyboard_down"
                                    11 -> "keyboard_up"
                                    12 -> "modifiers"
                                    else -> return@forEach
                                }
                            put(
                                category,
                                buildJsonObject {
                                    put("native", delta.nativeEvents)
                                    put("received", delta.receivedEvents)
                                    put("backlog_min", delta.minimumBacklog)
                                    put("backlog_max", delta.maximumBacklog)
                                    put("backlog_final", delta.finalBacklog)
                                    // `hid` is -1 when the HID delta map has no entry for this
                                    // type, because a missing entry is not the same as a zero
                                    // delta.
                                    put("hid", status.hidCounterDeltas[type] ?: -1L)
                                },
                            )
                        }
                    },
                )
            }
            is MacDiagnosticRecord.Lifecycle -> {
                put("record", "lifecycle")
                // Lifecycle kinds arrive as integer codes; only 0 to 4 have names, and any other
                // code is written as "unknown".
                put(
                    "kind",
                    when (record.kind) {
                        0 -> "registered"
                        1 -> "will_sleep"
                        2 -> "did_wake"
                        3 -> "session_resigned"
                        4 -> "session_active"
                        else -> "unknown"
                    },
                )
                put("generation", record.generation)
                put("before_ms", record.beforeMs)
                put("awake_ms", record.awakeMs)
                put("after_ms", record.afterMs)
            }
            is MacDiagnosticRecord.Loss -> {
                put("record", "loss")
                put("at_ms", record.atMs)
                put("reason", record.reason.name.lowercase())
            }
            is MacDiagnosticRecord.CoreTransition -> {
                put("record", "core_transition")
                put("at_ms", record.atMs)
                put("phase", record.phase.name.lowercase())
                put("previous_phase", record.previousPhase.name.lowercase())
                // The active and saved duration sets are written side by side as separate flat
                // keys rather than nested objects.
                put("active_work_minutes", record.active.workMinutes)
                put("active_window_minutes", record.active.windowMinutes)
                put("active_rest_minutes", record.active.restMinutes)
                put("saved_work_minutes", record.saved.workMinutes)
                put("saved_window_minutes", record.saved.windowMinutes)
                put("saved_rest_minutes", record.saved.restMinutes)
                put("attempt", record.attempt)
                // A null outcome is still written, as a JSON null, so the `outcome` key is always
                // present here, unlike the consumer failure keys.
                put(
                    "outcome",
                    record.outcome?.name?.lowercase(),
                )
                put("logical_ms", record.logicalMs)
                put("processed_ms", record.processedMs)
                put("total", record.total)
                put("streak", record.streak)
                put("badges", record.badges)
                put("total_delta", record.totalDelta)
                put("streak_delta", record.streakDelta)
                put("badge_delta", record.badgeDelta)
            }
            is MacDiagnosticRecord.PostBracket -> {
                put("record", "post_bracket")
                put("at_ms", record.atMs)
                put("correlation", record.correlation)
                put("attempt", record.attempt)
                put("kind", record.kind.name.lowercase())
                put("outcome", record.outcome.name.lowercase())
                put("before_ms", record.beforeMs)
                put("after_ms", record.afterMs)
                put("posted_ms", record.postedMs)
            }
            is MacDiagnosticRecord.Cleanup -> {
                put("record", "cleanup")
                put("at_ms", record.atMs)
                put("reason", record.reason.name.lowercase())
                put("cleanup", record.cleanup.name.lowercase())
                // These count the rows and bytes written before this terminal cleanup record.
                put("rows_before_terminal", record.rows)
                put("bytes_before_terminal", record.bytes)
                // `complete` is true only when the end reason is neither `IO_FAILURE` nor
                // `SATURATION` and the cleanup is not `INCOMPLETE`. For example, a `SATURATION`
                // end gives false whatever the cleanup value.
                put(
                    "complete",
                    record.reason !in setOf(MacDiagnosticEnd.IO_FAILURE, MacDiagnosticEnd.SATURATION) &&
                        record.cleanup != MacDiagnosticCleanup.INCOMPLETE,
                )
            }
        }
    }.toString()
