package ru.fenvedor.totr;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

public final class Appearance {
    /**
     * Called before super.onCreate, because a theme set later does not reach the window.
     */
    public static void apply(Activity activity) { activity.setTheme(light(activity) ? android.R.style.Theme_Material_Light_NoActionBar : android.R.style.Theme_Material_NoActionBar); }
    /**
     * Follows the system's night mode, so the theme and the colours picked in code agree.
     */
    public static boolean light(Context context) { return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES; }
}
