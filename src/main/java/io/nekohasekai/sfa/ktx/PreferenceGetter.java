/*
 * Lets one class stand in for the typed getters that Preferences.kt hands to PreferenceProxy. Each
 * instance is fixed to one accessor by mode, and invoke passes source, the key and the default
 * straight to it. Preferences.kt builds it with modes 0, 1 and 6, so ints, longs and strings are
 * read through here.
 */
package io.nekohasekai.sfa.ktx;

import kotlin.jvm.functions.Function2;

/**
 * Routes a (key, value) pair to one PreferencesKt accessor chosen by mode; the key is always cast
 * to String.
 */
public final class PreferenceGetter implements Function2 {
   // Selects which preference accessor invoke() dispatches to.
   public final int mode;
   /**
    * The store that every invoke reads from; it is fixed at construction.
    */
   public final androidx.preference.PreferenceDataStore source;

   public PreferenceGetter(androidx.preference.PreferenceDataStore source, int mode) {
      this.mode = mode;
      this.source = source;   }

   @Override
   public final Object invoke(Object key, Object value) {
      // A key that is not a String throws ClassCastException before any lookup.
      String name = (String)key;
      // Each case casts value to a fixed boxed type, so a mismatch throws ClassCastException and a
      // null Integer or Long throws on unboxing. Any mode outside 0 to 5 falls to the String
      // accessor.
      switch(this.mode) {
         case 0:
            int intValue = (Integer)value;
            return PreferencesKt.accessInt(this.source, name, intValue);
         case 1:
            long longValue = (Long)value;
            return PreferencesKt.accessLong(this.source, name, longValue);
         case 2:
            long longAsString = (Long)value;
            // Modes 2 and 3 read the value as a string and parse it; an unparsable string yields
            // the default rather than an error.
            return PreferencesKt.accessLongAsString(this.source, name, longAsString);
         case 3:
            int intAsString = (Integer)value;
            return PreferencesKt.accessIntAsString(this.source, name, intAsString);
         case 4:
            int intIfExists = (Integer)value;
            return PreferencesKt.accessIntIfExists(this.source, name, intIfExists);
         case 5:
            int intAsStringIfExists = (Integer)value;
            return PreferencesKt.accessIntAsStringIfExists(this.source, name, intAsStringIfExists);
         default:
            String stringValue = (String)value;
            return PreferencesKt.accessString(this.source, name, stringValue);
      }
   }
}
