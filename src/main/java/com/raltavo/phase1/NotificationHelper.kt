/*
 * Posts a message notification that opens MainActivity when tapped. showMessage calls
 * ensureChannel every time, so on Android O and later the channel exists before the channel-bound
 * builder is used. Older versions use the channel-less builder instead. A SecurityException from
 * notify, thrown when notification permission is missing, is swallowed so the caller carries on.
 */
package com.raltavo.phase1

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * WhatsApp jaisa notification — kisi bhi chat screen ke bahar.
 *
 * - SecurityException safely catch kiya hai: agar notification permission
 *   nahi mili, notify silent fail hota hai.
 * - Tap karte hi MainActivity khul jati hai.
 */
object NotificationHelper {

    /**
     * The channel id is shared by ensureChannel and the O+ builder, and both must use the same
     * string.
     */
    private const val CHANNEL = "raltavo_messages"

    fun ensureChannel(ctx: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(CHANNEL, "RaltaVo messages", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Messages received over Bluetooth"
            }
            // Creating a channel whose id already exists does not fail, so calling this on every
            // notification is allowed.
            ctx.getSystemService(NotificationManager::class.java)?.createNotificationChannel(ch)
        }
    }

    fun showMessage(ctx: Context, senderName: String, body: String) {
        ensureChannel(ctx)
        val intent = Intent(ctx, MainActivity::class.java).apply {
            // NEW_TASK is required when starting from a non-activity context, and CLEAR_TASK makes
            // the tap start MainActivity in a fresh task.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent. FLAG_IMMUTABLE is required when targeting Android 12 and later.
        val pi = PendingIntent.getActivity(
            ctx, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(ctx, CHANNEL) else @Suppress("DEPRECATION") Notification.Builder(ctx)

        val notification = builder
            .setSmallIcon(android.R.drawable.sym_def_app_icon)
            .setContentTitle("RaltaVo • $senderName")
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()

        try {
            // The id is the hash of the sender's name, so a new message from the same sender
            // replaces that sender's earlier notification instead of stacking.
            ctx.getSystemService(NotificationManager::class.java)?.notify(senderName.hashCode(), notification)
        } catch (e: SecurityException) {
            // notification permission nahi mili — chupchaap skip.
        }
    }
}
