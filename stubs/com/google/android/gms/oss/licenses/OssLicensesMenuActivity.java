package com.google.android.gms.oss.licenses;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in for OssLicensesMenuActivity (com.google.android.gms:play-services-oss-licenses, not
 * served here): the screen that lists the open-source licences of the libraries the app uses. The
 * real one reads the list that its Gradle plugin writes into res/raw; this one shows the licences
 * of the libraries this build links, as plain text.
 */
public class OssLicensesMenuActivity extends AppCompatActivity {

    private static final String LICENSES =
            "AndroidX (AppCompat, Core, Fragment, Preference, RecyclerView, Room, Biometric, ...)\nApache License 2.0\n\n"
            + "Material Components for Android\nApache License 2.0\n\n"
            + "Gson\nApache License 2.0\n\n"
            + "RxJava 2\nApache License 2.0\n\n"
            + "Butter Knife\nApache License 2.0\n\n"
            + "Android-Next (com.mcxiaoke.next)\nApache License 2.0\n\n"
            + "FastCSV\nApache License 2.0\n\n"
            + "pinyin4j\nBSD License\n";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Open source licenses");
        TextView text = new TextView(this);
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setText(LICENSES);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
