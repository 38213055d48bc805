/*
 * Enumerates location-sharing states, each paired with a user-facing message; the label is the
 * only data, so callers tell states apart by the constant itself.
 */
package ru.velsaren.app.live

enum class Sharing(val label: String) {
    OFF("Передача выключена"),
    NO_NOTIFICATION("Разреши уведомления о геопозиции в настройках Android."),
    NO_PROVIDER("Местоположение отключено в настройках Android."),
    WAITING("Передача включена. Ждём координату."),
    SENT("Сервер получил последнюю геопозицию."),
    RETRY("Связи с сервером нет. Ждём восстановления."),
    REJECTED("Сервер отклонил координату. Ждём новую точку."),
    EXPIRED("Точка не отправлена вовремя. Ждём новую координату."),
    REVOKED("Доступ устройства отозван. Передача остановлена.")
}
