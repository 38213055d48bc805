/*
 * Reasons the alert siren may or may not play, each paired with a Russian label string.
 */
package ru.velsaren.app.live

enum class AlertSoundStatus(val label: String) {
    AVAILABLE("Звук настроен"),
    NOTIFICATIONS_BLOCKED("Уведомления заблокированы"),
    CHANNEL_SILENT("Звук в канале выключен"),
    PHONE_SILENT("Телефон в беззвучном режиме"),
    VOLUME_MUTED("Громкость уведомлений выключена"),
    FILE_UNAVAILABLE("Файл сирены недоступен")
}
