/*
 * Hides an activity's content behind a login overlay until the vault is unlocked, and unlocks it
 * through a biometric prompt, a fingerprint scan or the phone's lock-screen credential.
 * setContentView and onResume add the overlay whenever access is denied, and its two buttons start
 * authenticate or credential. Each flow stores a success runnable and a token taken from the
 * attempt counter, and callbacks whose token is stale are ignored. complete defers finishAuth
 * until the activity is resumed, and finishAuth marks the vault unlocked and runs the runnable.
 * onStop resets any running attempt unless a credential screen is open, and dismisses tracked
 * dialogs.
 */
package ru.fenvedor.totr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class SecureActivity extends Activity {
    /**
     * Request code that onActivityResult matches to recognise the result of the KeyguardManager
     * confirm-credential screen.
     */
    private static final int REQ_DEVICE_CREDENTIAL = 901;
    private View shield;
    private CancellationSignal cancellation;
    private Runnable authSuccess;
    /**
     * Generation counter: each flow captures ++attempt as its token, so one increment in
     * resetAttempt invalidates every outstanding callback.
     */
    private int attempt = 0;
    /**
     * True while a device-credential prompt or activity is up; that screen stops this activity,
     * and onStop must not reset the attempt then.
     */
    private boolean credentialActive = false;
    private boolean resumed = false;
    /**
     * Set by complete when success arrives while paused; onResume then calls finishAuth.
     */
    private boolean verifiedPending = false;
    /**
     * Blocks a second authenticate while one runs; credential proceeds only while it is true.
     */
    private boolean authenticating = false;
    private boolean skipPrompt = false;
    /**
     * Dialogs registered through track; dismissed in onStop while the lock feature is enabled.
     */
    private final ArrayList<Dialog> dialogs = new ArrayList<>();

    @Override protected void onCreate(Bundle state) { Appearance.apply(this); super.onCreate(state); }
    protected VaultApp vault() { return (VaultApp) getApplication(); }
    /**
     * Access is granted when the lock feature is off or the vault is already unlocked.
     */
    protected boolean access() { return !vault().enabled() || vault().unlocked; }

    /**
     * Shielding here hides content set at any time, not only content present at the next onResume.
     */
    @Override public void setContentView(View view) { super.setContentView(view); if (!access()) shield(); }
    /**
     * The pending success is finished first, so access() already sees the vault unlocked and the
     * overlay comes off in the same resume.
     */
    @Override protected void onResume() { super.onResume(); resumed = true; if (verifiedPending) finishAuth(); if (access()) { unshield(); onUnlocked(); } else { shield(); if (skipPrompt) skipPrompt = false; } }
    /**
     * Subclass hook, called on every resume with access granted and after a successful unlock.
     */
    protected void onUnlocked() {}

    private void shield() {
        // Keeps at most one overlay attached.
        if (shield != null) return;
        ViewGroup root = findViewById(android.R.id.content);
        // Content is made INVISIBLE rather than removed, so it keeps its layout and unshield can
        // restore it.
        for (int index = 0; index < root.getChildCount(); index++) root.getChildAt(index).setVisibility(View.INVISIBLE);
        LinearLayout view = new LinearLayout(this); view.setOrientation(LinearLayout.VERTICAL); view.setGravity(Gravity.CENTER); view.setPadding(36, 36, 36, 36); view.setBackgroundColor(Appearance.light(this) ? 0xFFF4F5FC : 0xFF0B101B);
        TextView title = new TextView(this); title.setText("Вход в Orion Auth"); title.setTextColor(Appearance.light(this) ? 0xFF202538 : Color.WHITE); title.setTextSize(26); view.addView(title);
        TextView description = new TextView(this); description.setText("Выберите удобный способ подтверждения входа"); description.setTextSize(14); description.setGravity(Gravity.CENTER); description.setTextColor(Appearance.light(this) ? 0xFF626D83 : 0xFF8F9BB2); description.setPadding(0, 24, 0, 40); view.addView(description);
        Button biometric = new Button(this); biometric.setText("Войти по отпечатку"); biometric.setAllCaps(false); styleLoginButton(biometric, true); view.addView(biometric);
        biometric.setOnClickListener(button -> {
            // Clears any earlier flow, including its authenticating flag, so authenticate does not
            // return early.
            resetAttempt();
            authenticate(() -> { vault().unlocked = true; unshield(); onUnlocked(); });
        });
        Button screenLock = new Button(this); screenLock.setText("Пароль / PIN телефона"); screenLock.setAllCaps(false); styleLoginButton(screenLock, false); view.addView(screenLock);
        screenLock.setOnClickListener(button -> {
            resetAttempt();
            // credential returns at once unless authenticating is true, so the flag and the
            // runnable are set before calling it.
            authenticating = true;
            authSuccess = () -> { vault().unlocked = true; unshield(); onUnlocked(); };
            credential();
        });
        shield = view;
        root.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void styleLoginButton(Button button, boolean primary) {
        // Sizes are in dp times density; at density 2.0 the button is 116 px tall with a 24 px top
        // margin and a 36 px corner radius.
        boolean light = Appearance.light(this); float density = getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable(); background.setColor(primary ? (light ? 0xFF5550B8 : 0xFF9EAAFF) : (light ? 0xFFE8E6FB : 0xFF29324A)); background.setCornerRadius(18f * density);
        // Clearing the tint list keeps the theme from recolouring the custom background.
        button.setBackgroundTintList(null); button.setBackground(background); button.setTextColor(primary ? (light ? Color.WHITE : 0xFF0B101B) : (light ? 0xFF5550B8 : 0xFFB5BEFF)); button.setTextSize(16);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (58 * density)); layout.topMargin = (int) (12 * density); button.setLayoutParams(layout);
    }

    /**
     * Removes the overlay if present and makes every content child visible again.
     */
    private void unshield() { ViewGroup root = findViewById(android.R.id.content); if (shield != null) { root.removeView(shield); shield = null; } for (int index = 0; index < root.getChildCount(); index++) root.getChildAt(index).setVisibility(View.VISIBLE); }

    protected void authenticate(Runnable onSuccess) {
        if (authenticating) return;
        KeyguardManager keyguard = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // Without a secure lock screen neither prompt can work, so the user is sent to security
        // settings and authenticating stays false.
        if (!keyguard.isDeviceSecure()) { new AlertDialog.Builder(this).setMessage("Сначала установите PIN, пароль или графический ключ блокировки телефона в настройках Android.").setPositiveButton("Настройки", (dialog, which) -> startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS))).setNegativeButton("Отмена", null).show(); return; }
        authenticating = true;
        authSuccess = onSuccess;
        final int token = ++attempt;
        if (Build.VERSION.SDK_INT >= 28) {
            BiometricPrompt.Builder builder = new BiometricPrompt.Builder(this).setTitle("Вход в Orion Auth").setSubtitle("Подтвердите, что это вы");
            // API 30+ allows strong biometrics or the device credential in one prompt, API 29 uses
            // the older credential flag, and API 28 needs a negative button, which leads to
            // credential.
            if (Build.VERSION.SDK_INT >= 30) builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
            else if (Build.VERSION.SDK_INT >= 29) builder.setDeviceCredentialAllowed(true);
            else builder.setNegativeButton("Код телефона", getMainExecutor(), (dialog, which) -> credential());
            // Kept in the field so resetAttempt and onDestroy can cancel the prompt.
            cancellation = new CancellationSignal(); builder.build().authenticate(cancellation, getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                // The negative button ends the attempt quietly. A user or system cancel also sets
                // skipPrompt, and any other error falls back to the device credential.
                @Override public void onAuthenticationError(int code, CharSequence message) { if (token != attempt) return; if (code == BiometricPrompt.BIOMETRIC_ERROR_NEGATIVE_BUTTON) { authenticating = false; authSuccess = null; } else if (code == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED || code == BiometricPrompt.BIOMETRIC_ERROR_CANCELED) { skipPrompt = true; authenticating = false; authSuccess = null; } else credential(); }
                @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) { if (token == attempt) complete(); }
            });
        } else {
            FingerprintManager manager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
            // With no usable fingerprint the flow goes straight to the device credential;
            // authenticating is already true, so credential proceeds.
            if (manager == null || !manager.isHardwareDetected() || !manager.hasEnrolledFingerprints()) { credential(); return; }
            CancellationSignal scan = cancellation = new CancellationSignal();
            // Both the button and a cancel stop the scan; only the button continues to the device
            // credential. The dialog keeps its own signal, because onStop clears the field and
            // leaves the dialog open.
            AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Приложите палец").setMessage("Или используйте код блокировки телефона.").setNegativeButton("Код телефона", (sheet, which) -> { scan.cancel(); credential(); }).setOnCancelListener(sheet -> { authenticating = false; authSuccess = null; scan.cancel(); }).create();
            dialog.show();
            manager.authenticate(null, cancellation, 0, new FingerprintManager.AuthenticationCallback() {
                // A canceled scan is ignored because the dialog's button and cancel listener
                // already handled it; any other error closes the dialog and falls back to the
                // device credential.
                @Override public void onAuthenticationError(int code, CharSequence message) { if (token != attempt) return; if (code != FingerprintManager.FINGERPRINT_ERROR_CANCELED) { dialog.dismiss(); credential(); } }
                @Override public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) { if (token != attempt) return; dialog.dismiss(); complete(); }
            }, null);
        }
    }

    /**
     * Moves the current flow to the device credential. resetAttempt cancels any running prompt and
     * clears authSuccess, so the runnable is saved first and restored afterwards.
     */
    private void credential() {
        if (!authenticating) return;
        Runnable success = authSuccess;
        resetAttempt();
        authSuccess = success;
        authenticating = true;
        credentialActive = true;
        final int token = ++attempt;
        try {
            // API 30+ shows a credential-only BiometricPrompt; older versions launch the
            // confirm-credential activity and get the answer in onActivityResult.
            if (Build.VERSION.SDK_INT >= 30) {
                cancellation = new CancellationSignal();
                new BiometricPrompt.Builder(this)
                        .setTitle("Вход по коду телефона")
                        .setSubtitle("Введите PIN, пароль или графический ключ телефона")
                        .setAllowedAuthenticators(BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                        .build()
                        .authenticate(cancellation, getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                            @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                                if (token != attempt) return;
                                credentialActive = false; complete();
                            }
                            @Override public void onAuthenticationError(int code, CharSequence message) {
                                if (token != attempt) return;
                                // Any error ends the flow; cancels and the negative button stay
                                // silent, and other errors are shown as a toast.
                                credentialActive = false; skipPrompt = true; resetAttempt();
                                if (code == BiometricPrompt.BIOMETRIC_ERROR_CANCELED || code == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED || code == BiometricPrompt.BIOMETRIC_ERROR_NEGATIVE_BUTTON) return;
                                Toast.makeText(SecureActivity.this, message, Toast.LENGTH_LONG).show();
                            }
                        });
                return;
            }
            KeyguardManager keyguard = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            Intent intent = keyguard.createConfirmDeviceCredentialIntent("Вход в Orion Auth", "Введите код блокировки телефона");
            // A null intent means no secure lock screen; throwing sends it to the same failure
            // path as any other exception.
            if (intent == null) throw new IllegalStateException();
            startActivityForResult(intent, REQ_DEVICE_CREDENTIAL);
        } catch (Exception error) {
            // A failure to open either prompt ends the flow and tells the user to check the screen
            // lock.
            credentialActive = false; skipPrompt = true; resetAttempt();
            Toast.makeText(this, "Не удалось открыть ввод кода. Проверьте блокировку экрана в настройках Android.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * After finishing or destruction the result is dropped. While paused, success waits in
     * verifiedPending until onResume runs finishAuth.
     */
    private void complete() { if (isFinishing() || isDestroyed()) return; authenticating = false; verifiedPending = true; if (resumed) finishAuth(); }
    /**
     * The runnable is cleared before it runs, so a second finishAuth cannot run it again.
     */
    private void finishAuth() { verifiedPending = false; Runnable success = authSuccess; authSuccess = null; vault().unlocked = true; if (success != null) success.run(); }
    @Override protected void onPause() { resumed = false; super.onPause(); }
    /**
     * RESULT_OK completes the flow, and any other result ends it without unlocking.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) { super.onActivityResult(requestCode, resultCode, data); if (requestCode == REQ_DEVICE_CREDENTIAL) { credentialActive = false; if (resultCode == RESULT_OK) complete(); else { skipPrompt = true; authenticating = false; authSuccess = null; } } }
    /**
     * Cancels an outstanding prompt or scan and drops the runnable.
     */
    @Override protected void onDestroy() { if (cancellation != null) cancellation.cancel(); authSuccess = null; super.onDestroy(); }


    /**
     * Marks the dialog window FLAG_SECURE and keeps it in dialogs until it is dismissed; the
     * dismiss listener replaces any set earlier.
     */
    protected <D extends Dialog> D track(D dialog) { dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); dialogs.add(dialog); dialog.setOnDismissListener(current -> dialogs.remove(dialog)); return dialog; }
    /**
     * Every dialog this builder creates is passed through track.
     */
    protected class SafeDialogBuilder extends AlertDialog.Builder {
        SafeDialogBuilder(Context context) { super(context); }
        @Override public AlertDialog create() { return track(super.create()); }
    }

    /**
     * The increment invalidates outstanding tokens, and the signal is cleared from the field
     * before it is cancelled.
     */
    private void resetAttempt() { attempt++; CancellationSignal finished = cancellation; cancellation = null; authenticating = false; authSuccess = null; verifiedPending = false; if (finished != null) finished.cancel(); }

    /**
     * The loop runs over a copy, because each dismiss fires the listener that removes the dialog
     * from dialogs.
     */
    @Override protected void onStop() { super.onStop(); if (!credentialActive) resetAttempt(); if (vault().enabled()) { for (Dialog dialog : new ArrayList<>(dialogs)) dialog.dismiss(); dialogs.clear(); } }
}
