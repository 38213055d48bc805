package ru.velsaren.app.live

/** Outcome of the local siren test; message is shown under the test button. */
enum class ParentAlertTestResult(val message: String) {
    NO_PARENT("Проверка доступна только на телефоне родителя."),
    BLOCKED("Android не показывает уведомления «Рядом». Разрешите их в настройках."),
    TOO_SOON("Проверка уже идёт. Повторите через несколько секунд."),
    POSTED("Тестовое уведомление отправлено.")
}
