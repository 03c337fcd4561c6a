/*
 * Hands each received location fix to an OptimizeCall queued through repo.async.
 */
package asia.systemx.team

import android.location.Location

internal class FieldOptimizeLocation(private val a: MainActivity) : (Location) -> Unit {
    override fun invoke(location: Location) {
        a.repo.async(OptimizeCall(location, a))
    }
}
