/*
 * Shows a screen whose only action is a back button, which opens Main3Activity and then finishes
 * this activity.
 */
package com.dorvodex.usbcamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class BackActivity extends Activity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.back_activy);
        Button btn =  (Button) findViewById(R.id.id_btn_back);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BackActivity.this.startActivity(new Intent(BackActivity.this,Main3Activity.class));
                // Finishing right after the start takes this screen off the back stack, so the
                // system back key does not return to it.
                BackActivity.this.finish();
            }
        });
    }
}
