package com.pelsania.receiver

import android.app.Notification
import android.app.NotificationManager
import com.pelsania.receiver.example.ReceiverHost
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Runs each test against a fresh example host, as the start command joins the module. */
@RunWith(RobolectricTestRunner::class)
abstract class Hosted {
    lateinit var host: ReceiverHost

    @Before fun open() { host = ReceiverHost() }
    @After fun close() = host.close()

    /** The value a call resolved with; a rejection fails the test. */
    fun value(name: String, vararg args: Any?): Any? = host.call(name, *args).also { assertNull(it.settled, it.code) }.value
    fun status() = value("status") as Map<*, *>
    fun envelope() = JSONObject(host.expand("{{envelope}}"))
    fun source() = JSONObject().put("certificate", host.certificate).put("installer", "com.android.vending").put("version", 120)
    fun preferences() = host.receiver.channels!!.getJSONObject("preferences")

    /** Grants access and permissions, installs the admitted source and binds the receiver. */
    fun bind() {
        host.listenerAccess(true)
        host.permissionAnswer = true
        host.call("requestNotifications")
        host.install(source())
        value("configure", envelope().toString())
    }

    fun shownTexts() = shadowOf(host.app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
}
