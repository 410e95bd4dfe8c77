package zenvolor.car

import android.content.Intent
import androidx.car.app.Screen
import androidx.car.app.Session

/** Android Auto session: opens on the read-only telemetry screen. */
class DashCarSession : Session() {
    override fun onCreateScreen(intent: Intent): Screen = DashHomeScreen(carContext)
}
