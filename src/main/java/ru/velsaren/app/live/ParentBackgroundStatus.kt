/*
 * Enumerates background SOS reception states, each with a user-facing message; only CONNECTING,
 * ACTIVE and RETRYING set isEnabled, so every other state keeps the default false.
 */
package ru.velsaren.app.live

enum class ParentBackgroundStatus(val label: String, val isEnabled: Boolean = false) {
    OFF("Фоновый приём SOS выключен."),
    CONNECTING("Подключаем фоновый приём SOS…", isEnabled = true),
    ACTIVE("Фоновый приём SOS работает.", isEnabled = true),
    RETRYING("Связь с сервером прервана. Восстанавливаем приём SOS.", isEnabled = true),
    UNAVAILABLE("Фоновый приём SOS сейчас недоступен."),
    BLOCKED("Проверьте разрешение и каналы уведомлений Android."),
    ACCESS_LOST("Доступ к семье больше не действует. Подключите устройство заново.")
}
