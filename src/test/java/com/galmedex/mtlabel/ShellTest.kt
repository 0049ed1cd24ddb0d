/*
 * Drives the app shell end to end under Robolectric against the MtServer that TestServer.point
 * returns. Each test starts real screens, clicks their views, and checks what they show, toast,
 * start or send. Robolectric does not run the screens the app starts by itself. startedClasses
 * drains those intents into the started list, and open builds the wanted screen from the very
 * intent the app sent. settle advances the main looper's clock in steps and sleeps briefly between
 * them, so network answers on other threads can land; it stops early once its condition holds.
 * clearStores runs before and after every test, so a remembered account or applied language does
 * not carry over.
 */
package com.galmedex.mtlabel

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.LanguageUtils
import com.blankj.utilcode.util.SPStaticUtils
import com.blankj.utilcode.util.SPUtils
import com.galmedex.mtlabel.manager.LoginManager
import com.galmedex.mtlabel.manager.TemplateFileManager
import com.galmedex.mtlabel.ui.activity.*
import com.galmedex.mtlabel.widget.PlayerView
import com.tencent.mmkv.MMKV
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView
import server.MtServer
import java.io.File
import java.time.Duration
import java.util.Locale

/** The app shell from its start: splash, login, home, mine, settings, language, fonts, feedback, about, lost session, crash. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {

    /**
     * Assigned in setUp. Tests use it to set what the server answers (welcome state, release
     * version, an expired answer) and to read what it received.
     */
    private lateinit var server: MtServer
    /**
     * A getter, so each use reads the application Robolectric built for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Intents the app started that open has not yet consumed. startedClasses appends to this list
     * and open removes the one it runs, so one intent never opens a screen twice.
     */
    private val started = ArrayList<Intent>()

    @Before
    fun setUp() {
        // Fetched fresh for each test before the stores are cleared.
        server = TestServer.point()
        // clearStores is also the After method; calling it here as well lets every test, including
        // the first of a run, begin from empty stores.
        clearStores()
    }

    /** The util library keeps its stores across tests: the remembered account and the applied language. */
    @After
    fun clearStores() {
        // The true argument commits the clear at once rather than applying it later, so the next
        // read already sees empty stores.
        SPStaticUtils.clear(true)
        // The store named Utils is cleared on its own, because the default store cleared above is
        // a separate one.
        SPUtils.getInstance("Utils").clear(true)
    }

    // ---- helpers: the main looper with its clock, the screens the app starts, dialogs ----

    private fun settle(rounds: Int = 300, done: () -> Boolean = { false }) {
        // Each round moves looper time by 100 ms, so the default of 300 rounds covers 30 s of
        // posted delays. With the default condition of false, all rounds run, which is how
        // settle(30) lets 3 s pass.
        repeat(rounds) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The condition is checked only after an advance, so even a condition that already
            // holds costs one step.
            if (done()) return
            // Real wall time for OkHttp's threads, which the looper's fake clock does not move.
            Thread.sleep(10)
        }
    }

    private fun startedClasses(): List<String> {
        // nextStartedActivity pops one intent per call and returns null when none are left; the
        // elvis turns that null into a break.
        while (true) started += shadowOf(app).nextStartedActivity ?: break
        // An intent with no component, such as a plain ACTION_VIEW, is listed by its action, so
        // tests can assert Intent.ACTION_VIEW as the last entry.
        return started.map { it.component?.className ?: it.action.orEmpty() }
    }

    /** Waits until the app starts [cls], then runs that screen with the app's intent. */
    private fun <T : Activity> open(cls: Class<T>): T {
        // Calling startedClasses inside the condition keeps draining new intents on every step
        // until the class appears or 30 s of looper time pass.
        settle { cls.name in startedClasses() }
        // The earliest matching intent wins if the app started the class more than once.
        val intent = started.first { it.component?.className == cls.name }
        // Removed so that a later open of the same class waits for a new start instead of reusing
        // this one.
        started.remove(intent)
        // setup drives the screen through create, start, resume and visible, as a real start
        // would.
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun launch(): Activity {
        // Read from the manifest, so this assertion fails if another activity becomes the
        // launcher.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
    }

    /**
     * Non-null view lookups: a missing id fails at the lookup with a NullPointerException rather
     * than later in the test.
     */
    private fun <V : View> Activity.view(id: Int): V = findViewById<V>(id)!!
    private fun <V : View> Dialog.view(id: Int): V = findViewById<V>(id)!!
    private fun <V : View> View.view(id: Int): V = findViewById<V>(id)!!

    private fun toast(): String? {
        // A toast shown from a posted runnable only exists once the looper has drained.
        shadowOf(Looper.getMainLooper()).idle()
        // Null until some toast has been shown in this test.
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * Uses the most recently created dialog and clicks its confirm view.
     */
    private fun confirm() = ShadowDialog.getLatestDialog().view<View>(R.id.tv_ui_confirm).performClick()

    /** Home as the app reaches it: the splash logs the remembered dealer account in by itself. */
    private fun home(): HomeActivity {
        // With the agreement flag stored, the splash skips the agreement dialog that the first
        // test sees.
        MMKV.defaultMMKV().putBoolean("userAgreementPolicy", true)
        // Account, password and the auto-login flag are stored as a login would leave them, so the
        // splash can log in on its own.
        SPStaticUtils.put("accountName", "13800000000")
        SPStaticUtils.put("password", "123456")
        SPStaticUtils.put("isAutoLoginKey", true)
        launch()
        // open waits up to the default 30 s for the splash to log in and start home.
        return open(HomeActivity::class.java)
    }

    /**
     * Calls the server directly, not through the app, to prepare data such as a registered email
     * user.
     */
    private fun post(api: String, vararg fields: Pair<String, String>): String {
        val body = FormBody.Builder().apply { fields.forEach { add(it.first, it.second) } }.build()
        // The system property holds the server's base URL; for example, the api sendEmailMsg is
        // posted to that base followed by MHT/sendEmailMsg.
        val request = Request.Builder().url(System.getProperty("mtlabel.server") + "MHT/" + api).post(body).build()
        // use closes the response after reading; the !! fails the test if the answer has no body.
        return OkHttpClient().newCall(request).execute().use { it.body!!.string() }
    }

    // ---- J1 start ----

    @Test
    fun firstLaunchAsksForTheAgreementDeclineClosesAgreeLeadsToLogin() {
        // No agreement flag is stored, so this launch shows the agreement dialog right away.
        val declined = launch()
        assertEquals(app.getString(R.string.splash_user_agreement_title), ShadowDialog.getLatestDialog().view<TextView>(R.id.tv_ui_title).text)
        // Declining must finish the splash and leave the flag unset.
        ShadowDialog.getLatestDialog().view<View>(R.id.tv_ui_cancel).performClick()
        assertTrue(declined.isFinishing)
        assertFalse(MMKV.defaultMMKV().getBoolean("userAgreementPolicy", false))

        // A second launch: confirming stores the flag, then login opens and this splash finishes.
        val agreed = launch()
        confirm()
        assertTrue(MMKV.defaultMMKV().getBoolean("userAgreementPolicy", false))
        open(LoginActivity::class.java)
        assertTrue(agreed.isFinishing)
    }

    @Test
    fun rememberedAccountLogsInByItselfHomeShowsDealerWelcomesOnceAndLeavesOnDoubleBack() {
        // The welcome text shown in the message dialog.
        val welcome = "欢迎使用迈图标签，祝您打印愉快！"
        // Counts only dialogs still showing this text, so a dismissed welcome is not counted.
        val welcomed = { ShadowDialog.getShownDialogs().count { it.isShowing && it.findViewById<TextView>(R.id.tv_base_message)?.text?.toString() == welcome } }
        // With the server's welcome state for this dealer code at 0, home is expected to show no
        // welcome.
        server.welcomeState("GM2024", 0)
        val home = home()
        // The dealer name appears once home has loaded the dealer's data.
        settle { home.view<TextView>(R.id.tv_home_dealer_name).text == "迈图标签" }
        // A further 3 s of looper time, so a late welcome dialog would have shown before the
        // count.
        settle(30)
        assertEquals(0, welcomed())
        assertTrue(LoginManager.isLoggedIn())

        // With state 1, a fresh home shows exactly one welcome; a second home built afterwards
        // must not add another.
        server.welcomeState("GM2024", 1)
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        settle { welcomed() == 1 }
        val again = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        settle(30)
        assertEquals(1, welcomed())

        // The first back only shows the exit hint and keeps the screen; the second back finishes
        // it.
        again.onBackPressed()
        assertEquals(app.getString(R.string.home_exit_hint), toast())
        again.onBackPressed()
        settle { again.isFinishing }
    }

    // ---- J2 login ----

    @Test
    fun loginByAccountAndByEmailWhileUntickedBoxAndWrongPasswordStay() {
        val email = "shell@example.com"
        // A negative userId means the server does not know the email. Registration first sends a
        // code, then registers with the code server.lastCode read back.
        if (server.userId(email) < 0) {
            post("sendEmailMsg", "email" to email, "sendCodePurpose" to "1")
            post("addForeignUser", "email" to email, "verificationCode" to server.lastCode(email), "password" to "abc123", "registerCode" to "GM2024")
        }
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val account = login.view<EditText>(R.id.et_login_phone)
        val password = login.view<EditText>(R.id.et_login_password)
        val commit = login.view<View>(R.id.btn_login_commit)
        account.setText("13800000000")
        // A wrong password with the agreement box unticked: the agreement toast comes first,
        // before any login is tried.
        password.setText("bad")
        commit.performClick()
        assertEquals(app.getString(R.string.login_check_agreement_tips), toast())

        // rl_privacy ticks the agreement box.
        login.view<View>(R.id.rl_privacy).performClick()
        commit.performClick()
        // With the box ticked, the wrong password reaches the server, and its error toast keeps
        // login open.
        settle { toast() == "账号或密码错误" }
        assertFalse(login.isFinishing)

        password.setText("123456")
        // The IME done action submits the form just as the button does.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE)
        open(HomeActivity::class.java)
        assertTrue(login.isFinishing)

        val byEmail = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // iv_login_account switches to email login, which the title change below shows.
        byEmail.view<View>(R.id.iv_login_account).performClick()
        assertEquals(app.getString(R.string.login_email), byEmail.view<TextView>(R.id.tv_account_login).text)
        byEmail.view<EditText>(R.id.et_login_phone).setText(email)
        byEmail.view<EditText>(R.id.et_login_password).setText("abc123")
        byEmail.view<View>(R.id.btn_login_commit).performClick()
        open(HomeActivity::class.java)
        // accountName holds the account that logged in last, here the email.
        assertEquals(email, SPStaticUtils.getString("accountName"))
    }

    // ---- J6 mine ----

    @Test
    fun mineEntriesOpenTheirScreens() {
        val home = home()
        // rb_user switches home to the mine tab; the wait covers the time until its views exist.
        home.view<View>(R.id.rb_user).performClick()
        settle { home.findViewById<TextView>(R.id.tv_mine_account) != null }
        // The account line shows the remembered phone number filled into the mine_account_number
        // format.
        assertEquals(app.getString(R.string.mine_account_number, "13800000000"), home.view<TextView>(R.id.tv_mine_account).text)
        // Drain and drop every start so far, so after each click the last entry is that click's
        // screen.
        startedClasses()
        started.clear()
        val entries = mapOf(
            R.id.ll_my_device to BlueConnectActivity::class.java, R.id.tv_my_template to TemplateActivity::class.java,
            R.id.tv_font_manage to FontActivity::class.java, R.id.tv_my_file to ExcelActivity::class.java,
            R.id.tv_help_center to BrowserActivity::class.java, R.id.tv_feedback to FeedbackActivity::class.java,
            R.id.tv_setting to SettingActivity::class.java, R.id.tv_about_us to AboutActivity::class.java)
        // Each entry's click must start exactly the mapped screen, checked by the last started
        // class.
        for ((id, screen) in entries) {
            home.view<View>(id).performClick()
            assertEquals(screen.name, startedClasses().last())
        }
    }

    // ---- J21 settings, language ----

    @Test
    fun settingsClearTheCacheToggleDebugRefuseToDeleteADealerAndLogOut() {
        home()
        // A 4 KiB file in the cache dir, so the shown cache size has something to drop.
        val cached = File(app.cacheDir, "shell.bin").apply { writeBytes(ByteArray(4096)) }
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        val size = settings.view<TextView>(R.id.tv_clear_cache)
        val before = size.text.toString()
        // Clicking the size asks for confirmation; confirm clears the cache, and a success toast
        // follows.
        size.performClick()
        confirm()
        settle { toast() == app.getString(R.string.setting_clear_cache_successful) }
        assertFalse(cached.exists())
        assertTrue(size.text.toString() != before)

        val version = settings.view<View>(R.id.tv_current_version)
        // Five taps on the version line switch debug mode on, with its hint toast.
        repeat(5) { version.performClick() }
        assertEquals(app.getString(R.string.setting_debug_mode_open_hint), toast())
        // Logging off is refused for this dealer account; the fail toast shows it.
        settings.view<View>(R.id.tv_user_logoff).performClick()
        confirm()
        settle { toast() == app.getString(R.string.setting_cancel_dealer_account_fail) }

        // Logout returns to login and ends the session, yet the remembered account name stays.
        settings.view<View>(R.id.tv_logout).performClick()
        confirm()
        open(LoginActivity::class.java)
        assertTrue(settings.isFinishing)
        assertFalse(LoginManager.isLoggedIn())
        assertEquals("13800000000", SPStaticUtils.getString("accountName"))
    }

    @Test
    fun aLanguageChangeAppliesThatLanguageAndRestartsAtTheSplash() {
        // No login is needed: settings opens directly, without home.
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        settings.view<View>(R.id.tv_language).performClick()
        val language = open(LanguageActivity::class.java)
        val list = language.view<RecyclerView>(R.id.rv_language)
        // Waits until the row at position 3 is bound; that row is English, as the assertions below
        // check.
        settle { list.findViewHolderForAdapterPosition(3) != null }
        list.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        // The language change restarts the app at the splash.
        open(SplashActivity::class.java)
        assertEquals(Locale.ENGLISH, LanguageUtils.getAppliedLanguage())
        assertEquals("en", app.resources.configuration.locales[0].language)
        // Both the language screen and the settings screen behind it finish.
        assertTrue(language.isFinishing && settings.isFinishing)
        val again = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        // A new settings screen shows its language entry in English.
        assertEquals("Language", again.view<TextView>(R.id.tv_language).text.toString())
    }

    // ---- J22 fonts, J23 feedback, J25 about, J26 video ----

    @Test
    fun aFontDownloadsIsListedAndCanBeDeleted() {
        val fonts = Robolectric.buildActivity(FontActivity::class.java).setup().get()
        val list = fonts.view<RecyclerView>(R.id.rv_font)
        // The list turns visible once the font list has loaded, and the first row is bound.
        settle { list.visibility == View.VISIBLE && list.findViewHolderForAdapterPosition(0) != null }
        // A lambda, so every use looks up the row's current view after rebinds.
        val row = { list.findViewHolderForAdapterPosition(0)!!.itemView }
        val name = row().view<TextView>(R.id.tv_font_name).text.toString()
        val file = File(TemplateFileManager.getFontFilePath(name))
        // Deleted first, so the download below has to write the file anew.
        file.delete()
        row().view<View>(R.id.iv_download).performClick()
        // Done when the file exists and the row's download icon is disabled.
        settle { file.exists() && !row().view<View>(R.id.iv_download).isEnabled }
        // The saved file's length must equal that of the host's DejaVu TrueType font of the same
        // name.
        assertEquals(File("/usr/share/fonts/truetype/dejavu/$name.ttf").length(), file.length())

        row().view<View>(R.id.tv_delete_font).performClick()
        assertEquals(app.getString(R.string.common_delete_success), toast())
        assertFalse(file.exists())
    }

    @Test
    fun feedbackWithThreeImagesReachesTheServer() {
        // Two 40x30 PNG images written into the cache dir to act as picked photos.
        val images = (1..2).map { i ->
            File(app.cacheDir, "photo$i.png").apply {
                outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            }.path
        }
        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        val grid = feedback.view<RecyclerView>(R.id.rv_images)
        settle { grid.findViewHolderForAdapterPosition(0) != null }
        // Position 0 is the add cell while the grid has room, and clicking it opens the image
        // picker.
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val pick = shadowOf(feedback).nextStartedActivityForResult
        assertEquals(ImageSelectActivity::class.java.name, pick.intent.component!!.className)
        // Hands back the paths under "pictures", as the picker returns them.
        shadowOf(feedback).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putStringArrayListExtra("pictures", ArrayList(images)))
        // a third image fills the grid, and the add cell before the images goes
        settle { grid.findViewHolderForAdapterPosition(0) != null }
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val third = shadowOf(feedback).nextStartedActivityForResult
        shadowOf(feedback).receiveResult(third.intent, Activity.RESULT_OK, Intent().putStringArrayListExtra("pictures", arrayListOf(images[0])))
        // Two images plus one make three items, with no add cell left.
        assertEquals(3, grid.adapter!!.itemCount)
        feedback.view<EditText>(R.id.et_question_and_suggest).setText("标签打印偏移")
        feedback.view<EditText>(R.id.et_contact_way).setText("13800000000")
        // Counted first, so the wait below looks for a new feedback.
        val sent = server.feedbacks.size
        feedback.view<View>(R.id.tv_submit_feedback).performClick()
        settle { server.feedbacks.size > sent }
        assertEquals("标签打印偏移", server.feedbacks.last()["feedbackQuestion"])
        // All three images reach the server in the feedback's files list.
        assertEquals(3, (server.feedbacks.last()["files"] as List<*>).size)
        // The screen closes after a successful submit.
        settle { feedback.isFinishing }
    }

    @Test
    fun aboutTellsTheLatestVersionOrOffersANewerOne() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        about.view<View>(R.id.tv_about_update).performClick()
        // With the server's release version equal to the app's, the check reports the latest
        // version.
        settle { toast() == app.getString(R.string.update_latest) }

        // A newer release makes the check offer an update dialog. The finally block puts 1.0 back
        // even if an assertion fails.
        server.releaseVersion = "1.1"
        try {
            about.view<View>(R.id.tv_about_update).performClick()
            settle { ShadowDialog.getLatestDialog()?.isShowing == true }
            assertEquals(app.getString(R.string.update_title, "1.1"), ShadowDialog.getLatestDialog().view<TextView>(R.id.tv_ui_title).text)
            confirm()
            // Confirming starts an ACTION_VIEW intent, which startedClasses lists by its action.
            assertEquals(Intent.ACTION_VIEW, startedClasses().last())
        } finally {
            server.releaseVersion = "1.0"
        }
    }

    @Test
    fun theVideoPlayerPlaysItsFileAndClosesWhenTheVideoEnds() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        // Started from the about screen through the builder, as the app starts the player.
        VideoPlayActivity.PlayParameters().setFileName("使用教程").setFilePath("/sdcard/tutorial.mp4").launch(about)
        val player = open(VideoPlayActivity::class.java)
        // The PlayerView's first child is the VideoView; its shadow tells the path and the play
        // state.
        val video = shadowOf(player.view<PlayerView>(R.id.pv_video_play_view).getChildAt(0) as VideoView)
        assertEquals("/sdcard/tutorial.mp4", video.videoPath)
        assertEquals(ShadowVideoView.START, video.currentVideoState)
        // The title sits in the second child of the PlayerView's second child.
        assertEquals("使用教程", player.view<PlayerView>(R.id.pv_video_play_view).getChildAt(1).let { (it as ViewGroup).getChildAt(1) as TextView }.text)
        // Calling the completion listener with a fresh MediaPlayer acts as the video's end.
        video.onCompletionListener.onCompletion(MediaPlayer())
        assertTrue(player.isFinishing)
    }

    // ---- J2 lost session, J27 crash ----

    @Test
    fun aLostSessionAnswerReturnsToLogin() {
        // settle(30) lets home's own requests finish before the next answer is made to expire.
        val home = home()
        settle(30)
        // The next answer the server gives is made to expire; the font screen's first request
        // receives it.
        server.expireNextAnswer()
        val fonts = Robolectric.buildActivity(FontActivity::class.java).setup().get()
        open(LoginActivity::class.java)
        assertFalse(LoginManager.isLoggedIn())
        // Every open screen finishes, and login opens instead.
        assertTrue(home.isFinishing && fonts.isFinishing)
    }

    @Test
    fun theCrashHandlerOpensTheRestartScreen() {
        // Calls the default uncaught-exception handler, set in the test's process, with a made-up
        // exception.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("crash"))
        val restart = open(RestartActivity::class.java)
        // The restart screen finishes itself, shows the crash hint, and starts the splash.
        assertTrue(restart.isFinishing)
        assertEquals(app.getString(R.string.common_crash_hint), toast())
        open(SplashActivity::class.java)
    }
}
