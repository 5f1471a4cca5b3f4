/*
 * Runs a chapter-based book reader as one activity that owns the toolbar, navigation drawer,
 * dialogs, billing and session bookkeeping, while screen switching is handed to
 * ViewStateController through setState and replaceFragment. attachBaseContext must run first,
 * because it assigns sharedPreferences and the language, and onCreate then reads the theme,
 * free-period flag and chapter list from them and from SQLite before inflating the layout.
 * BillingManager reports back through UpdateListener: setup completion fills priceData, and
 * purchase updates recompute the pro flag, which in turn decides unlockedChapterCount, the
 * drawer's pro item and the toolbar label. Splash, bookmark, rating, promotion and account dialogs
 * are chained from lifecycle points and persisted flags in the default SharedPreferences, so each
 * appears only when its stored conditions allow.
 */
package com.velbetra.reader

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AccelerateInterpolator
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.velbetra.reader.billing.BillingManager
import com.velbetra.reader.model.AppThemeEnum
import com.velbetra.reader.model.Bookmark
import com.velbetra.reader.model.Chapter
import com.velbetra.reader.model.DataManager
import com.velbetra.reader.model.NavigationData
import com.velbetra.reader.model.OnPropertyChangeListener
import com.velbetra.reader.model.Settings
import com.velbetra.reader.model.book.PdfBookmark
import com.velbetra.reader.sql.SqlLiteManager
import com.velbetra.reader.view.base.BaseFragment
import com.velbetra.reader.view.base.CustomDrawerLayout
import com.velbetra.reader.view.page.ProAccountDialogFragment
import com.velbetra.reader.view.page.RateDialogFragment
import com.velbetra.reader.viewstate.ViewStateController
import com.velbetra.reader.viewstate.ViewStateEnum

import java.util.Timer

/**
 * Activity that hosts every reader screen in one frame container and keeps the app-wide state
 * those screens query through public getters and methods.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Created in onCreate only after the launch extras are parsed, so it is null before that;
     * setState and onBackPressed use safe calls for this reason.
     */
    var viewStateController: ViewStateController? = null

    /**
     * These menu fields stay null until onCreateOptionsMenu runs, so updateProLabel does nothing
     * before the options menu has been inflated.
     */
    var accountStatusButton: MenuItem? = null
    var localeButton: MenuItem? = null
    var searchItem: MenuItem? = null
    var searchView: SearchView? = null
    /**
     * Set only when the activity is started with a "data" extra; its presence shows the
     * back-to-test button and suppresses the splash screen.
     */
    var navigationData: NavigationData? = null
    var bookmark: Bookmark? = null
    /**
     * Loaded after the splash closes and kept non-null only while the user can still accept the
     * bookmark; every decline path sets it back to null.
     */
    var pdfBookmark: PdfBookmark? = null
    /**
     * In-memory counter that starts at zero for each activity instance and is reset after the
     * promotion dialog is shown.
     */
    var promoteExamTryCount = 0

    /**
     * Assigned in loadLanguage from attachBaseContext, which runs before onCreate, so loadData and
     * every later reader can rely on it being initialized.
     */
    lateinit var sharedPreferences: SharedPreferences
    var language = RUSSIAN
    /**
     * Assigned in loadData; it must be set before setTheme and trackUsedTheme read it in onCreate.
     */
    private lateinit var appTheme : AppThemeEnum

    /**
     * Once a free-period dialog has been built this stays non-null, which tryShowPromoteExamDialog
     * uses to keep the promotion from appearing for the rest of this instance.
     */
    private var freePeriodCancelDialog: Dialog? = null

    lateinit var sqlLiteManager: SqlLiteManager
    /**
     * Holds the top-level chapters in database order; getPrevChapter and getNextChapter index into
     * it directly, and only loadData can replace it.
     */
    lateinit var bookContent: List<Chapter>
        private set

    val dataManager = DataManager()

    /**
     * Called only when changeProAccountStatus sees the value actually change, not on every billing
     * update.
     */
    var isProAccountListener: OnPropertyChangeListener? = null

    private var mBillingManager: BillingManager? = null
    /**
     * Keyed by SKU id and filled asynchronously by getPrices; the three purchase methods do
     * nothing while their key is still absent.
     */
    var priceData = HashMap<String, SkuDetails>()

    lateinit var toggle: ActionBarDrawerToggle

    private var instance: MainActivity? = null

    private var proAccountDialog: DialogFragment? = null

    private var rateDialog: DialogFragment? = null

    lateinit var settings: Settings

    /**
     * Starts false on every launch and becomes true only when onPurchasesUpdated sees one of the
     * known SKUs.
     */
    private var isProAccount = false

    private var freePeriodTimer: Timer? = null
    /**
     * Persisted under "mIsFreePeriod", and loadData reads it with a default of true, so a fresh
     * install starts inside the free period.
     */
    private var isFreePeriod = false

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Restored from the saved-state bundle in onCreate and written back in onSaveInstanceState, so
     * it survives recreation but not a process restart.
     */
    private var sessionTime: Long = 0L

    private lateinit var mUpdateListener: UpdateListener

    /**
     * Loads preferences and the stored language before the activity has resources, then wraps the
     * context so every string and layout resolves in that language.
     */
    override fun attachBaseContext(newBase: Context?) {
        loadLanguage(newBase)
        super.attachBaseContext(ApplicationLanguageHelper.wrap(newBase, language))
    }

    /**
     * Order matters here: settings and loadData come first, setTheme must precede setContentView
     * so inflation uses the chosen theme, and initScreenSize must run before setupSplash sizes its
     * views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        settings = Settings(this@MainActivity)

        loadData()

        // A stored WHITE theme selects WhiteTheme_NoActionBar; any other enum value, such as
        // BLACK, selects BlackTheme_NoActionBar.
        val themeId = if (appTheme == AppThemeEnum.WHITE) {
            R.style.WhiteTheme_NoActionBar
        } else {
            R.style.BlackTheme_NoActionBar
        }
        setTheme(themeId)

        setContentView(R.layout.activity_main)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = "МЕНЮ"
        setSupportActionBar(findViewById(R.id.toolbar))

        firebaseAnalytics = Firebase.analytics
        trackUsedTheme()

        // The toggle ties the drawer's open and close state to the toolbar's navigation icon;
        // syncState makes the icon match the drawer right away.
        toggle = ActionBarDrawerToggle(
                this, findViewById(R.id.drawer_layout), findViewById(R.id.toolbar),
                R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        findViewById<CustomDrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        toggle.syncState()

        initScreenSize()

        // When "data" is present, the "locale" and "type" extras must be present too, and "type"
        // must name a ViewStateEnum constant, or the non-null assertions or valueOf throw.
        if (intent.hasExtra("data")) {
            val data: String = intent.getStringExtra("data")!!
            val locale: String = intent.getStringExtra("locale")!!
            val stateType: String = intent.getStringExtra("type")!!
            val state = ViewStateEnum.valueOf(stateType)
            navigationData = NavigationData(data, locale, state)

            // Dropping the extra means a later onCreate with this same intent, for example after a
            // configuration change, takes the else branch and hides the back button.
            intent.removeExtra("data")

            findViewById<FloatingActionButton>(R.id.backToTestButton).show()

            // If the passed locale differs from the current language, setupLanguage persists it
            // and relaunches the app.
            setupLanguage(navigationData!!.locale)
        } else {
            findViewById<FloatingActionButton>(R.id.backToTestButton).hide()
        }

        // Passing the saved state lets the controller restore the screen that was active before
        // recreation.
        viewStateController = ViewStateController(this, savedInstanceState)

        addListeners()

        // The splash appears only on a fresh start that was not opened with navigation data.
        if (savedInstanceState == null && navigationData == null) {
            setupSplash()
        }

        savedInstanceState?.let {
            sessionTime = it.getLong(KEY_SESSION_TIME)
        }

        // isProAccount is still false at this point, so the pro-account drawer item starts visible
        // until billing reports otherwise.
        updateProAccountUI()

        mUpdateListener = UpdateListener()
        // Constructing the manager starts the billing flow; its setup callback calls getPrices, so
        // priceData stays empty until then.
        mBillingManager = BillingManager(this, mUpdateListener)

        updateNavigationDrawerUI()
    }

    /**
     * Logs the active theme as a SELECT_ITEM event; any exception from building or logging is
     * printed and swallowed so analytics cannot abort onCreate.
     */
    private fun trackUsedTheme() {
        try {
            val bundle = ParametersBuilder().apply {
                param(FirebaseAnalytics.Param.ITEM_CATEGORY, "theme")
                param(FirebaseAnalytics.Param.ITEM_NAME, appTheme.toString())
            }.bundle
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, bundle)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Picks the drawer logo that matches the current theme, then syncs the theme radio buttons.
     */
    private fun updateNavigationDrawerUI() {
        findViewById<ImageView>(R.id.logoImageView).setImageResource(
                if (isWhiteTheme) {
                    R.drawable.velbetra_logo
                } else {
                    R.drawable.dark_velbetra_logo
                }
        )

        updateChooseThemeUI()
    }

    /**
     * Both branches copy the same text colour from carDrivingTextView onto both buttons; only
     * which radio button is checked differs between themes.
     */
    private fun updateChooseThemeUI() {
        if (isWhiteTheme) {
            findViewById<RadioButton>(R.id.whiteThemeRadioButton).setTextColor(
                    findViewById<TextView>(R.id.carDrivingTextView).currentTextColor
            )
            findViewById<RadioButton>(R.id.blackThemeRadioButton).setTextColor(
                    findViewById<TextView>(R.id.carDrivingTextView).currentTextColor
            )
            findViewById<RadioButton>(R.id.whiteThemeRadioButton).isChecked = true
            findViewById<RadioButton>(R.id.blackThemeRadioButton).isChecked = false
        } else {
            findViewById<RadioButton>(R.id.whiteThemeRadioButton).setTextColor(
                    findViewById<TextView>(R.id.carDrivingTextView).currentTextColor
            )
            findViewById<RadioButton>(R.id.blackThemeRadioButton).setTextColor(
                    findViewById<TextView>(R.id.carDrivingTextView).currentTextColor
            )
            findViewById<RadioButton>(R.id.whiteThemeRadioButton).isChecked = false
            findViewById<RadioButton>(R.id.blackThemeRadioButton).isChecked = true
        }
    }

    /**
     * Persists the end of the free period; for non-pro users it also refreshes the label, returns
     * to the content screen and offers the purchase options.
     */
    private fun freePeriodCanceled() {
        isFreePeriod = false
        sharedPreferences.edit().putBoolean("mIsFreePeriod", isFreePeriod).apply()

        if (!isProAccount()) {
            updateProLabel()
            setState(ViewStateEnum.CONTENT)

            showFreePeriodCancelDialog()
        }
    }

    /**
     * Builds a dialog that cannot be dismissed by back or outside taps; it closes through its
     * cancel button or when onPurchasesUpdated dismisses it after a purchase.
     */
    private fun showFreePeriodCancelDialog() {
        freePeriodCancelDialog = Dialog(this)
        freePeriodCancelDialog?.setCancelable(false)
        freePeriodCancelDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // The window animation is set before content and show so the dialog's enter and exit use
        // DialogAnimation.
        freePeriodCancelDialog?.window!!.attributes.windowAnimations = R.style.DialogAnimation
        freePeriodCancelDialog?.setContentView(R.layout.free_period_cancel_layout)

        freePeriodCancelDialog?.findViewById<TextView>(com.krutilvertel.vaz_2108_2109_21099.R.id.cancelButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                freePeriodCancelDialog?.dismiss()
            }
        })
        // The three purchase buttons map to "pro_subs", "year_pro_subs" and "pro_sku" in
        // priceData, and each does nothing until that SKU's details have arrived.
        freePeriodCancelDialog?.findViewById<TextView>(com.krutilvertel.vaz_2108_2109_21099.R.id.threeMonthsSubscribeButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                threeMonthsSubscribe()
            }
        })
        freePeriodCancelDialog?.findViewById<TextView>(com.krutilvertel.vaz_2108_2109_21099.R.id.yearSubscribeButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                yearSubscribe()
            }
        })
        freePeriodCancelDialog?.findViewById<TextView>(com.krutilvertel.vaz_2108_2109_21099.R.id.buyButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                buy()
            }
        })

        freePeriodCancelDialog?.show()
    }

    /**
     * Logs a VIEW_ITEM event for the pro offer, then shows the dialog fragment; the reference is
     * kept so a completed purchase can dismiss it.
     */
    fun showProAccountDialog() {
        val bundle = ParametersBuilder().apply {
            param(FirebaseAnalytics.Param.ITEM_CATEGORY, "pro")
            param(FirebaseAnalytics.Param.ITEM_NAME, "show")
        }.bundle
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)

        proAccountDialog = ProAccountDialogFragment()
        proAccountDialog?.show(supportFragmentManager, "ProAccountDialog")
    }

    /**
     * Shows the rating prompt only once: for example, with no rating, no prior prompt, 5 or more
     * counted sessions and a network connection, it shows; with 4 sessions it does nothing.
     */
    fun tryShowRateDialog() {
        val isRated: Boolean = sharedPreferences.getBoolean(KEY_IS_RATED, false)
        val isRateDialogShowed: Boolean = sharedPreferences.getBoolean(KEY_IS_RATE_DIALOG_SHOWED, false)

        val sessionCount: Long = getSessionCount()
        println("***: session: $sessionCount")

        if (!isRated && !isRateDialogShowed && sessionCount >= 5 && isNetworkAvailable()) {
            showRateDialog()
        }
    }

    /**
     * The shown flag is written before the dialog appears, so tryShowRateDialog never repeats it
     * even if the user just closes it; the drawer item calls this method directly and skips those
     * checks.
     */
    fun showRateDialog() {
        sharedPreferences.edit().putBoolean(KEY_IS_RATE_DIALOG_SHOWED, true).apply()

        rateDialog = RateDialogFragment()
        rateDialog?.show(supportFragmentManager, "RateDialog")

        val bundle = ParametersBuilder().apply {
            param(FirebaseAnalytics.Param.ITEM_CATEGORY, "rating")
            param(FirebaseAnalytics.Param.ITEM_NAME, "show")
        }.bundle
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
    }

    /**
     * Shows a full-screen, transparent-background splash whose logo must be tapped to continue;
     * closing it leads to the bookmark check.
     */
    private fun setupSplash() {
        val splashDialog = Dialog(this@MainActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        splashDialog.setContentView(R.layout.splash_layout)
        splashDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val logoImageView: ImageView = splashDialog.findViewById(com.krutilvertel.vaz_2108_2109_21099.R.id.logoImageView)
        val tapToContinueTextView: TextView = splashDialog.findViewById(R.id.tapToContinueTextView)

        val topLockerLayout : LinearLayout = splashDialog.findViewById(R.id.topLocker)

        val leftTopLockerView : View = splashDialog.findViewById(R.id.leftTopLocker)
        // The left top locker takes 34.1% of the screen width; on a 1080-pixel-wide screen that is
        // 1080 × 0.341 = 368.28, truncated to 368 pixels.
        leftTopLockerView.setLayoutParams(
                LinearLayout.LayoutParams(
                        (SCREEN_WIDTH * 0.341).toInt(),
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        )

        val bottomLockerLayout : FrameLayout = splashDialog.findViewById(R.id.bottomLocker)

        tapToContinueTextView.visibility = View.VISIBLE
        val alphaAnimation = AnimationUtils.loadAnimation(this@MainActivity, R.anim.alpha)
        tapToContinueTextView.startAnimation(alphaAnimation)

        // One tap stops the blinking hint and fades the logo and both lockers to transparent over
        // 500 ms.
        logoImageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                tapToContinueTextView.clearAnimation()
                alphaAnimation.cancel()
                alphaAnimation.reset()

                // Only the logo fade carries an end listener, so dismissal and splashScreenHidden
                // happen once, when the logo finishes fading, while the lockers fade alongside it.
                logoImageView.animate().alpha(0f).setDuration(500).setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        splashDialog.dismiss()
                        splashScreenHidden()
                    }
                }).start()

                topLockerLayout.animate().alpha(0f).setDuration(500).start()
                bottomLockerLayout.animate().alpha(0f).setDuration(500).start()

                tapToContinueTextView.visibility = View.INVISIBLE
                // Removing the listener keeps a second tap during the fade from starting the
                // animations and the dismissal again.
                logoImageView.setOnClickListener(null)
            }
        })

        splashDialog.show()
    }

    internal fun splashScreenHidden() {
        tryShowBookmarkDialog()
    }

    /**
     * Reads the saved "BOOKMARK" object with a null default; a bookmark is kept and offered only
     * when one exists and the user has not opted out, otherwise the field is cleared.
     */
    private fun tryShowBookmarkDialog() {
        pdfBookmark = FileManager.loadObject(this, "BOOKMARK", null) as PdfBookmark?
        pdfBookmark?.let {
            if (!sharedPreferences.getBoolean(KEY_DO_NOT_SHOW_BOOKMARK, false)) {
                showBookmarkDialog()
                return
            }
        }
        pdfBookmark = null
    }

    /**
     * The dialog is not cancelable, so the user must pick one of three buttons: "no" drops the
     * bookmark, "yes" keeps it and opens the book page, and "do not show" drops it and stores the
     * opt-out.
     */
    private fun showBookmarkDialog() {
        val dialog = Dialog(this@MainActivity)
        dialog.also {
            it.requestWindowFeature(Window.FEATURE_NO_TITLE)
            it.window!!.attributes.windowAnimations = R.style.DialogAnimation
            it.setContentView(R.layout.bookmark_layout)
        }

        dialog.findViewById<TextView>(R.id.noButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                pdfBookmark = null
                dialog.dismiss()
            }
        })
        dialog.findViewById<TextView>(R.id.yesButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
                goToBookmark()
            }
        })
        dialog.findViewById<TextView>(R.id.doNotShowButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                pdfBookmark = null
                dialog.dismiss()
                sharedPreferences.edit().putBoolean(KEY_DO_NOT_SHOW_BOOKMARK, true).apply()
            }
        })

        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * Only switches to the book page state; pdfBookmark is left set for whatever that state reads.
     */
    private fun goToBookmark() {
        setState(ViewStateEnum.BOOK_PAGE)
    }

    /**
     * Most drawer entries first close the drawer if it is open and then act; the pro-account entry
     * and the theme radio buttons leave the drawer as it is.
     */
    private fun addListeners() {
        findViewById<ImageView>(R.id.logoImageView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (findViewById<CustomDrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
                    findViewById<CustomDrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
                }
                openUrl(VELBETRA_SITE_URL)
            }
        })
        findViewById<TextView>(R.id.carDrivingTextView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (findViewById<CustomDrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
                    findViewById<CustomDrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
                }
                setState(ViewStateEnum.CONTENT)
            }
        })
        findViewById<TextView>(R.id.rateTextView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (findViewById<CustomDrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
                    findViewById<CustomDrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
                }
                showRateDialog()
            }
        })
        findViewById<TextView>(R.id.shareTextView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (findViewById<CustomDrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
                    findViewById<CustomDrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
                }
                share()
            }
        })
        findViewById<FloatingActionButton>(R.id.backToTestButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (findViewById<CustomDrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
                    findViewById<CustomDrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
                }
                // Ends this activity; the button is only visible when the activity was opened with
                // navigation data.
                finish()
            }
        })
        findViewById<TextView>(R.id.privacyPolicyTextView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (findViewById<CustomDrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
                    findViewById<CustomDrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
                }
                setState(ViewStateEnum.PRIVACY_POLICY)
            }
        })
        findViewById<TextView>(R.id.proAccountTextView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (isProAccount) {
                    unSubscribe()
                } else {
                    // Users without a pro account get the purchase dialog from this entry.
                    showProAccountDialog()
                }
            }
        })
        findViewById<TextView>(R.id.telegramTextView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (findViewById<CustomDrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
                    findViewById<CustomDrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
                }
                openUrl(TELEGRAM_CHANEL_URL)
            }
        })
        findViewById<RadioButton>(R.id.whiteThemeRadioButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                changeTheme(AppThemeEnum.WHITE)
            }
        })
        findViewById<RadioButton>(R.id.blackThemeRadioButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                changeTheme(AppThemeEnum.BLACK)
            }
        })
    }

    /**
     * Ignores a request for the theme already in use; otherwise persists the new theme and
     * relaunches so onCreate applies it through setTheme.
     */
    private fun changeTheme(newAppTheme: AppThemeEnum) {
        if (appTheme == newAppTheme) {
            return
        }
        appTheme = newAppTheme

        val editor = sharedPreferences.edit()
        editor.putString(KEY_THEME, appTheme.toString()).apply()

        updateChooseThemeUI()
        restartApp()
    }

    private fun openUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }

    /**
     * Routes toolbar up-navigation through onBackPressed so drawer closing and the controller's
     * back handling also apply here.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Needs sharedPreferences already set by attachBaseContext; the stored theme name goes through
     * valueOf, and the database must be set up before chapterList is read.
     */
    private fun loadData() {
        isFreePeriod = sharedPreferences.getBoolean("mIsFreePeriod", true)
        // With nothing stored, the default "WHITE" string yields AppThemeEnum.WHITE; a stored
        // "BLACK" yields AppThemeEnum.BLACK.
        appTheme = AppThemeEnum.valueOf(sharedPreferences.getString(KEY_THEME, AppThemeEnum.WHITE.toString()).toString())

        sqlLiteManager = SqlLiteManager(this)

        sqlLiteManager.setupDatabase()

        bookContent = sqlLiteManager.chapterList
    }

    /**
     * Called from attachBaseContext, so it both initializes sharedPreferences for the whole
     * activity and picks the language, falling back to RUSSIAN.
     */
    private fun loadLanguage(context: Context?) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        language = sharedPreferences.getString(SELECTED_LANGUAGE_KEY, RUSSIAN).toString()
    }

    /**
     * An open drawer consumes the back press; only when it is closed does the controller decide
     * what back means for the current screen.
     */
    override fun onBackPressed() {
        if (findViewById<CustomDrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<CustomDrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else viewStateController?.let {
            it.onBackPressed()
        }
    }

    /**
     * Hides the search item, labels the locale button with the other language, sets the account
     * label, then re-applies the controller's current state now that the menu items exist.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)

        searchItem = menu.findItem(R.id.action_search)
        searchView = searchItem!!.actionView as SearchView
        searchItem!!.isVisible = false

        localeButton = menu.findItem(R.id.localeButton)
        // With language "uk" the button reads "RU"; with "ru" or any other code it reads "UA".
        localeButton!!.title = if (isUA()) "RU" else "UA"

        accountStatusButton = menu.findItem(R.id.accountStatusButton)
        updateProLabel()

        println("** S: onCreateOptionsMenu")

        setState(viewStateController?.currentState)

        return true
    }

    private fun updateProLabel() {
        accountStatusButton?.title = if (isProAccount()) "PRO" else "FREE"
    }

    /**
     * Returns true for every item, so all selections are reported as handled, including ids not
     * listed here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.accountStatusButton -> {
                showAccountStatusDialog()
            }
            R.id.localeButton -> changeLanguage()
        }

        return true
    }

    /**
     * Toggles between the two supported codes: "uk" becomes "ru", and "ru" or any other value
     * becomes "uk".
     */
    private fun changeLanguage() {
        setupLanguage(if (isUA()) RUSSIAN else UKRAINIAN)
    }

    /**
     * A no-op when the language is unchanged; otherwise it persists the new code and relaunches so
     * attachBaseContext wraps the context with it.
     */
    private fun setupLanguage(newLanguage: String) {
        if (newLanguage == language) {
            return
        }
        language = newLanguage

        val editor = sharedPreferences.edit()
        editor?.putString(SELECTED_LANGUAGE_KEY, newLanguage)
        editor?.apply()

        restartApp()
    }

    /**
     * Starts the package's launch intent with FLAG_ACTIVITY_CLEAR_TOP, which clears activities
     * above that launch activity if it is already in the task.
     */
    private fun restartApp() {
        val packageManager = baseContext.packageManager
        val intent = packageManager.getLaunchIntentForPackage(baseContext.packageName)
        intent!!.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }


    /**
     * Skips transition animations while the controller is still in SPLASH; forward moves slide in
     * from the right and backward moves from the left. The controller must exist before this is
     * called.
     */
    fun replaceFragment(fragment: BaseFragment, isForward: Boolean) {
        val fragmentTransaction = supportFragmentManager.beginTransaction()

        if (viewStateController!!.currentState != ViewStateEnum.SPLASH) {
            if (isForward) fragmentTransaction.setCustomAnimations(
                    R.anim.slide_in_from_right,
                    R.anim.slide_out_to_left
            ) else fragmentTransaction.setCustomAnimations(
                    R.anim.slide_in_from_left,
                    R.anim.slide_out_to_right
            )
        }

        fragmentTransaction.replace(R.id.frame_container, fragment)
        fragmentTransaction.commit()
    }

    /**
     * A failed transition is printed and swallowed, leaving the previous screen in place; a null
     * state is passed through to the controller unchanged.
     */
    fun setState(newState: ViewStateEnum?) {
        try {
            viewStateController?.setCurrentState(newState, true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Saves the controller's state and sessionTime, which onCreate reads back from the same
     * bundle.
     */
    override fun onSaveInstanceState(toSave: Bundle) {
        super.onSaveInstanceState(toSave)
        viewStateController?.let {
            it.save(toSave)
        }

        toSave.putLong(KEY_SESSION_TIME, sessionTime)
    }

    /**
     * Android R and later read the current window bounds; older versions read the default
     * display's metrics. The result goes into the companion's shared statics, so every caller sees
     * the latest value.
     */
    private fun initScreenSize() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val metrics = windowManager.currentWindowMetrics
            val b = metrics.bounds
            SCREEN_WIDTH = b.width()
            SCREEN_HEIGHT = b.height()
        } else {
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            SCREEN_WIDTH = displayMetrics.widthPixels
            SCREEN_HEIGHT = displayMetrics.heightPixels
        }
    }

    fun updateScreenTitle(screenTitle: String) {
        findViewById<Toolbar>(R.id.toolbar).setTitle(screenTitle)
    }

    fun isUA(): Boolean {
        return language == UKRAINIAN
    }

    /**
     * Opens a share chooser with a plain-text store link built from this app's package name.
     */
    fun share() {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(
                Intent.EXTRA_TEXT,
                "http://play.google.com/store/apps/details?id=" + packageName
        )
        sendIntent.type = "text/plain"
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val shareIntent = Intent.createChooser(sendIntent, getString(R.string.share_chooser_label))
        startActivity(shareIntent)
    }

    /**
     * Launches the app if a launch intent exists; otherwise it tries a market URI and falls back
     * to the web store page when no activity handles that URI.
     */
    fun runAppOrOpenPlayMarket(app: String) {
        val intent = packageManager.getLaunchIntentForPackage(app)
        intent?.let {
            startActivity(it)
        } ?: run {
            try {
                // Open the app page in the Play Store app
                startActivity(
                        Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + app)
                        )
                )
            } catch (anfe: ActivityNotFoundException) {
                // If the Play Store app is not installed, open the app page in the browser
                startActivity(
                        Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + app)
                        )
                )
            }
        }
    }

    /**
     * Counts an app as installed only if it has a launch intent, so a package without a launcher
     * activity reads as not installed.
     */
    fun isInstalled(app: String): Boolean {
        return packageManager.getLaunchIntentForPackage(app) != null
    }

    /**
     * A rating of 5 logs "submit_5" and opens the store page; any other rating shows a toast
     * instead. Every call then logs "submit", stores the rated flag and hides the drawer's rate
     * entry.
     */
    fun rate(rating: Int) {
        if (rating == 5) {
            val bundle = ParametersBuilder().apply {
                param(FirebaseAnalytics.Param.ITEM_CATEGORY, "rating")
                param(FirebaseAnalytics.Param.ITEM_NAME, "submit_5")
            }.bundle
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, bundle)

            openAppMarketPage()
        } else {
            Toast.makeText(this, getString(R.string.reward_item_2), Toast.LENGTH_SHORT).show()
        }

        val bundle = ParametersBuilder().apply {
            param(FirebaseAnalytics.Param.ITEM_CATEGORY, "rating")
            param(FirebaseAnalytics.Param.ITEM_NAME, "submit")
        }.bundle
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, bundle)

        sharedPreferences.edit().putBoolean(KEY_IS_RATED, true).apply()

        updateRateUI()
    }

    /**
     * Shows the drawer's rate entry until the rated flag is stored, and hides it after that.
     */
    private fun updateRateUI() {
        val isRated: Boolean = sharedPreferences.getBoolean(KEY_IS_RATED, false)
        findViewById<TextView>(R.id.rateTextView).visibility = if (isRated) View.GONE else View.VISIBLE
    }

    /**
     * Tries the market URI first, then the https store page, and shows a toast only when neither
     * can be opened.
     */
    private fun openAppMarketPage() {
        // deep-link into google play store app or fallback to google play store in web browser
        val appPackageName = packageName
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("market://details?id=$appPackageName")
        if (!tryStartActivity(intent)) {
            intent.data = Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
            if (!tryStartActivity(intent)) { // can't open google play page
                Toast.makeText(
                        this,
                        "Could not open Android market, please install the market app.",
                        Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Turns a missing handler into a false return instead of a thrown ActivityNotFoundException.
     */
    protected fun tryStartActivity(aIntent: Intent): Boolean {
        try {
            startActivity(aIntent)
            return true
        } catch (e: ActivityNotFoundException) {
            return false
        }
    }

    /**
     * Returns the companion's static width and height, so the values are the last ones measured by
     * initScreenSize.
     */
    fun getScreenWidth(): Int {
        return SCREEN_WIDTH
    }

    fun getScreenHeight(): Int {
        return SCREEN_HEIGHT
    }

    /**
     * Moves the toolbar up by its bottom coordinate so it ends fully above the top edge; a toolbar
     * whose bottom is 168 pixels moves to translationY -168.
     */
    fun hideToolbar() {
        val tb = findViewById<Toolbar>(R.id.toolbar)
        tb.animate()
                .translationY(-tb.bottom.toFloat())
                .setInterpolator(AccelerateInterpolator())
                .start()
    }

    /**
     * Returns the toolbar to its laid-out position, decelerating as it arrives.
     */
    fun showToolbar() {
        findViewById<Toolbar>(R.id.toolbar).animate().translationY(0f).setInterpolator(DecelerateInterpolator()).start()
    }

    /**
     * The count rises on every call, even when the promotion is already done. With
     * FREE_CHAPTER_COUNT of 4, the fourth call shows the dialog if the exam app is missing and no
     * free-period dialog has been built.
     */
    fun tryShowPromoteExamDialog() {
        promoteExamTryCount++
        if (sharedPreferences.getBoolean(KEY_EXAM_PROMOTION_SHOWED, false)) {
            return
        }
        if (!isInstalled(EXAM_APP)) { // promote only if not installed
            if (promoteExamTryCount >= FREE_CHAPTER_COUNT && freePeriodCancelDialog == null) {
                showPromoteExamDialog()
                promoteExamTryCount = 0
            }

        }
    }

    /**
     * The shown flag is stored right after the dialog opens, so it appears once whichever button
     * is used; the install button leaves the dialog open.
     */
    fun showPromoteExamDialog() {
        val dialog = Dialog(this@MainActivity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.attributes.windowAnimations = R.style.DialogAnimation
        dialog.setContentView(R.layout.promote_exam_layout)

        dialog.findViewById<TextView>(com.krutilvertel.vaz_2108_2109_21099.R.id.cancelButton)?.setOnClickListener {
            dialog.dismiss()
        }
        dialog.findViewById<Button>(R.id.installButton)?.setOnClickListener {
            runAppOrOpenPlayMarket(EXAM_APP)
        }

        dialog.show()

        sharedPreferences.edit().putBoolean(KEY_EXAM_PROMOTION_SHOWED, true).apply()
    }

    /**
     * Re-queries purchases only when the billing client reports OK, then counts the session and
     * refreshes the rate entry.
     */
    override fun onResume() {
        super.onResume()
        if (mBillingManager?.getBillingClientResponseCode() == BillingClient.BillingResponseCode.OK) {
            mBillingManager?.queryPurchases()
        }

        updateSessionCount()
        updateRateUI()
    }

    private fun updateTiming() {
        sessionTime += TIMING_STEP
    }

    /**
     * Releases the billing manager and cancels any free-period timer before the activity is
     * destroyed.
     */
    override fun onDestroy() {
        mBillingManager?.destroy()

        freePeriodTimer?.cancel()

        super.onDestroy()
    }

    override fun onPause() {
        // Cancels any running free-period timer whenever the activity leaves the foreground.
        freePeriodTimer?.cancel()

        super.onPause()
    }

    private fun unSubscribe() {
        TODO("not implemented")
    }

    /**
     * Starts the purchase flow for "pro_subs" only once its details are present in priceData;
     * before that the call does nothing.
     */
    fun threeMonthsSubscribe() {
        val skuDetails = priceData["pro_subs"]

        skuDetails?.let {
            mBillingManager?.initiatePurchaseFlow(it)
        }
    }

    /**
     * Same pattern for the "year_pro_subs" subscription.
     */
    fun yearSubscribe() {
        val skuDetails = priceData["year_pro_subs"]

        skuDetails?.let {
            mBillingManager?.initiatePurchaseFlow(it)
        }
    }

    /**
     * Same pattern for the one-time "pro_sku" product.
     */
    fun buy() {
        val skuDetails = priceData["pro_sku"]

        skuDetails?.let {
            mBillingManager?.initiatePurchaseFlow(it)
        }
    }

    fun isProAccount(): Boolean {
        return isProAccount
    }

    /**
     * Acts only on an actual change, updating the drawer item and toolbar label and notifying the
     * listener with the new value.
     */
    fun changeProAccountStatus(newValue: Boolean) {
        if (newValue != isProAccount) {
            isProAccount = newValue

            updateProAccountUI()
            updateProLabel()

            isProAccountListener?.onChanged(isProAccount)
        }
    }

    /**
     * The pro-account drawer entry is hidden for pro users and visible for everyone else.
     */
    private fun updateProAccountUI() {
        findViewById<TextView>(R.id.proAccountTextView).visibility = if (isProAccount()) View.GONE else View.VISIBLE
    }

    /**
     * Counts launches spaced by time: the first launch date is stored once, and the session count
     * rises only when the last counted session lies far enough back. It returns true when a
     * session was counted.
     */
    @Synchronized
    fun updateSessionCount(): Boolean {
        val currentAppLaunchDate: Long = System.currentTimeMillis()

        val firstLaunchDate = sharedPreferences.getLong(KEY_FIRST_LAUNCH_DATE, 0)
        if (0L == firstLaunchDate) {
            sharedPreferences.edit().putLong(KEY_FIRST_LAUNCH_DATE, currentAppLaunchDate).apply()
        }

        var prevSessionTime: Long = sharedPreferences.getLong(KEY_LAST_SESSION_DATE, 0)
        // A missing or non-positive stored date becomes -1, meaning no earlier session, so the
        // very first call always counts.
        if (prevSessionTime <= 0) {
            prevSessionTime = -1
        }

        val sessionCount: Long = getSessionCount()

        // a new session is counted only if at least 10 minutes passed since the previous one
        if (prevSessionTime != -1L) {
            // Example: last counted session at 12:00 and now 12:07 gives 7 minutes and returns
            // false; at 12:15 the count goes up and the last-session date becomes now.
            val sessionDuration = Tools.getDuration(prevSessionTime, currentAppLaunchDate)
            val sessionDuration_Minutes: Int = Tools.toMinutes(sessionDuration)
            if (sessionDuration_Minutes < 10) {
                return false
            }
        }

        sharedPreferences.edit().putLong(KEY_SESSION_COUNT, (sessionCount + 1)).apply()
        // The last-session date moves only when a session is counted, so frequent resumes within
        // the window do not keep pushing it forward.
        sharedPreferences.edit().putLong(KEY_LAST_SESSION_DATE, currentAppLaunchDate).apply()

        return true
    }

    private fun getSessionCount(): Long {
        return sharedPreferences.getLong(KEY_SESSION_COUNT, 0)
    }

    /**
     * On Android Q and later a network counts only if the active network has a cellular, Wi-Fi or
     * ethernet transport, so other transports return false; older versions just check that the
     * active network is connected.
     */
    fun isNetworkAvailable(): Boolean {
        val connectivityManager = this@MainActivity.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            if (networkCapabilities != null) {
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    return true
                }
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return true
                }
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    return true
                }
            }
        } else {
            val activeNetwork = connectivityManager.activeNetworkInfo
            if (null != activeNetwork && activeNetwork.isConnected) {
                return true
            }
        }
        return false
    }

    val isWhiteTheme: Boolean
        get() = appTheme == AppThemeEnum.WHITE

    /**
     * Receives BillingManager callbacks and turns them into price loading and pro-status updates
     * on this activity.
     */
    private inner class UpdateListener : BillingManager.BillingUpdatesListener {
        override fun onBillingClientSetupFinished() {
            println("***: onBillingClientSetupFinished")

            // Prices are requested only after the client finishes setup, which is why priceData
            // stays empty before this point.
            getPrices()
        }

        override fun onConsumeFinished(token: String?, responseCode: BillingResult?) {
            TODO("Not yet implemented")
        }

        /**
         * Each update is taken as the full purchase set: pro resets to false and becomes true if
         * any of the three known SKUs appears, so an empty list leaves the user on the free tier.
         * If pro was already true, the listener sees false and then true within this call.
         */
        override fun onPurchasesUpdated(purchaseList: List<Purchase>) {
            // Handle purchases as necessary (e.g. unlocking items or streaming content)
            changeProAccountStatus(false)
            println("***: onPurchasesUpdated: ${purchaseList.size}")
            for (purchase in purchaseList) {
                when (purchase.sku) {
                    "pro_subs" -> {
                        changeProAccountStatus(true)
                        proAccountDialog?.dismiss()
                        freePeriodCancelDialog?.dismiss()
                    }

                    "pro_sku" -> {
                        changeProAccountStatus(true)
                        proAccountDialog?.dismiss()
                        freePeriodCancelDialog?.dismiss()
                    }

                    "year_pro_subs" -> {
                        changeProAccountStatus(true)
                        proAccountDialog?.dismiss()
                        freePeriodCancelDialog?.dismiss()
                    }
                }

                // Every purchase in the list is acknowledged, including ones whose SKU is not
                // matched above.
                mBillingManager?.acknowledgePurchase(purchase)
            }
        }
    }

    /**
     * Replaces priceData with a new map and fires two independent async queries, one for the
     * in-app product and one for both subscriptions; results merge into the map in whatever order
     * they arrive, and a null list adds nothing.
     */
    private fun getPrices() {
        priceData = HashMap<String, SkuDetails>()

        val skuList = ArrayList<String>()
        skuList.add("pro_sku")
        mBillingManager?.querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList,
            object: SkuDetailsResponseListener {
                override fun onSkuDetailsResponse(responseCode: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
                    skuDetailsList?.let {
                        for (details in skuDetailsList) {
                            priceData[details.sku] = details
                        }
                    }
                }
            }
        )

        val subsSkuList = ArrayList<String>()
        subsSkuList.add("pro_subs")
        subsSkuList.add("year_pro_subs")
        mBillingManager?.querySkuDetailsAsync(BillingClient.SkuType.SUBS, subsSkuList,
                object: SkuDetailsResponseListener {
                    override fun onSkuDetailsResponse(responseCode: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
                        skuDetailsList?.let {
                            for (details in skuDetailsList) {
                                priceData[details.sku] = details
                            }
                        }
                    }
                }
        )
    }

    /**
     * Pro users get an information dialog with a single close button; free users get a dialog
     * whose buy button opens the pro offer. The decor is transparent so the theme's rounded
     * background is what shows.
     */
    private fun showAccountStatusDialog() {
        if (isProAccount()) {
            val dialog = Dialog(this@MainActivity)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.window?.attributes?.windowAnimations = R.style.DialogAnimation
            dialog.window?.decorView?.setBackgroundResource(android.R.color.transparent)

            dialog.setContentView(R.layout.pro_account_description_dialog)
            dialog.findViewById<View>(R.id.mainContainer).setBackgroundResource(
                    if (isWhiteTheme) {
                        R.drawable.white_round_rect
                    } else {
                        R.drawable.dark_round_rect
                    }
            )
            dialog.findViewById<TextView>(R.id.yesButton).setOnClickListener {
                dialog.dismiss()
            }

            dialog.show()
        } else {
            val dialog = Dialog(this@MainActivity)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.window?.attributes?.windowAnimations = R.style.DialogAnimation
            dialog.window?.decorView?.setBackgroundResource(android.R.color.transparent)

            dialog.setContentView(R.layout.free_account_description_dialog)
            dialog.findViewById<View>(R.id.mainContainer).setBackgroundResource(
                    if (isWhiteTheme) {
                        R.drawable.white_round_rect
                    } else {
                        R.drawable.dark_round_rect
                    }
            )
            dialog.findViewById<TextView>(com.krutilvertel.vaz_2108_2109_21099.R.id.cancelButton).setOnClickListener {
                dialog.dismiss()
            }
            dialog.findViewById<TextView>(com.krutilvertel.vaz_2108_2109_21099.R.id.buyButton).setOnClickListener {
                showProAccountDialog()
                dialog.dismiss()
            }

            dialog.show()
        }
    }

    /**
     * Pro users unlock every chapter; everyone else gets FREE_CHAPTER_COUNT. With a 12-chapter
     * book, free users see 4 and pro users 12.
     */
    val unlockedChapterCount: Int get() {
        return if (isProAccount()) {
            bookContent.size
        } else {
            FREE_CHAPTER_COUNT
        }
    }

    /**
     * Searches each top-level chapter and then its direct sub-chapters, in order, and returns the
     * first match by id or null; deeper levels and the unlock limit are not considered.
     */
    fun getChapter(chapterId: Int): Chapter? {
        var result: Chapter? = null
        loop@ for (chapter in bookContent) {
            if (chapter.id == chapterId) {
                result = chapter
                break
            }

            for (subChapter in chapter.subChapters) {
                if (subChapter.id == chapterId) {
                    result = subChapter
                    break@loop
                }
            }
        }
        return result
    }

    /**
     * Uses list positions, not ids, and ignores the unlock limit; index 0 yields null, and
     * chapterIndex must be at most bookContent.size.
     */
    fun getPrevChapter(chapterIndex: Int): Chapter? {
        var result: Chapter? = null
        val prevChapterIndex = chapterIndex - 1
        if (prevChapterIndex >= 0) {
            result = bookContent[prevChapterIndex]
        }
        return result
    }

    /**
     * Stops at the unlock limit: a free user at index 2 gets the chapter at 3, while at index 3
     * the next index 4 is not below 4, so the result is null.
     */
    fun getNextChapter(chapterIndex: Int): Chapter? {
        var result: Chapter? = null
        val nextChapterIndex = chapterIndex + 1
        if (nextChapterIndex < unlockedChapterCount) {
            result = bookContent[nextChapterIndex]
        }
        return result
    }

    /**
     * The screen size fields are mutable statics shared by all instances and written by
     * initScreenSize; the rest are language codes, preference keys, links, product ids and
     * thresholds.
     */
    companion object {
        var SCREEN_WIDTH = 0
        var SCREEN_HEIGHT = 0

        /**
         * These two codes are the only languages changeLanguage switches between, and both are
         * passed to the context wrapper.
         */
        const val RUSSIAN = "ru"
        const val UKRAINIAN = "uk"
        const val SELECTED_LANGUAGE_KEY = "SELECTED_LANGUAGE_KEY"
        const val KEY_IS_RATED = "KEY_IS_RATED"
        const val KEY_IS_RATE_DIALOG_SHOWED = "KEY_IS_RATE_DIALOG_SHOWED"
        const val KEY_FIRST_LAUNCH_DATE = "KEY_FIRST_LAUNCH_DATE"
        const val KEY_LAST_SESSION_DATE = "KEY_LAST_SESSION_DATE"
        const val KEY_SESSION_COUNT = "KEY_SESSION_COUNT"
        const val KEY_DO_NOT_SHOW_BOOKMARK = "KEY_DO_NOT_SHOW_BOOKMARK"
        const val KEY_EXAM_PROMOTION_SHOWED = "KEY_EXAM_PROMOTION_SHOWED"
        const val KEY_SCROLL_COUNT_IN_PDD_SECTION = "KEY_SCROLL_COUNT_IN_PDD_SECTION"

        const val KEY_SESSION_TIME = "KEY_SESSION_TIME"

        const val VELBETRA_SITE_URL = "https://publisher.example/"

        const val TELEGRAM_CHANEL_URL = "https://t.me/example_channel"

        const val KEY_THEME = "KEY_SESSION_TIME"

        /**
         * Used both as the number of chapters free users can open and as the number of
         * tryShowPromoteExamDialog calls needed before the promotion shows.
         */
        const val FREE_CHAPTER_COUNT = 4

        const val FREE_PERIOD_MIN_SCROLL_COUNT = 34

        const val FREE_PERIOD = 90000L
        const val FREE_PERIOD_TEST = 15000L
        /**
         * Step in milliseconds that updateTiming adds to sessionTime.
         */
        const val TIMING_STEP = 1000L

        const val EXAM_APP = "com.velbetra.pddexamua"
        const val SINGS_EXAM_APP = "com.vokrab.signsukraineexamlight"

        const val GREEENWAY_SITE_URL = "https://tests.example/test-pdd/"
    }
}
