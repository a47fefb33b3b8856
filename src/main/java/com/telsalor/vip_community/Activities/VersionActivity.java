/*
 * Shows the latest app version, passed in the "version" extra, next to the installed
 * BuildConfig.VERSION_NAME. Both are prefixed with "v". Its single button opens the update address
 * from the url_update string resource with an ACTION_VIEW intent. The system picks the app that
 * handles it.
 */
package com.telsalor.vip_community.Activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.telsalor.vip_community.BuildConfig;
import com.telsalor.vip_community.R;
import com.telsalor.vip_community.Utils.database.vipDatabase;

public class VersionActivity extends AppCompatActivity {
    private Context mContext;

    // Activities
    private VersionActivity versionActivity;

    // Database
    private vipDatabase sqlDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_version);

        // mContext
        mContext = this;

        // Database
        sqlDB = new vipDatabase(this);

        // Activity
        versionActivity = this;

        // Get Last Version
         String lastVersion = getIntent().getStringExtra("version");
         ((TextView)findViewById(R.id.last_version)).setText("v" + lastVersion);

        // Current Version
        ((TextView)findViewById(R.id.device_version)).setText("v" + BuildConfig.VERSION_NAME);

        // Update
        TextView update = findViewById(R.id.accept);
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The address is read from resources on each tap.
                intent.setData(Uri.parse(mContext.getResources().getString(R.string.url_update)));
                startActivity(intent);
            }
        });
    }

    // onBackPressed
    @Override
    public void onBackPressed() {
        // Back only closes this screen and does not start any other activity.
        versionActivity.finish();
    }
}
