/*
 * Shows one event, found by the id in its Arguments. After creation it loads the event in the
 * lifecycle scope. Online, it reads the event from the repository on the IO dispatcher; offline,
 * it takes the repository's offline copy. It then fills in the name, the start-to-end period
 * formatted by ElberexTimeHandler, and the expandable description. The toolbar's navigation icon
 * goes back.
 */
package com.elberex.events.screens.details

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.elberex.common_utils.navigation.Navigation
import com.elberex.commonresources.views.ExpandableTextView
import com.elberex.core.app.BaseApp
import com.elberex.core.experemental.screens.ElberexScreen
import com.elberex.core.experemental.screens.viewmodel.lifeCycleScope
import com.elberex.core.services.network.NetworkStateProvider
import com.elberex.core.services.time.ElberexTimeHandler
import com.elberex.core.view.ElberexToolbar
import com.elberex.events.R
import com.elberex.events.data.repository.EventsRepository
import com.elberex.screens.ScreenArguments
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One event: its name, time and description. Offline it shows the copy that the app holds.
 */
class EventDetailsScreen : ElberexScreen() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.screen_event_details, container, false)

    override fun onCreate() {
        val assembly = BaseApp.getApplication().assembly
        val repository = assembly.getInstance(EventsRepository::class.java)
        val timeHandler = assembly.getInstance(ElberexTimeHandler::class.java)
        // The screen must be opened with EventDetailsScreen.Arguments; any other arguments make
        // this cast throw.
        val id = (arguments as Arguments).id
        root.findViewById<ElberexToolbar>(R.id.toolbar).setNavigationOnClickListener { navigate(Navigation.Back()) }
        lifeCycleScope.launch {
            val event = if (assembly.getInstance(NetworkStateProvider::class.java).isConnected()) {
                // A failed network call is caught here and becomes null.
                runCatching { withContext(Dispatchers.IO) { repository.getEvent(id) } }.getOrNull()
            } else {
                repository.getOfflineEvent(id)
            } ?: return@launch
            root.findViewById<TextView>(R.id.name).text = event.name
            root.findViewById<TextView>(R.id.time).text = timeHandler.formatPeriod(event.start, event.end)
            root.findViewById<ExpandableTextView>(R.id.description).setText(event.description)
        }
    }

    class Arguments(val id: Int) : ScreenArguments
}
