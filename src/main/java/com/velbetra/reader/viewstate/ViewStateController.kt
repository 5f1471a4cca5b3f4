/*
 * Tracks which screen is shown, swaps fragments through MainActivity, and handles back navigation.
 * The init block restores the current and previous state from a saved bundle, and the type of
 * controller.navigationData replaces the current state when it is present. Every move goes through
 * setCurrentState: changeState picks or builds a fragment and hands it to replaceFragment, then
 * the new state is recorded and its fragment is cached in backStack. save writes both states and
 * lets every cached fragment add its own data, and onBackPressed either hands the press to the
 * fragment or moves to the state getBackState gives.
 */
package com.velbetra.reader.viewstate

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.velbetra.reader.MainActivity
import com.velbetra.reader.view.base.BaseFragment
import com.velbetra.reader.view.page.PrivacyPolicyViewFragment
import com.velbetra.reader.view.page.SplashViewFragment
import com.velbetra.reader.view.page.book.PdfBookPageViewFragment
import com.velbetra.reader.view.page.book.content.PdfBookContentFragment
import java.lang.reflect.Method

/**
 * toLoad holds whatever save wrote, or null; newly built fragments also load from it.
 */
class ViewStateController(private val controller: MainActivity, private val toLoad: Bundle?) {

    private val CURRENT_VIEW_STATE = "CURRENT_VIEW_STATE"
    private val PREV_VIEW_STATE = "PREV_VIEW_STATE"

    var currentState: ViewStateEnum? = ViewStateEnum.CONTENT
        private set
    private var prevState: ViewStateEnum? = null
    private var currentFragment: BaseFragment? = null
    /**
     * backStack keeps at most one fragment per state, the last one shown, but only PRIVACY_POLICY
     * and CONTENT reuse it.
     */
    private val backStack = HashMap<ViewStateEnum, BaseFragment>()

    init {
        toLoad?.let {
            currentState = toLoad.getSerializable(CURRENT_VIEW_STATE) as ViewStateEnum
            toLoad.getSerializable(PREV_VIEW_STATE)?.let { prevState = it as ViewStateEnum }
        }
        // When navigation data is present, its type wins over any restored state.
        controller.navigationData?.let { currentState = it.type }
    }

    /**
     * isForward is passed through to replaceFragment; a move that is not forward into CONTENT also
     * asks for the rate dialog.
     */
    fun setCurrentState(newState: ViewStateEnum?, isForward: Boolean) {
        if (!isUnlocked(newState)) {
            controller.showProAccountDialog()
        } else {
            if (currentState != newState) {
                // prevState changes only on a real change, so selecting the same screen again
                // keeps the earlier previous state.
                prevState = ViewStateEnum.valueOf(currentState!!.toString())
            }
            changeState(newState, isForward)
            // EXIT finishes the activity without being recorded, so currentState keeps the last
            // real screen.
            if (newState != ViewStateEnum.EXIT) {
                currentState = ViewStateEnum.valueOf(newState.toString())
                // The fragment is cached under its state even for SPLASH and BOOK_PAGE, which
                // never reuse it.
                currentFragment?.let { backStack[currentState!!] = it }
            }
            if (!isForward) {
                if(newState == ViewStateEnum.CONTENT) {
                    controller.tryShowRateDialog()
                }
            }
        }
    }

    /**
     * A null state changes nothing.
     */
    private fun changeState(newState: ViewStateEnum?, isForward: Boolean) {
        if (newState != null) {
            var isNew = false
            var fragment: BaseFragment?
            when (newState) {
                ViewStateEnum.PRIVACY_POLICY -> {
                    fragment = null
                    if (backStack.containsKey(ViewStateEnum.PRIVACY_POLICY)) {
                        fragment = backStack[ViewStateEnum.PRIVACY_POLICY]
                    }
                    if (fragment == null) {
                        fragment = PrivacyPolicyViewFragment()
                        isNew = true
                    }
                    currentFragment = fragment
                    controller.replaceFragment(fragment, isForward)
                    // Only a newly built fragment loads from toLoad; the post runs the load on a
                    // later main-thread pass, after replaceFragment has returned.
                    if (isNew) {
                        Handler(Looper.getMainLooper())
                            .post { currentFragment!!.loadFromBundle(toLoad) }
                    }

                }
                ViewStateEnum.SPLASH -> {
                    fragment = SplashViewFragment()
                    currentFragment = fragment
                    controller.replaceFragment(fragment, isForward)

                }
                // BOOK_PAGE builds a new fragment every time and always loads it from toLoad.
                ViewStateEnum.BOOK_PAGE ->{
                    fragment = PdfBookPageViewFragment()
                    currentFragment = fragment
                    controller.replaceFragment(fragment, isForward)
                    Handler(Looper.getMainLooper())
                        .post { currentFragment!!.loadFromBundle(toLoad) }
                }
                ViewStateEnum.CONTENT -> {
                    fragment = null
                    if (backStack.containsKey(ViewStateEnum.CONTENT)) {
                        fragment = backStack[ViewStateEnum.CONTENT]
                    }
                    if (fragment == null) {
                        fragment = PdfBookContentFragment()
                        isNew = true
                    }
                    currentFragment = fragment
                    controller.replaceFragment(fragment, isForward)
                    if (isNew) {
                        Handler(Looper.getMainLooper())
                            .post { currentFragment!!.loadFromBundle(toLoad) }
                    }
                }
                ViewStateEnum.EXIT -> controller.finish()
                else -> {
                }
            }
        }

    }

    /**
     * This returns true for every state, so setCurrentState always goes on to changeState.
     */
    private fun isUnlocked(newState: ViewStateEnum?): Boolean {
        return true
    }

    fun onBackPressed() {
        if (currentFragment == null) {
            doBackState()
        } else {
            // A fragment that is not yet inited makes back do nothing.
            if (currentFragment != null && currentFragment!!.isInited) {
                // A fragment that declares onBackPressed handles back itself; otherwise fall back to the previous state
                var backPressed: Method? = null
                try {
                    // getMethod finds only public methods, inherited ones included. When none
                    // exists, or the fragment's onBackPressed throws, the catch falls back to the
                    // previous state.
                    backPressed = currentFragment!!::class.java.getMethod("onBackPressed")
                    backPressed.invoke(currentFragment)
                } catch (e: Exception) {
                    doBackState()
                }
            }
        }
    }

    private fun doBackState() = setCurrentState(getBackState(currentState!!), false)

    /**
     * BOOK_PAGE and PRIVACY_POLICY lead back to CONTENT, and CONTENT leads to EXIT, which finishes
     * the activity; SPLASH also leads to EXIT.
     */
    private fun getBackState(currentState: ViewStateEnum): ViewStateEnum {
        return when(currentState) {
            ViewStateEnum.BOOK_PAGE -> ViewStateEnum.CONTENT
            ViewStateEnum.PRIVACY_POLICY -> ViewStateEnum.CONTENT
            ViewStateEnum.CONTENT -> ViewStateEnum.EXIT
            else -> ViewStateEnum.EXIT
        }
    }

    fun save(toSave: Bundle) {
        toSave.putSerializable(CURRENT_VIEW_STATE, currentState)
        toSave.putSerializable(PREV_VIEW_STATE, prevState)
        // Every cached fragment writes into the same bundle, so their keys must not collide.
        for(frag in backStack.values) frag.saveToBundle(toSave)
    }
}
