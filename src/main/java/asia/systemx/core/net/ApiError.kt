package asia.systemx.core.net

import java.io.IOException

/**
 * The server answered with a non-2xx status. It is an [IOException] so that one catch covers both
 * a failed call and a refused one; callers that must tell them apart catch [ApiError] first.
 * [wipe] is the server's flag to drop the session.
 */
class ApiError(val status: Int, message: String, val wipe: Boolean = false) : IOException(message)
