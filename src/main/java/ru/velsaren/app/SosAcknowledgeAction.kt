/*
 * A callable that, each time it is invoked, passes the incident id of its fixed alert to the
 * acknowledge callback.
 */
package ru.velsaren.app

import ru.velsaren.app.live.SosAlert

internal class SosAcknowledgeAction(
    private val acknowledge: (String) -> Unit,
    private val alert: SosAlert,
) : () -> Unit {
    override fun invoke() {
        acknowledge(alert.incidentId)
    }
}
