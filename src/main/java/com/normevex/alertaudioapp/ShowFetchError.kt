package com.normevex.alertaudioapp

import android.widget.Toast

/**
 * Affiche une erreur de fetch
 */
internal fun MainActivity.showFetchError(e: Exception) {
    // A null localizedMessage is printed as "null" by the string template.
    Toast.makeText(this, "Erreur: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
}
