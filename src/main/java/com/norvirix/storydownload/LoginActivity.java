/*
 * Entry screen that either goes straight to the user list when a stored flag reads "true", or
 * shows two buttons that open the web login screen. On the direct path it copies the saved cookie,
 * csrf token, user id and session id from preferences into InstaProcess before starting UserList.
 * The static loginActivity field lets other code reach the live instance.
 */
package com.norvirix.storydownload;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

public class LoginActivity extends AppCompatActivity {


    TextView txtLogin, txtLoginFb;
    String loginValue;
    /**
     * Holds the most recently created instance until that activity is destroyed.
     */
    public static Activity loginActivity;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        loginActivity = this;
        // The "value" preference holds the login flag that is compared with "true" below.
        loginValue = Helper.getStringPreference(this,"value");
        initview();
        Typeface custom_font = Typeface.createFromAsset(getAssets(),  "billabong.ttf");
        TextView title_txt = (TextView) findViewById(R.id.title_txt);

        title_txt.setTypeface(custom_font);
        if (loginValue.equals("true")){
            InstaProcess.setCookies(Helper.getStringPreference(this, "cooki") );
            // setCsrf gets null as its second argument here.
            InstaProcess.setCsrf(Helper.getStringPreference(this,"csrf"),null);
            InstaProcess.setDs_user_id(Helper.getStringPreference(this,"userid"));
            InstaProcess.setSessionId(Helper.getStringPreference(this,"sessionid"));

            Intent i = new Intent(this, UserList.class);
            // finish runs before startActivity, so this screen is no longer on the back stack
            // beneath the list.
            finish();
            startActivity(i);
            overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the reference only if it still points to this instance, so destroying an older
        // instance cannot wipe a newer one's reference.
        if (loginActivity == this)
            loginActivity = null;
        super.onDestroy();
    }

    private void initview(){
        getSupportActionBar().hide();
        txtLogin = (TextView) findViewById(R.id.txt_login);
        txtLoginFb = (TextView) findViewById(R.id.txt_login_fb);

        // Both buttons do the same thing: open LoginWithFB with a left slide and close this
        // screen.
        txtLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LoginActivity.this, LoginWithFB.class));
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                finish();

            }
        });

        txtLoginFb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LoginActivity.this, LoginWithFB.class));
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                finish();

            }
        });
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();
    }

}
