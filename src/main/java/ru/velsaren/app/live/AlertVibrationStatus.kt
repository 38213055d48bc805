/*
 * Whether alert vibration can work, and why not when it cannot, from blocked notifications to
 * missing hardware or permission, each with a Russian label.
 */
package ru.velsaren.app.live

enum class AlertVibrationStatus(val label: String) {
    AVAILABLE("Вибрация включена в канале"),
    NOTIFICATIONS_BLOCKED("Уведомления заблокированы"),
    CHANNEL_DISABLED("Вибрация в канале выключена"),
    PHONE_SILENT("Телефон в беззвучном режиме"),
    NO_HARDWARE("На устройстве нет вибромотора"),
    NO_PERMISSION("Приложению недоступна вибрация")
}
