package com.jalvevan.amplia.commons

import android.app.Activity
import android.app.AlertDialog
import android.util.Log

import com.jalvevan.amplia.BaseActivity
import com.jalvevan.amplia.R
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper

import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.security.MessageDigest

class Utils {
    private val logTag = "amplia-UTILS"
    private val om = ObjectMapper()
    private val timeoutMillis = 15000

    /**
     * Posts body as JSON to <base>/<path> and returns the parsed reply. The base is the
     * "amplia.api.url" system property when set, otherwise BaseActivity.url. A timeout returns
     * {"result":"connectTimeout"}; any other failure returns an empty object. Blocks, so callers run
     * it off the main thread.
     */
    fun doPost(body: JsonNode, path: String): JsonNode {
        try {
            val base = System.getProperty("amplia.api.url") ?: BaseActivity.url
            val connection = URL("$base/$path").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = timeoutMillis
            connection.readTimeout = timeoutMillis
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            connection.outputStream.use { it.write(om.writeValueAsBytes(body)) }
            return connection.inputStream.use { om.readTree(it) }
        } catch (e: SocketTimeoutException) {
            Log.e(logTag, "", e)
            val timeout = om.createObjectNode()
            timeout.put("result", "connectTimeout")
            return timeout
        } catch (e: Exception) {
            Log.e(logTag, "", e)
            return om.createObjectNode()
        }
    }

    /**
     * Lowercase hex MD5 of the UTF-8 bytes of text, always 32 characters.
     */
    fun md5(text: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Shows a dialog with the given title, message and icon and a single OK button that dismisses
     * it. Must be called on the main thread.
     */
    fun myAlert(activity: Activity, title: String, message: String, icon: Int) {
        AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
            .setIcon(icon)
            .show()
    }
}
