package io.garrelio.sgappsbridge

import android.content.Context

import java.io.File

/** Copies the bundled catalog into the app's files folder on the first run only. */
object CatalogSeeder {
    private const val ASSET = "catalog.json"
    private const val SEEDED_KEY = "catalogSeeded"

    fun seedIfFirstRun(context: Context) {
        val prefs = context.getSharedPreferences("MyWebViewData", Context.MODE_PRIVATE)
        if (prefs.getBoolean(SEEDED_KEY, false)) return
        context.assets.open(ASSET).use { input ->
            File(context.filesDir, ASSET).outputStream().use { input.copyTo(it) }
        }
        prefs.edit().putBoolean(SEEDED_KEY, true).apply()
    }
}
