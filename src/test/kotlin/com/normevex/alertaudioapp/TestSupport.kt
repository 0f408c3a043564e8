package com.normevex.alertaudioapp

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Environment
import android.os.Looper
import android.view.View
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.normevex.alertaudioapp.adapter.AudioAdapter
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

val app: Context get() = RuntimeEnvironment.getApplication()

/** Online means an active network with the internet capability, as MainActivity.isOnline reads it. */
fun setOnline(online: Boolean) {
    val cm = app.getSystemService(ConnectivityManager::class.java)
    if (!online) {
        shadowOf(cm).setActiveNetworkInfo(null)
        return
    }
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** MainActivity as the launcher starts it, or with the given intent, its settings on [Backend]. */
fun launchMain(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!): MainActivity {
    Backend.downloads // touching Backend starts it and sets the app's two settings before the app reads them
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
}

/** The rows that the list shows, once its load is over. */
fun rows(main: MainActivity): List<AudioAdapter.AudioVH> {
    waitFor("the list") { main.findViewById<View>(R.id.progressBar).visibility == View.GONE }
    val list = main.findViewById<RecyclerView>(R.id.recyclerView)
    return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it) as AudioAdapter.AudioVH }
}

/** Runs the main looper while the app's coroutines work on other threads, until done() holds. */
fun waitFor(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

/**
 * FileProvider keeps the roots it first read, under the first test's data folder, while Robolectric
 * gives each test its own (robolectric#8773): a test that shares through it forgets them first.
 */
fun forgetFileProviderRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

val music: File get() = app.getExternalFilesDir(Environment.DIRECTORY_MUSIC)!!

fun daysAgo(days: Int): String = dateOf(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -days) })

fun dateOf(calendar: Calendar): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.time)

/** A sous-audio and an audio as the server lists them. */
data class Sous(val id: Int, val langue: String, val couleur: String)

data class Audio(val id: Int, val date: String, val langue: String, val sous: List<Sous> = emptyList()) {
    val folder get() = File(music, "${date}_$langue")
    val path get() = "audios/$date/audio_$langue.webm"
    fun path(s: Sous) = "sous_audios/$date/$langue/sous_audio_${s.langue}.webm"

    fun json(etat: Int = 1) = """{"id":$id,"fichier_audio":"$path","langue_principale":"$langue",
        "date_publication":"$date","etat":$etat,"sous_audios":[${sous.joinToString(",") { json(it) }}]}"""

    fun json(s: Sous) = """{"id":${s.id},"audio_principal_id":$id,"langue_locale":"${s.langue}",
        "couleur":"${s.couleur}","fichier_sous_audio":"${path(s)}"}"""
}

/**
 * A server on this machine for the app's API and storage; the app's two settings point at it. A file
 * under storage/ that the active list names is served with its own path as its content.
 */
object Backend {
    @Volatile var active = listOf<Audio>()
    @Volatile var deactivated = listOf<Audio>()
    @Volatile var deactivatedSous = listOf<Pair<Audio, Sous>>()
    val downloads = ConcurrentHashMap<String, Int>()
    /** Storage paths whose download breaks off midway, as when the network drops. */
    val cut: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val listCalls = AtomicInteger()
    private val inFlight = AtomicInteger()
    @Volatile private var lastAnswer = 0L
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/") { exchange ->
            inFlight.incrementAndGet()
            val path = exchange.requestURI.path.removePrefix("/")
            val file = path.removePrefix("storage/")
            val served = active.flatMap { a -> listOf(a.path) + a.sous.map { a.path(it) } }
            if (file in cut) {
                // Half the file, then the connection closes without the chunked answer's end.
                exchange.sendResponseHeaders(200, 0)
                exchange.responseBody.apply { write(file.toByteArray(), 0, file.length / 2); flush() }
                lastAnswer = System.currentTimeMillis(); inFlight.decrementAndGet()
                throw IOException("dropped")
            }
            val body = when {
                path == "api/audios/audio-by-sous-audio" -> {
                    listCalls.incrementAndGet()
                    """{"success":true,"data":[${active.joinToString(",") { it.json() }}]}"""
                }
                path == "api/audios/audios-sous-audio/desactives/full" ->
                    """{"success":true,"data":{"audios_desactives":[${deactivated.joinToString(",") { it.json(0) }}],
                    "sous_audios_desactives":[${deactivatedSous.joinToString(",") { (a, s) -> a.json(s) }}]}}"""
                path.startsWith("storage/") && file in served -> file.also { downloads.merge(it, 1, Int::plus) }
                else -> null
            }?.toByteArray()
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { if (body != null) it.write(body) }
            lastAnswer = System.currentTimeMillis()
            inFlight.decrementAndGet()
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
        System.setProperty("alertaudio.api_url", "http://127.0.0.1:${server.address.port}/")
        System.setProperty("alertaudio.storage_url", "http://127.0.0.1:${server.address.port}/")
    }

    fun reset() {
        active = emptyList(); deactivated = emptyList(); deactivatedSous = emptyList()
        downloads.clear(); cut.clear(); listCalls.set(0)
    }

    /** Waits until the app has asked for the list [calls] times in all and the passes are over. */
    fun settle(calls: Int) = waitFor("$calls passes") {
        listCalls.get() >= calls && inFlight.get() == 0 && System.currentTimeMillis() - lastAnswer > 1000
    }
}
