/*
 * Keeps screens in a list used as a stack, with all their roots in one FrameLayout. Only the top
 * root is visible and told it is shown.
 */
package com.elberex.core.experemental.screens

import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.elberex.common_utils.navigation.Navigation
import com.elberex.core.services.configuration.ConfigurationModule
import com.elberex.screens.ScreenArguments

/**
 * Hosts screens as a stack: a forward navigation pushes, Back and the back key pop.
 */
open class ScreenActivity : AppCompatActivity() {

    private val screens = ArrayList<ElberexScreen>()
    /**
     * Made on first use, which also sets it as the activity's content view.
     */
    private val container by lazy { FrameLayout(this).also { setContentView(it) } }

    val topScreen: ElberexScreen? get() = screens.lastOrNull()

    fun open(clazz: Class<out ElberexScreen>, arguments: ScreenArguments?, module: ConfigurationModule) {
        val screen = ElberexScreen.create(clazz, this, module, arguments, container)
        topScreen?.let {
            it.root.visibility = View.GONE
            it.dispatchHided()
        }
        screens.add(screen)
        container.addView(screen.root)
        screen.dispatchShowed()
    }

    fun navigate(navigation: Navigation) {
        // A forward screen gets the top screen's module.
        when (navigation) {
            is Navigation.Forward -> open(navigation.screen, navigation.arguments, topScreen!!.module)
            is Navigation.Back -> {
                // With one screen or none, Back finishes the activity instead of popping.
                if (screens.size <= 1) {
                    finish()
                    return
                }
                // The popped screen's view is removed before the screen is destroyed; the screen
                // below becomes visible and is told it is shown again.
                val closed = screens.removeAt(screens.lastIndex)
                container.removeView(closed.root)
                closed.onDestroy()
                topScreen?.let {
                    it.root.visibility = View.VISIBLE
                    it.dispatchShowed()
                }
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The back key goes through the same stack logic as Navigation.Back.
        navigate(Navigation.Back())
    }

    override fun onDestroy() {
        screens.forEach { it.onDestroy() }
        super.onDestroy()
    }
}
