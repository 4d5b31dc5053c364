/*
 * Gives the app-private preferences file "setting" that presenters and tests share.
 */
package belrezo.com.signatureapp.util

import android.content.Context
import android.content.SharedPreferences

object PreferencesHelper {
    fun getSettingPref(context: Context): SharedPreferences =
        context.getSharedPreferences("setting", Context.MODE_PRIVATE)
}
