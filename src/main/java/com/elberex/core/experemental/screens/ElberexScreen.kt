/*
 * Base for screens. create builds one by reflection, fills in context, module and arguments,
 * inflates its root and then calls onCreate. So onCreateView may read the first three, and
 * onCreate may also read root.
 */
package com.elberex.core.experemental.screens

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.elberex.common_utils.navigation.Navigation
import com.elberex.common_utils.notification.Message
import com.elberex.core.services.configuration.ConfigurationModule
import com.elberex.screens.Screen
import com.elberex.screens.ScreenArguments
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/**
 * A screen hosted by a ScreenActivity: its view is made by onCreateView, then onCreate wires it.
 */
abstract class ElberexScreen : Screen() {

    lateinit var context: Context
    lateinit var root: View
    lateinit var module: ConfigurationModule
    var arguments: ScreenArguments? = null

    /** Cancelled when the screen goes; read through lifeCycleScope. */
    val screenScope = MainScope()

    abstract fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View

    open fun onCreate() {}

    open fun onDestroy() {
        // Overrides must call super, or coroutines started in screenScope keep running.
        screenScope.cancel()
    }

    /**
     * context must be a ScreenActivity, as it is for screens made by ScreenActivity.open and for
     * pager tabs.
     */
    fun navigate(navigation: Navigation) {
        (context as ScreenActivity).navigate(navigation)
    }

    /**
     * Only Resource messages exist, and each is shown as a short toast.
     */
    fun showMessage(message: Message) {
        when (message) {
            is Message.Resource -> Toast.makeText(context, message.id, Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        /**
         * clazz needs a no-argument constructor.
         */
        fun <T : ElberexScreen> create(
            clazz: Class<T>,
            context: Context,
            module: ConfigurationModule,
            arguments: ScreenArguments?,
            container: ViewGroup
        ): T = clazz.getDeclaredConstructor().newInstance().apply {
            this.context = context
            this.module = module
            this.arguments = arguments
            root = onCreateView(LayoutInflater.from(context), container)
            onCreate()
        }
    }
}
