package asia.systemx.team

import android.app.LocaleManager
import android.os.LocaleList
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocaleManager

/**
 * The host's per-app language (Android 13+), registered in robolectric.properties. Robolectric's
 * LocaleManager only stores the app's locales; a device's system then applies them: the app's
 * configuration and default locale change, and each activity that does not handle the change is
 * recreated. This does the same.
 */
@Implements(LocaleManager::class, minSdk = 33, isInAndroidSdk = false)
class HostLocales : ShadowLocaleManager() {
    @Implementation
    override fun setApplicationLocales(appPackageName: String, locales: LocaleList) {
        super.setApplicationLocales(appPackageName, locales)
        // An empty list is stored but nothing is applied.
        val locale = locales.get(0) ?: return
        // The "+" adds the language to the current qualifiers and keeps the screen size and
        // density.
        RuntimeEnvironment.setQualifiers("+${locale.language}")
        // The default locale is changed first. The next line then recreates activities from a copy
        // of the live list, so changes to that list during recreation don't disturb the loop.
        LocaleList.setDefault(locales)
        (RuntimeEnvironment.getApplication() as TestTeamApp).live.toList().forEach { it.recreate() }
    }
}
