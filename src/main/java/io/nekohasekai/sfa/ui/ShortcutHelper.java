/*
 * Static helpers around the platform shortcut and input-editor classes, all tied to one shortcut
 * with the id "toggle". A caller builds the shortcut with createShortcutBuilder and the setters
 * here, then records each use with reportToggleUsed.
 */
package io.nekohasekai.sfa.ui;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.PersistableBundle;
import android.view.inputmethod.EditorInfo;

/**
 * Abstract with only static members, so it is a holder of helpers and is never instantiated.
 */
public abstract class ShortcutHelper {
   // Intentionally empty.
   public static final void prepareShortcutBuilder() {
   }

   /**
    * The id "toggle" must match the one passed to reportShortcutUsed, or usage is recorded against
    * a different shortcut.
    */
   public static final ShortcutInfo.Builder createShortcutBuilder(ShortcutActivity context) {
      return new ShortcutInfo.Builder(context, "toggle");
   }

   public static final void setIcon(ShortcutInfo.Builder builder, Icon icon) {
      builder.setIcon(icon);
   }

   public static final void resetRank(ShortcutInfo.Builder builder) {
      // Rank 0 orders this shortcut ahead of higher-ranked ones.
      builder.setRank(0);
   }

   /**
    * Shortcut extras must be a PersistableBundle, because the system keeps shortcuts across
    * restarts.
    */
   public static final void setExtras(ShortcutInfo.Builder builder, PersistableBundle extras) {
      builder.setExtras(extras);
   }

   public static final void reportToggleUsed(ShortcutManager manager) {
      manager.reportShortcutUsed("toggle");
   }

   public static final void setContentMimeTypes(EditorInfo info, String[] contentMimeTypes) {
      // Replaces the whole array; it does not append to earlier types.
      info.contentMimeTypes = contentMimeTypes;
   }

   public static final void clearLongLabel(ShortcutInfo.Builder builder) {
      builder.setLongLabel(null);
   }

   public static final void clearDisabledMessage(ShortcutInfo.Builder builder) {
      builder.setDisabledMessage(null);
   }
}
