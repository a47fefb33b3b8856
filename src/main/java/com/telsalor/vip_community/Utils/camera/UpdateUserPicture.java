/*
 * An activity that on creation shows the activity_empty layout and stores itself in two fields,
 * once as UpdateUserPicture and once as Context.
 */
package com.telsalor.vip_community.Utils.camera;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.telsalor.vip_community.R;

public class UpdateUserPicture extends AppCompatActivity {

    private UpdateUserPicture updateUserPicture;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);


        updateUserPicture = this;
        context = this;
    }
}
