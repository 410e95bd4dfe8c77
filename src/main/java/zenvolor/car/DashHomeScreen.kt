/*
 * Renders the car home screen as a single list built from the shared connection repository's
 * current values. Each onGetTemplate call reads state, live values and DTC codes afresh, passes
 * them through buildCarTelemetrySnapshot, and maps the result to rows. The Refresh action calls
 * invalidate so the host asks for a new template, which repeats that read.
 */
package zenvolor.car

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import zenvolor.bt.ConnectionRepositoryHolder

internal class DashHomeScreen(carContext: CarContext) : Screen(carContext) {
    override fun onGetTemplate(): Template {
        // Values are read once per render, so later changes appear only after the screen is
        // invalidated again.
        val repository = ConnectionRepositoryHolder.repository
        val snapshot =
            buildCarTelemetrySnapshot(
                state = repository.state.value,
                liveValues = repository.liveValues.value,
                dtcCodes = repository.dtcCodes.value,
            )

        val statusRow =
            Row.Builder()
                .setTitle("Status: ${snapshot.status}")
                .addText(snapshot.primary)
                .build()
        val readings =
            snapshot.summaryRows.map { (label, value) ->
                Row.Builder()
                    .setTitle(label)
                    .addText(value)
                    .build()
            }
        val dtcRow =
            Row.Builder()
                .setTitle("Diagnostics")
                .addText(snapshot.dtcSummary)
                .build()

        // The list order is status, then diagnostics, then the five readings in the snapshot's
        // order.
        val list =
            ItemList.Builder()
                .addItem(statusRow)
                .addItem(dtcRow)
                .apply { readings.forEach(::addItem) }
                .build()

        // The strip holds one Refresh action, and it is the only place this screen calls
        // invalidate, so the list keeps its rendered values until it is pressed.
        return ListTemplate.Builder()
            .setSingleList(list)
            .setTitle("ZenvoLor Car")
            .setActionStrip(
                ActionStrip.Builder()
                    .addAction(
                        Action.Builder()
                            .setTitle("Refresh")
                            .setOnClickListener { invalidate() }
                            .build(),
                    )
                    .build(),
            )
            .build()
    }
}
