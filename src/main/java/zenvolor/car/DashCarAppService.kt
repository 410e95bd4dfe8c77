/*
 * Entry point for the car app host. It decides which hosts may bind to the app and returns a new
 * DashCarSession each time a session is created.
 */
package zenvolor.car

import android.content.pm.ApplicationInfo
import androidx.car.app.CarAppService
import androidx.car.app.Session
import androidx.car.app.validation.HostValidator
import zenvolor.R

class DashCarAppService : CarAppService() {
    /**
     * Debuggable builds accept any host; other builds accept only hosts listed in
     * zenvolor_car_host_allowlist.
     */
    override fun createHostValidator(): HostValidator =
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // FLAG_DEBUGGABLE is one bit within flags, so it is tested by masking with and, not by
            // equality.
            HostValidator.ALLOW_ALL_HOSTS_VALIDATOR
        } else {
            HostValidator.Builder(applicationContext)
                .addAllowedHosts(R.array.zenvolor_car_host_allowlist)
                .build()
        }

    override fun onCreateSession(): Session = DashCarSession()
}
