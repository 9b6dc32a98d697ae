package ru.fenvedor.totr;

import android.app.Application;

/**
 * Holds the vault state for the whole process, so every SecureActivity shares one login.
 */
public class VaultApp extends Application {
    /**
     * Lives only in memory, so each new process starts locked.
     */
    public boolean unlocked = false;
    /**
     * The app lock is a user setting and stays on until the user turns it off.
     */
    public boolean enabled() { return getSharedPreferences("vault", MODE_PRIVATE).getBoolean("enabled", true); }
}
