package backend

/** Sign-in: login codes, one-time codes and point pairing, all listed in the data files. */
internal fun Backend.authRoutes() {
}
