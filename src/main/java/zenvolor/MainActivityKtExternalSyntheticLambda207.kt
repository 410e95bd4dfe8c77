/*
 * Implements ModuleActionContextFactory around one VehicleProfile: its create(borrow, text)
 * forwards the fixed profile plus both arguments to lambda207 and returns that result.
 */
package zenvolor

import com.welrivex.dashobd.vehicle.VehicleProfile
import zenvolor.bt.ActiveDiagnosticBorrow
import zenvolor.ui.modules.ModuleActionContextFactory

public class MainActivityKtExternalSyntheticLambda207 public constructor(
    private val profile: VehicleProfile,
) : ModuleActionContextFactory {

    public companion object {
        @JvmStatic
        public fun create(
          profile: VehicleProfile,
        ): MainActivityKtExternalSyntheticLambda207 {
            return MainActivityKtExternalSyntheticLambda207(profile)
        }
    }

    /**
     * This is the interface method, not the companion create that only builds the wrapper; text
     * may be null and is passed on as is.
     */
    public override fun create(borrow: ActiveDiagnosticBorrow, text: String?): Object {
        return lambda207(profile, borrow, text)
    }
}
