/*
 * Describes one offered release. rollout defaults to 100 and sha to empty.
 */
package asia.systemx.core.device

data class Release(val version: String, val code: Int, val url: String,
                   val minVersion: String, val rollout: Int = 100,
                   val sha: String = "")
