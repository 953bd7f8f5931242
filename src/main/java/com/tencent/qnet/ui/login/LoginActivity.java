/*
 * Decides in onCreate whether to skip the form, based on LoginManager. On a valid name it stores
 * the name and hands over to MainActivity, finishing itself either way.
 */
package com.tencent.qnet.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.tencent.qnet.R;
import com.tencent.qnet.ui.MainActivity;
import com.tencent.qnet.ui.login.manager.LoginManager;

/**
 * The launcher. With a user signed in it goes straight on to MainActivity; otherwise it asks for a
 * user name.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before setContentView, so a signed-in user never sees the form.
        if (LoginManager.isLoggedIn(this)) {
            openMain();
            return;
        }

        setContentView(R.layout.activity_login);
        final EditText txtUserName = findViewById(R.id.login_user_name);
        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is trimmed, so a name of only spaces counts as empty and is refused
                // with a toast.
                String name = txtUserName.getText().toString().trim();
                if (name.isEmpty()) {
                    Toast.makeText(LoginActivity.this, R.string.msg_login_empty_name, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The name is stored before MainActivity starts, so MainActivity reads the new
                // user.
                LoginManager.logIn(LoginActivity.this, name);
                openMain();
            }
        });
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes this screen from the back stack, so Back from MainActivity does not
        // return to it.
        finish();
    }
}
