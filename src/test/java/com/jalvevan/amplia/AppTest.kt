package com.jalvevan.amplia

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import org.robolectric.RuntimeEnvironment
import com.google.firebase.FirebaseApp
import com.fasterxml.jackson.databind.JsonNode
import com.jalvevan.amplia.accountapi.AccountApi
import com.jalvevan.amplia.accountapi.Req
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Runs the app as the device would: from its launcher, against a fresh account API stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var api: AccountApi
    private lateinit var server: HttpServer
    val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startApi() {
        api = AccountApi(File("stubs/account-api/data"))
        server = api.start(0)
        System.setProperty("amplia.api.url", api.baseUrl)
        if (FirebaseApp.getApps(context).isEmpty()) FirebaseApp.initializeApp(context)
        // INTERNET is a normal permission: a device grants it at install time.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET)
    }

    @After
    fun stopApi() {
        server.stop(0)
    }

    /** Runs the main looper until the condition holds, while the app's worker threads talk to the stand-in. */
    fun waitFor(what: String = "condition", seconds: Int = 10, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    private val asked = CountDownLatch(1)
    private val release = CountDownLatch(1)
    private val answered = CountDownLatch(1)

    /** Makes the handler of [key] wait for [release] before it answers, with [answer] or its own reply. */
    fun hold(handlers: HashMap<String, (Req) -> JsonNode>, key: String, answer: ((Req) -> JsonNode)? = null) {
        val real = handlers[key]!!
        handlers[key] = { r -> asked.countDown(); release.await(10, TimeUnit.SECONDS); (answer ?: real)(r).also { answered.countDown() } }
    }

    /** Waits until the held call is asked, runs [step] (leaving the screen, say), then lets the answer land after it. */
    fun answerAfter(step: () -> Unit) {
        waitFor("call asked") { asked.count == 0L }
        step()
        settle()
        release.countDown()
        assertTrue(answered.await(10, TimeUnit.SECONDS))
        settle(1000)
    }

    /** Lets pending worker replies land. */
    fun settle(ms: Long = 300) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(context, cls)): ActivityController<T> =
        Robolectric.buildActivity(cls, intent).setup()

    /** The activity the launcher intent names, started as the launcher would. */
    fun launch(extra: String? = null): Activity {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        if (extra != null) intent.putExtra(extra, true)
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return start(cls, intent).get()
    }

    /** Starts whatever activity [from] started last. */
    fun follow(from: Activity): Activity {
        val next = shadowOf(from).nextStartedActivity ?: throw AssertionError("nothing started from $from")
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(next.component!!.className) as Class<Activity>
        return start(cls, next).get()
    }

    fun type(a: Activity, id: Int, text: String) = a.findViewById<EditText>(id).setText(text)
    fun type(v: View, id: Int, text: String) = v.findViewById<EditText>(id).setText(text)
    fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()
    fun click(v: View, id: Int) = v.findViewById<View>(id).performClick()

    /** Logs in through the Login screen and returns MainActivity as it opens. */
    fun login(user: String = "jdoe", password: String = "Secret123!"): MainActivity {
        val login = start(Login::class.java).get()
        type(login, R.id.loginUsername, user)
        type(login, R.id.loginPassword, password)
        click(login, R.id.signInButton)
        waitFor("MainActivity") { shadowOf(login).peekNextStartedActivity() != null }
        val main = follow(login) as MainActivity
        settle()
        return main
    }

    /** The view of the screen now shown, once the navigation's fragment transaction has run. */
    fun screen(main: MainActivity): View {
        settle(100)
        return shown(main).requireView()
    }

    /** Taps MainScreen's menu row with this label and returns the screen it opens. */
    fun menu(main: MainActivity, label: String): View {
        val list = screen(main).findViewById<ListView>(R.id.menuList)
        val i = (0 until list.adapter.count).first { list.adapter.getItem(it) == label }
        list.performItemClick(null, i, i.toLong())
        return screen(main)
    }

    fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /** The fragment shown in MainActivity's navigation host. */
    fun shown(main: AppCompatActivity): Fragment =
        main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment!!

    /** Whether the fragment's ad rotation still has a run queued on its adHandler. */
    fun adsQueued(f: Fragment): Boolean =
        (f.javaClass.getDeclaredField("adHandler").apply { isAccessible = true }.get(f) as Handler).hasMessages(0)

    fun destination(main: Activity): Int =
        Navigation.findNavController(main, R.id.nav_host_fragment).currentDestination!!.id
}
