package ru.velsaren.app.live

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import ru.velsaren.app.RyadomTheme

/**
 * Без сохранённой сессии показывает экран настройки, иначе — экран подключения.
 */
class LiveActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val store = SessionStore(applicationContext)
        // Read once, so the branch below never changes during this activity; a session saved in
        // Setup is seen only when it is created again.
        val session = store.load()

        setContent {
            RyadomTheme {
                if (session == null) {
                    Setup(store, ::finish)
                } else {
                    Connected(session, ::finish)
                }
            }
        }
    }
}
