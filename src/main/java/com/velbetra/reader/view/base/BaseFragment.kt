/*
 * Base fragment that binds to the hosting MainActivity and sets the toolbar's drawer or back
 * navigation on each resume. It holds back init until its enter animation ends, or runs it at once
 * when there is no animation. init pushes screenTitle to the controller and sets isInited.
 * Subclasses override init, clearFields and the bundle hooks.
 */
package com.velbetra.reader.view.base

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import androidx.fragment.app.Fragment

import com.velbetra.reader.MainActivity
import com.velbetra.reader.viewstate.ViewStateEnum

/**
 * A simple [Fragment] subclass.
 */
open class BaseFragment : Fragment() {
    protected lateinit var controller: MainActivity
    protected var mView: View? = null
    var isInited = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is Activity) {
            controller = context as MainActivity
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Reassigns controller from the activity, then clearFields lets subclasses reset their
        // state before init runs.
        controller = activity as MainActivity
        clearFields()
    }

    override fun onResume() {
        super.onResume()
        // In the CONTENT state the toggle shows the drawer icon; in any other state it shows an up
        // arrow that calls onBackPressed.
        if (controller.viewStateController!!.currentState === ViewStateEnum.CONTENT) {
            controller.toggle.isDrawerIndicatorEnabled = true
            controller.toggle.setToolbarNavigationClickListener(null)
        } else {
            controller.toggle.isDrawerIndicatorEnabled = false
            controller.toggle.setToolbarNavigationClickListener { controller.onBackPressed() }
            controller.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        // A zero resource id means there is no transition, so init runs now instead of waiting for
        // an animation to end.
        if (nextAnim == 0) { //no animation
            init()
            return null
        }
        val anim = AnimationUtils.loadAnimation(activity, nextAnim)
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                // Exit animations skip init, and so does a fragment that is already detached,
                // which is when context is null.
                if (enter && context != null) {
                    init()
                }
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
        return anim
    }

    protected open fun init() {
        controller.updateScreenTitle(screenTitle)
        isInited = true
    }

    fun saveToSP() {}

    open val screenTitle: String
        get() = "МЕНЮ"

    protected open fun clearFields() {}

    open fun loadFromBundle(toLoad: Bundle?) {}

    open fun saveToBundle(bundle: Bundle) {}
}
