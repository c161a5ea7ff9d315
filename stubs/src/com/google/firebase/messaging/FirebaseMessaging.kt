// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: the real SDK needs Google Play services,
// which can't run here. It mints one registration token for the install, answers with it, and hands
// a newly minted token to the app's messaging service, as the real one does.
package com.google.firebase.messaging

import android.app.ActivityThread
import android.content.Context
import android.content.Intent

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

import java.util.UUID

class FirebaseMessaging private constructor(private val context: Context) {

    val token: Task<String>
        get() {
            val preferences = context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE)
            preferences.getString("token", null)?.let { return Tasks.forResult(it) }
            val token = UUID.randomUUID().toString()
            preferences.edit().putString("token", token).apply()
            val event = Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(context.packageName)
            context.packageManager.queryIntentServices(event, 0).firstOrNull()?.serviceInfo?.let {
                context.startService(event.setClassName(it.packageName, it.name).putExtra("token", token))
            }
            return Tasks.forResult(token)
        }

    companion object {
        @JvmStatic
        fun getInstance() = FirebaseMessaging(ActivityThread.currentApplication())
    }
}
