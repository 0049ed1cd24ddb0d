/*
 * Runs registration, login and password reset through the real screens against the test server.
 * Each flow starts a screen from the host with a listener, builds the started activity from its
 * recorded Intent, types and clicks, reads the verification code the server issued with lastCode,
 * and hands the finished screen's result back so the listener runs. until advances the main
 * looper's clock 200 ms per check so that postDelayed work comes due. tearDown clears the login
 * info so one test's login does not carry into the next.
 */
package com.galmedex.mtlabel

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.galmedex.base.BaseActivity
import com.galmedex.mtlabel.manager.LoginManager
import com.galmedex.mtlabel.ui.activity.PasswordForgetActivity
import com.galmedex.mtlabel.ui.activity.PasswordResetActivity
import com.galmedex.mtlabel.ui.activity.RegisterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RegisterTest {

    /**
     * Initialized per test instance, since JUnit creates a new instance for each test, so every
     * test points the app at the server.
     */
    private val server = TestServer.point()
    private lateinit var host: BaseActivity

    @Before
    fun setUp() {
        // Reuses the bare activity from LoginManagerTest as the host that starts each screen.
        host = Robolectric.buildActivity(LoginManagerTest.Host::class.java).setup().get()
    }

    @After
    fun tearDown() = LoginManager.clearLoginInfo()

    /** Like waitFor, but lets the app's delayed steps (postDelayed) come due too. */
    private fun until(done: () -> Boolean) = waitFor {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        done()
    }

    private fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id)!!.setText(text)

    private fun click(activity: Activity, id: Int) = activity.findViewById<View>(id)!!.performClick()

    private fun toasted(activity: Activity, id: Int) = ShadowToast.getTextOfLatestToast() == activity.getString(id)

    /** The screen [from] started for a result, created from the Intent it started. */
    private fun <A : Activity> opened(from: Activity, type: Class<A>): Pair<Intent, A> {
        // Takes the next Intent started for a result; each call consumes one, so successive calls
        // return successive screens.
        val intent = shadowOf(from).nextStartedActivityForResult.intent
        return intent to Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Hands the result of the finished [child] back to [parent], as Android does. */
    private fun returnResult(parent: Activity, intent: Intent, child: Activity) {
        until { child.isFinishing }
        // Passes the child's result code and Intent to the parent, which is what runs the listener
        // registered at start.
        shadowOf(parent).receiveResult(intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
    }

    private fun login(account: String, password: String): Boolean {
        // Either callback sets result, so waitFor ends on success or failure.
        var result: Boolean? = null
        LoginManager.login(host, account, password, object : LoginManager.LoginCallback {
            override fun onLoginStart() {}
            override fun onLoginResult(isSuccess: Boolean, errorMessage: String?) { result = isSuccess }
            override fun onLoginFailed(errorMessage: String?) { result = false }
        })
        waitFor { result != null }
        return result!!
    }

    /** Opens the register screen as the login screen does, enters the account and asks for a code. */
    private fun openRegister(account: String, email: Boolean, onRegistered: (String?, String?, Boolean) -> Unit = { _, _, _ -> }): Pair<Intent, RegisterActivity> {
        RegisterActivity.start(host, null, null, false, object : RegisterActivity.OnRegisterListener {
            override fun onRegistered(phone: String?, password: String?, byEmail: Boolean) = onRegistered(phone, password, byEmail)
        })
        val (intent, screen) = opened(host, RegisterActivity::class.java)
        // Switches to email mode before the account is typed.
        if (email) click(screen, R.id.rb_email)
        type(screen, R.id.et_register_phone_email, account)
        // Asks the server for a verification code for the typed account.
        click(screen, R.id.cv_register_countdown)
        return intent to screen
    }

    private fun register(account: String, email: Boolean, password: String): Triple<String?, String?, Boolean> {
        var registered: Triple<String?, String?, Boolean>? = null
        val (intent, screen) = openRegister(account, email) { a, p, e -> registered = Triple(a, p, e) }
        // Waits until the countdown button is disabled, which is when a code has been issued for
        // lastCode to read.
        until { !screen.findViewById<View>(R.id.cv_register_countdown)!!.isEnabled }
        type(screen, R.id.et_register_code, server.lastCode(account)!!)
        type(screen, R.id.et_register_password, password)
        type(screen, R.id.et_register_registerCode, "GM2024")
        click(screen, R.id.btn_register_commit)
        // Waits for the screen to finish and returns its result; registered is set only after
        // this.
        returnResult(host, intent, screen)
        return registered!!
    }

    @Test
    fun registerByPhoneOrEmailThenLogIn() {
        // The listener receives the account, the password and false for phone mode.
        assertEquals(Triple("13911110001", "pass01", false), register("13911110001", false, "pass01"))
        // userId is positive for a registered account and -1 when there is none.
        assertTrue(server.userId("13911110001") > 0)
        assertTrue(login("13911110001", "pass01"))

        assertEquals(Triple("reg1@example.com", "pass02", true), register("reg1@example.com", true, "pass02"))
        assertTrue(server.userId("reg1@example.com") > 0)
        assertTrue(login("reg1@example.com", "pass02"))
    }

    @Test
    fun wrongCodeOrRegisteredPhoneShowsTheScreensMessage() {
        val (_, screen) = openRegister("13911110002", false)
        until { server.lastCode("13911110002") != null }
        // Always picks a code that differs from the issued one: 111111 if the server sent 000000,
        // otherwise 000000.
        type(screen, R.id.et_register_code, if (server.lastCode("13911110002") == "000000") "111111" else "000000")
        type(screen, R.id.et_register_password, "pass03")
        type(screen, R.id.et_register_registerCode, "GM2024")
        click(screen, R.id.btn_register_commit)
        until { toasted(screen, R.string.common_code_error_hint) }
        assertFalse(screen.isFinishing)
        // A wrong code keeps the screen open and creates no user.
        assertEquals(-1, server.userId("13911110002"))

        val (_, again) = openRegister("13800000000", false)
        // An account that already exists is refused at the code request, and the countdown stays
        // enabled.
        until { toasted(again, R.string.register_phone_registered) }
        assertTrue(again.findViewById<View>(R.id.cv_register_countdown)!!.isEnabled)
    }

    private fun forgetPassword(account: String, email: Boolean, newPassword: String): Triple<String?, String?, Boolean> {
        var reset: Triple<String?, String?, Boolean>? = null
        PasswordForgetActivity.start(host, account, email, object : PasswordResetActivity.OnPasswordResetListener {
            override fun onReset(account: String?, password: String?, isEmail: Boolean) {
                reset = Triple(account, password, isEmail)
            }
        })
        val (forgetIntent, forget) = opened(host, PasswordForgetActivity::class.java)
        // Requests a code for the account passed in at start.
        click(forget, R.id.cv_password_forget_countdown)
        until { !forget.findViewById<View>(R.id.cv_password_forget_countdown)!!.isEnabled }
        type(forget, R.id.et_password_forget_code, server.lastCode(account)!!)
        click(forget, R.id.btn_password_forget_commit)
        // The forget screen opens the reset screen only after the code is accepted.
        until { shadowOf(forget).peekNextStartedActivityForResult() != null }

        val (resetIntent, resetScreen) = opened(forget, PasswordResetActivity::class.java)
        type(resetScreen, R.id.et_password_reset_password1, newPassword)
        type(resetScreen, R.id.et_password_reset_password2, newPassword)
        click(resetScreen, R.id.btn_password_reset_commit)
        // Results are handed back inner screen first, as Android returns them; reset is filled
        // only once both have returned.
        returnResult(forget, resetIntent, resetScreen)
        returnResult(host, forgetIntent, forget)
        return reset!!
    }

    @Test
    fun forgotPasswordByPhoneOrEmailSetsTheNewOne() {
        register("13911110003", false, "old003")
        assertEquals(Triple("13911110003", "new003", false), forgetPassword("13911110003", false, "new003"))
        assertTrue(login("13911110003", "new003"))
        // After a reset, the old password no longer logs in.
        assertFalse(login("13911110003", "old003"))

        register("reg3@example.com", true, "old004")
        assertEquals(Triple("reg3@example.com", "new004", true), forgetPassword("reg3@example.com", true, "new004"))
        assertTrue(login("reg3@example.com", "new004"))
        assertFalse(login("reg3@example.com", "old004"))
    }

    @Test
    fun anEmptyFieldKeepsSubmitDisabled() {
        val (_, screen) = openRegister("13911110004", false)
        val submit = screen.findViewById<View>(R.id.btn_register_commit)!!
        // The account was already typed by openRegister, so only these fields remain.
        type(screen, R.id.et_register_code, "123456")
        type(screen, R.id.et_register_password, "pass05")
        assertFalse(submit.isEnabled)
        type(screen, R.id.et_register_registerCode, "GM2024")
        // Submit is enabled only when the code, the password and the register code are all
        // non-empty.
        assertTrue(submit.isEnabled)
        type(screen, R.id.et_register_password, "")
        // Clearing any one field disables it again.
        assertFalse(submit.isEnabled)

        // The account comes from start, so only the code is missing and submit starts disabled.
        PasswordForgetActivity.start(host, "13800000000", false, null)
        val (_, forget) = opened(host, PasswordForgetActivity::class.java)
        assertFalse(forget.findViewById<View>(R.id.btn_password_forget_commit)!!.isEnabled)
        type(forget, R.id.et_password_forget_code, "123456")
        assertTrue(forget.findViewById<View>(R.id.btn_password_forget_commit)!!.isEnabled)

        // from the default phone mode, the first tap on the right title switches to email
        forget.findViewById<com.hjq.bar.TitleBar>(R.id.tb_password_forget_title)!!.rightView.performClick()
        assertEquals(forget.getString(R.string.common_email_input_hint), forget.findViewById<EditText>(R.id.et_password_forget_phone)!!.hint.toString())
    }
}
