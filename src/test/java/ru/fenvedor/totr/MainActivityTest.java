/*
 * Drives MainActivity under Robolectric through the lock shield, each biometric outcome, lifecycle
 * changes and the code display. Each test starts the activity with start, acts through click, fail
 * or finish, and then checks visible labels, the current prompt, toasts or VaultApp's unlocked
 * flag. click and finish both idle the main looper, so callbacks posted by the prompt or a dialog
 * have run before anything is asserted. showCode depends on MainActivity adding its views in the
 * order field, button, result.
 */
package ru.fenvedor.totr;

import static android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG;
import static android.hardware.biometrics.BiometricManager.Authenticators.DEVICE_CREDENTIAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each job from the launcher, with MainActivity started through the manifest inside VaultApp.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The labels of the two unlock buttons and the code button, matched as visible text. Seeing
     * which of them can be found tells whether the shield or the content is showing.
     */
    private static final String FINGERPRINT = "Войти по отпечатку", SCREEN_LOCK = "Пароль / PIN телефона", SHOW = "Показать код";

    /**
     * Robolectric creates the manifest's application class, so the cast holds. Tests read unlocked
     * to see whether a login took effect, and preset it to skip the shield.
     */
    private VaultApp vault() { return (VaultApp) RuntimeEnvironment.getApplication(); }
    private ActivityController<MainActivity> start(boolean deviceSecure) {
        // setup() takes the activity through create, start and resume, so the shield is already
        // built. The keyguard flag is set after this, which still works because it is read only
        // when a button is tapped; withoutScreenLockFingerprintAsksToSetOne changes it again later
        // and gets a prompt.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(controller.get().getSystemService(KeyguardManager.class)).setIsDeviceSecure(deviceSecure);
        return controller;
    }
    /** Only visible views are searched, so content under the shield is not found. */
    private static View find(MainActivity activity, String text) { ArrayList<View> found = new ArrayList<>(); activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT); return found.isEmpty() ? null : found.get(0); }
    /**
     * Idling after the click lets a prompt or dialog opened by the click exist before the test
     * inspects it.
     */
    private static void click(MainActivity activity, String text) { find(activity, text).performClick(); ShadowLooper.idleMainLooper(); }
    private static void finish(Runnable outcome) { outcome.run(); ShadowLooper.idleMainLooper(); }
    /**
     * The message is "Ошибка " plus the code, which is exactly the toast text
     * screenLockUnlocksAndItsErrorsEndTheAttempt expects, so the toast repeats the error message
     * as given.
     */
    private static void fail(int code) { finish(() -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(code, "Ошибка " + code)); }
    private static String showCode(MainActivity activity, String secret) {
        // The button's parent is MainActivity's vertical layout, where child 0 is the secret field
        // and child 2 the result text.
        ViewGroup content = (ViewGroup) find(activity, SHOW).getParent();
        ((EditText) content.getChildAt(0)).setText(secret); click(activity, SHOW);
        return ((TextView) content.getChildAt(2)).getText().toString();
    }

    @Test public void lockedStartHidesContentBehindShield() {
        MainActivity activity = start(true).get();
        assertNull(find(activity, SHOW));
        assertNotNull(find(activity, "Вход в Orion Auth"));
        assertNotNull(find(activity, FINGERPRINT));
        assertNotNull(find(activity, SCREEN_LOCK));
    }

    /**
     * The fingerprint button asks for strong biometrics or the device credential in one prompt.
     * After success the expected code is computed the same way MainActivity does, with a 30-second
     * step, 6 digits and SHA1.
     */
    @Test public void fingerprintUnlocksAndSecretGivesItsCode() throws Exception {
        MainActivity activity = start(true).get();
        click(activity, FINGERPRINT);
        assertEquals(BIOMETRIC_STRONG | DEVICE_CREDENTIAL, ShadowBiometricPrompt.getCurrentPrompt().getAllowedAuthenticators());
        finish(ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully);
        assertTrue(vault().unlocked);
        assertNull(find(activity, FINGERPRINT));
        String secret = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";
        assertEquals(Totp.code(Totp.decode(secret), System.currentTimeMillis() / 1000, 30, 6, "SHA1"), showCode(activity, secret));
    }

    /**
     * A lockout error shows its message in a toast and leaves the buttons up for another try. A
     * user cancel adds no toast, so the count stays at 1 and the vault stays locked. A third
     * attempt that succeeds reveals the content.
     */
    @Test public void screenLockUnlocksAndItsErrorsEndTheAttempt() {
        MainActivity activity = start(true).get();
        click(activity, SCREEN_LOCK);
        assertEquals(DEVICE_CREDENTIAL, ShadowBiometricPrompt.getCurrentPrompt().getAllowedAuthenticators());
        fail(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT);
        assertEquals("Ошибка " + BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, ShadowToast.getTextOfLatestToast());
        assertNotNull(find(activity, SCREEN_LOCK));
        click(activity, SCREEN_LOCK);
        fail(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED);
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(vault().unlocked);
        click(activity, SCREEN_LOCK);
        finish(ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully);
        assertNotNull(find(activity, SHOW));
    }

    /**
     * A hardware-unavailable error on the fingerprint path opens a second prompt limited to the
     * device credential. A user cancel instead leaves no prompt and shows no toast.
     */
    @Test public void fingerprintErrorFallsBackToScreenLockButCancelDoesNot() {
        MainActivity activity = start(true).get();
        click(activity, FINGERPRINT);
        fail(BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE);
        assertEquals(DEVICE_CREDENTIAL, ShadowBiometricPrompt.getCurrentPrompt().getAllowedAuthenticators());
        click(activity, FINGERPRINT);
        fail(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED);
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /**
     * A success that arrives while paused does not unlock at once. It takes effect on resume, so
     * the content is revealed only when the activity is in front.
     */
    @Test public void successWhilePausedUnlocksOnResume() {
        ActivityController<MainActivity> controller = start(true);
        click(controller.get(), FINGERPRINT);
        controller.pause();
        finish(ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully);
        assertFalse(vault().unlocked);
        controller.resume();
        assertNotNull(find(controller.get(), SHOW));
    }

    /**
     * Going through stop and restart cancels a fingerprint prompt, so none is current afterwards.
     * A screen lock prompt survives the same cycle, and its later success still unlocks.
     */
    @Test public void stopCancelsFingerprintButNotScreenLock() {
        ActivityController<MainActivity> controller = start(true);
        click(controller.get(), FINGERPRINT);
        controller.pause().stop().restart().start().resume();
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        click(controller.get(), SCREEN_LOCK);
        controller.pause().stop().restart().start().resume();
        finish(ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully);
        assertTrue(vault().unlocked);
    }

    /** Below API 28 the fingerprint dialog outlives a stop that cancelled its scan. */
    @Test public void oldFingerprintDialogLeftOpenOverStopClosesWithoutCrash() {
        // With hardware detected, one enrolled fingerprint and SDK_INT forced to 27, the
        // fingerprint path opens an AlertDialog instead of a BiometricPrompt. The test closes that
        // dialog after a stop, then taps again to show that a fresh scan still unlocks.
        ActivityController<MainActivity> controller = start(true);
        ShadowFingerprintManager manager = Shadow.extract(controller.get().getSystemService(FingerprintManager.class));
        manager.setIsHardwareDetected(true); manager.setDefaultFingerprints(1);
        // The real level is saved and restored in finally, so a failed assertion cannot leave 27
        // in place for later tests.
        int sdk = Build.VERSION.SDK_INT; ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        try {
            click(controller.get(), FINGERPRINT);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            controller.pause().stop().restart().start().resume();
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertFalse(dialog.isShowing());
            click(controller.get(), FINGERPRINT);
            finish(manager::authenticationSucceeds);
            assertTrue(vault().unlocked);
        } finally { ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk); }
    }

    /**
     * Without a device lock no prompt starts. The dialog's positive button opens the system
     * security settings instead.
     */
    @Test public void withoutScreenLockFingerprintAsksToSetOne() {
        MainActivity activity = start(false).get();
        click(activity, FINGERPRINT);
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // No attempt was left running, so a later tap prompts once a lock is set.
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        click(activity, FINGERPRINT);
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
    }

    @Test public void lockOffShowsContentAtOnce() {
        // commit writes synchronously, so enabled() already reads false when the activity starts,
        // and the shield is never shown.
        vault().getSharedPreferences("vault", 0).edit().putBoolean("enabled", false).commit();
        MainActivity activity = start(true).get();
        assertNotNull(find(activity, SHOW));
        assertNull(find(activity, FINGERPRINT));
    }

    @Test public void badSecretShowsSecureDialogThatClosesOnStop() {
        // Preset so the content is visible at start. An empty secret leaves the result text empty
        // and opens a dialog with decode's message. The dialog window carries FLAG_SECURE, and
        // stopping the activity dismisses it.
        vault().unlocked = true;
        ActivityController<MainActivity> controller = start(true);
        assertEquals("", showCode(controller.get(), ""));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Неверный секрет Base32", shadowOf(dialog).getMessage());
        assertTrue((dialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        controller.pause().stop();
        assertFalse(dialog.isShowing());
    }
}
