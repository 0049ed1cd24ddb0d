/*
 * Tests LoginManager against the server that TestServer.point() directs the app to. A right
 * password logs in and stores the account name and auto-login flag, and the account name remains
 * after logout. A wrong password or an empty account reports failure. Each login runs from a bare
 * Host activity and blocks in waitFor until either callback fills result.
 */
package com.galmedex.mtlabel

import com.blankj.utilcode.util.SPStaticUtils
import com.galmedex.base.BaseActivity
import com.galmedex.mtlabel.manager.LoginManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginManagerTest {

    /**
     * A minimal BaseActivity with layout id 0, so Robolectric can build a real activity for
     * LoginManager.login to use as its host.
     */
    class Host : BaseActivity() {
        override fun getLayoutId() = 0
    }

    /**
     * Stays null until a callback answers, so waitFor knows when the asynchronous login is done.
     */
    private var result: Pair<Boolean, String?>? = null

    @Before
    fun setUp() {
        TestServer.point()
    }

    private fun login(account: String, password: String): Pair<Boolean, String?> {
        // Cleared first so that a value left by an earlier login cannot end the next wait at once.
        result = null
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        LoginManager.login(host, account, password, object : LoginManager.LoginCallback {
            override fun onLoginStart() {}
            override fun onLoginResult(isSuccess: Boolean, errorMessage: String?) { result = isSuccess to errorMessage }
            // A failure counts as an answer too, so the wait ends on success, a refusal or an
            // error.
            override fun onLoginFailed(errorMessage: String?) { result = false to errorMessage }
        })
        waitFor { result != null }
        return result!!
    }

    @Test
    fun rightPasswordLogsInAndIsRemembered() {
        assertTrue(login("13800000000", "123456").first)
        assertTrue(LoginManager.isLoggedIn())
        assertEquals("13800000000", SPStaticUtils.getString("accountName"))
        assertTrue(SPStaticUtils.getBoolean("isAutoLoginKey"))
        LoginManager.logout()
        assertFalse(LoginManager.isLoggedIn())
        // Logout clears only the logged-in state and keeps the remembered account name.
        assertEquals("13800000000", SPStaticUtils.getString("accountName"))
    }

    @Test
    fun wrongPasswordOrEmptyAccountFailsWithTheServersMessage() {
        val wrong = login("13800000000", "bad")
        assertFalse(wrong.first)
        assertTrue(wrong.second!!.isNotEmpty())
        assertFalse(LoginManager.isLoggedIn())
        assertFalse(login("", "123456").first)
    }
}
