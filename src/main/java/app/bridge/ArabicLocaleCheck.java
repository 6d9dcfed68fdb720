/*
 * Reports whether the interface should be Arabic by reading the stored explicit language choice
 * from the app's private interface preferences, so a missing or unknown value still gives Arabic.
 */
package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;

import com.calrinor.mustamsakati.MainActivity;

import java.util.function.BooleanSupplier;

public final class ArabicLocaleCheck implements BooleanSupplier {
    public final MainActivity activity;
    public ArabicLocaleCheck(MainActivity activity) { this.activity = activity; }
    @Override public boolean getAsBoolean() {
      SharedPreferences interfacePreferences = activity.getSharedPreferences("mrtech_interface", Context.MODE_PRIVATE);
      // Arabic unless English was chosen explicitly.
      return !interfacePreferences.getString("explicit_language_v1", "ar").equals("en");
    }
}
