/*
 * Shows the About screen: a title bar cut down to a back button and a fixed title, plus a label
 * with the package version.
 */
package com.lornerel.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornerel.BaseActivity;
import com.lornerel.R;
import com.lornerel.util.SpocketHelper;

public class AboutActivity extends BaseActivity {

    private ImageView iv_top_left;
    private LinearLayout iv_top_left2;
    private ImageView iv_top_right;
    private TextView top_title;
    private LinearLayout top_title2;
    TextView tv_version_info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls in the two init methods, or those
        // calls return null.
        this.setContentView(R.layout.activity_about);
        initTopView();
        initView();
    }

    private void initTopView() {
        iv_top_left = (ImageView) findViewById(R.id.iv_top_left);
        iv_top_left2 = (LinearLayout) findViewById(R.id.iv_top_left2);
        iv_top_left.setVisibility(View.VISIBLE);
        // The shared header has two variants for each slot; hiding the alternate layouts leaves
        // the plain icon and the text title.
        iv_top_left2.setVisibility(View.GONE);

        top_title = (TextView) findViewById(R.id.top_title);
        top_title2 = (LinearLayout) findViewById(R.id.top_title2);
        top_title.setVisibility(View.VISIBLE);
        top_title2.setVisibility(View.GONE);
        top_title.setText("关于");

        iv_top_right = (ImageView) findViewById(R.id.iv_top_right);
        iv_top_right.setVisibility(View.GONE);

        iv_top_left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closing goes through the base class's myfinish rather than calling finish
                // directly.
                myfinish();
            }
        });

    }

    private void initView() {
        tv_version_info = (TextView) findViewById(R.id.tv_version_info);
        // The label is a fixed prefix followed by the version string that SpocketHelper reports
        // for this package.
        tv_version_info.setText("咚咚   版本" + SpocketHelper.getPackageVersion(this));

    }
}
