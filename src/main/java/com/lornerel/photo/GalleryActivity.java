/*
 * Pages through the shared picked-image list, one page per image, and lets the user remove the
 * visible image. The adapter reads Bimp.tempSelectBitmap on every call. Removing an entry and then
 * calling notifyDataSetChanged therefore rebuilds the pages from the current list. The screen
 * closes on the back or send button, or once the list becomes empty.
 */
package com.lornerel.photo;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lornerel.BaseActivity;
import com.lornerel.R;

/** 浏览已选图片，可删除 */
public class GalleryActivity extends BaseActivity {

    private ViewPagerFixed pager;
    private PagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.p_plugin_camera_gallery);

        pager = (ViewPagerFixed) findViewById(R.id.gallery01);
        adapter = new PagerAdapter() {

            @Override
            public int getCount() {
                return Bimp.tempSelectBitmap.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getItemPosition(Object object) {
                // POSITION_NONE makes the pager drop and recreate every page on
                // notifyDataSetChanged, so a removed image's page does not stay on screen.
                return POSITION_NONE;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(GalleryActivity.this);
                // getBitmap decodes from the file path the first time it is called, so creating a
                // page may decode an image on the UI thread.
                image.setImageBitmap(Bimp.tempSelectBitmap.get(position).getBitmap());
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        };
        pager.setAdapter(adapter);
        // The "ID" extra picks the starting page; without it the first image shows.
        pager.setCurrentItem(getIntent().getIntExtra("ID", 0));

        OnClickListener close = new OnClickListener() {

            @Override
            public void onClick(View v) {
                myfinish();
            }
        };
        findViewById(R.id.gallery_back).setOnClickListener(close);
        findViewById(R.id.send_button).setOnClickListener(close);
        findViewById(R.id.gallery_del).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The size check keeps remove from running on an empty list. getCurrentItem is the
                // list index of the visible image.
                if (Bimp.tempSelectBitmap.size() > 0) {
                    Bimp.tempSelectBitmap.remove(pager.getCurrentItem());
                }
                // After the last image is deleted there is nothing left to show, so the screen
                // closes instead of refreshing.
                if (Bimp.tempSelectBitmap.isEmpty()) {
                    myfinish();
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }
}
