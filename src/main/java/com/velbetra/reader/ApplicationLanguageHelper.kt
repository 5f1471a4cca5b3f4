/*
 * Applies a chosen language to a context. wrap sets the process default locale and the
 * configuration locale, using the API-specific setter. It then returns an
 * ApplicationLanguageHelper themed with WhiteTheme. On API 17 and up that helper wraps a new
 * configuration context; on older versions the given context's resources are updated in place.
 */
package com.velbetra.reader

import android.annotation.TargetApi
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import androidx.appcompat.view.ContextThemeWrapper
import java.util.Locale

class ApplicationLanguageHelper(base: Context?) : ContextThemeWrapper(base, R.style.WhiteTheme) {
    /**
     * AppCompat overrides this context's configuration for day/night; the wrapped locale is kept.
     */
    override fun applyOverrideConfiguration(overrideConfiguration: Configuration) {
        // The base context's locale is the one wrap put into the configuration, so the AppCompat
        // override carries it instead of the system locale.
        overrideConfiguration.setLocale(baseContext.resources.configuration.locale)
        super.applyOverrideConfiguration(overrideConfiguration)
    }

    companion object {
        fun wrap(context: Context?, language: String): ContextThemeWrapper {
            var wrappedContext: Context? = null
            if (context != null) {
                val config = context.resources.configuration
                val locale = Locale(language)
                // This changes the JVM-wide default, so later formatting and Locale.getDefault()
                // calls in the process also follow the chosen language.
                Locale.setDefault(locale)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    setSystemLocale(config, locale)
                } else {
                    setSystemLocaleLegacy(config, locale)
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // Layout direction follows the locale, so right-to-left languages mirror the
                    // layouts.
                    config.setLayoutDirection(locale)
                    wrappedContext = context.createConfigurationContext(config)
                } else {
                    context.resources.updateConfiguration(config, context.resources.displayMetrics)
                }
            }
            return ApplicationLanguageHelper(wrappedContext)
        }

        fun setSystemLocaleLegacy(config: Configuration, locale: Locale) {
            config.locale = locale
        }

        @TargetApi(Build.VERSION_CODES.N)
        fun setSystemLocale(config: Configuration, locale: Locale) {
            config.setLocale(locale)
        }
    }
}
