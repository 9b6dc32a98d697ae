package ru.fenvedor.totr;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The launcher screen: turns a Base32 secret into the current code, behind the shield.
 */
public class MainActivity extends SecureActivity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout view = new LinearLayout(this); view.setOrientation(LinearLayout.VERTICAL); view.setPadding(36, 36, 36, 36);
        EditText secret = new EditText(this); secret.setHint("Секрет Base32"); view.addView(secret);
        Button show = new Button(this); show.setText("Показать код"); show.setAllCaps(false); view.addView(show);
        TextView code = new TextView(this); code.setTextSize(40); code.setGravity(Gravity.CENTER); view.addView(code);
        // A refused secret shows decode's own message. The dialog is tracked, so it stays out of
        // screenshots and closes when the app goes to the background.
        show.setOnClickListener(button -> {
            try { code.setText(Totp.code(Totp.decode(secret.getText().toString()), System.currentTimeMillis() / 1000, 30, 6, "SHA1")); }
            catch (Exception error) { new SafeDialogBuilder(this).setMessage(error.getMessage()).setPositiveButton("Закрыть", null).show(); }
        });
        // Set last, so the shield covers the finished content while the vault is locked.
        setContentView(view);
    }
}
