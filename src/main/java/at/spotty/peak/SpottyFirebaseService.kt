/*
 * Logs each new Firebase Cloud Messaging token to logcat under the tag "SPOTTY".
 */
package at.spotty.peak

import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService

class SpottyFirebaseService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        Log.d("SPOTTY", "New FCM token: $token")
    }
}
