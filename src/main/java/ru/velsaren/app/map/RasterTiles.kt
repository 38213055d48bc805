/*
 * Fetches square PNG map tiles over HTTP for the map's TileSource and keeps up to 48 decoded
 * images in an LRU cache keyed by tile. A cache miss requests origin/z/x/y.png on the IO
 * dispatcher, reads the body under a size cap, checks the image bounds, then decodes and caches
 * the result. A non-200 status, an oversized body, a wrong image size, a failed decode or an
 * IOException each give null, and a null result is never cached, so that tile is requested again
 * on the next load.
 */
package ru.velsaren.app.map

import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.velsaren.app.live.serverOrigin

internal class RasterTiles(origin: String) : TileSource {
    private val origin = serverOrigin(origin, false)
    private val cache = LruCache<Tile, ImageBitmap>(48)

    override suspend fun load(tile: Tile): ImageBitmap? = withContext(Dispatchers.IO) {
        cache[tile]?.let { return@withContext it }
        val connection = URL("$origin/${tile.z}/${tile.x}/${tile.y}.png")
            .openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 4_000
            connection.readTimeout = 4_000
            // Redirects are not followed, so a 3xx response fails the status check below and
            // yields null.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "image/png")
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return@withContext null
            // Читаем не больше лимита (с запасом в один буфер), чтобы отсечь слишком большие ответы.
            val bytes = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                // The check runs before each read, so a 524288-byte body still reaches end of
                // stream and is accepted, while a longer body stops within one extra buffer.
                while (output.size() <= MAX_BYTES) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
            if (bytes.size > MAX_BYTES) return@withContext null
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            // The bounds-only pass reads the size without allocating pixels: 256×256 and 512×512
            // pass, 256×512 or 1024×1024 fail, and unreadable data leaves no valid width and fails
            // too.
            if (bounds.outWidth !in 256..512 || bounds.outHeight != bounds.outWidth) return@withContext null
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@withContext null
            bitmap.asImageBitmap().also { cache.put(tile, it) }
        } catch (_: IOException) {
            // Сетевой сбой: тайла нет.
            null
        } finally {
            // Runs on every exit, including the early null returns inside the try.
            connection.disconnect()
        }
    }

    private companion object {
        const val MAX_BYTES = 512 * 1024
    }
}
