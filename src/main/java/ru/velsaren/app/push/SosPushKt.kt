package ru.velsaren.app.push

import java.time.Instant

/** True when [created] is at most five minutes old and at most one minute ahead of [now]. */
fun isFreshSos(created: Instant, now: Instant): Boolean =
    !created.isBefore(now.minusSeconds(300)) && !created.isAfter(now.plusSeconds(60))
