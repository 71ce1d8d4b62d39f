/*
 * Image picker grid over the device's MediaStore images, newest first, where taps toggle paths in
 * the shared Bimp.tempSelectBitmap list, capped at 9. When started with from other than 1 the grid
 * gets an extra first cell that starts the camera for PushRegardsActivity; camera, 0 or 1, is the
 * offset between grid positions and imagePaths. Whether selections survive leaving depends on
 * from: entry with 1 clears them on cancel and opens PushRegardsActivity on confirm, otherwise
 * they are kept and the screen just closes.
 */
package com.lornerel.photo;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.lornerel.BaseActivity;
import com.lornerel.MyApplication;
import com.lornerel.R;
import com.lornerel.activity.PushRegardsActivity;
import com.lornerel.util.Common;
import com.lornerel.util.VAR;

import java.util.ArrayList;

/** 相册选图，选中的图片放入 Bimp.tempSelectBitmap，最多9张 */
public class AlbumActivity extends BaseActivity {

    private GridView myGrid;
    private Button ok_button;
    private AlbumAdapter adapter;
    private ArrayList<String> imagePaths = new ArrayList<String>();
    private int from = 0; // 1：从首页进入
    private int camera; // 1：首格拍照（从发布页进入时），照片交给发布页

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.p_plugin_camera_album);
        from = getIntent().getIntExtra("from", 0);
        // camera is set once here and every position below subtracts it; with camera 1, grid
        // position 3 is imagePaths[2].
        camera = from == 1 ? 0 : 1;

        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media.DATA }, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Rows with a null path are skipped so every image cell has a path.
                if (cursor.getString(0) != null) {
                    imagePaths.add(cursor.getString(0));
                }
            }
            cursor.close();
        }
        // myText shows only when the query returned no paths or no cursor.
        findViewById(R.id.myText).setVisibility(imagePaths.isEmpty() ? View.VISIBLE : View.GONE);

        myGrid = (GridView) findViewById(R.id.myGrid);
        adapter = new AlbumAdapter();
        myGrid.setAdapter(adapter);
        myGrid.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < camera) {
                    // Launched on the static PushRegardsActivity.instance so the photo result
                    // reaches that screen with VAR.TAKE_PICTURE, not this one, which closes right
                    // after.
                    PushRegardsActivity.instance.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                            VAR.TAKE_PICTURE);
                    myfinish();
                    return;
                }
                String path = imagePaths.get(position - camera);
                // Selection is matched by path string; a selected path is removed even when 9 are
                // chosen, while a new one at 9 only shows the tip.
                int index = indexOf(path);
                if (index >= 0) {
                    Bimp.tempSelectBitmap.remove(index);
                } else if (Bimp.tempSelectBitmap.size() < 9) {
                    ImageItem item = new ImageItem();
                    item.setImagePath(path);
                    Bimp.tempSelectBitmap.add(item);
                } else {
                    Common.tip(AlbumActivity.this, "最多只能选择9张图片");
                }
                // Redraws the check marks and the count label after any tap, including a refused
                // one.
                adapter.notifyDataSetChanged();
                showCount();
            }
        });

        ok_button = (Button) findViewById(R.id.ok_button);
        showCount();
        ok_button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (from == 1) {
                    // Confirm from the home entry hands the selections to a new
                    // PushRegardsActivity and closes with plain finish, without myfinish's slide.
                    startActivity(new Intent(AlbumActivity.this, PushRegardsActivity.class).putExtra("from", PushRegardsActivity.FROM_MIAN_PIC));
                    finish();
                } else {
                    myfinish();
                }
            }
        });

        findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel goes through onBackPressed so it follows the same from rule.
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // 从首页进入时取消即放弃所选图片；从发布页进入时保留
        if (from == 1) {
            Bimp.tempSelectBitmap.clear();
        }
        myfinish();
    }

    private void showCount() {
        ok_button.setText("完成(" + Bimp.tempSelectBitmap.size() + "/9)");
    }

    private int indexOf(String path) {
        // Linear scan of the shared list; -1 when the path is not selected.
        for (int i = 0; i < Bimp.tempSelectBitmap.size(); i++) {
            if (path.equals(Bimp.tempSelectBitmap.get(i).getImagePath())) {
                return i;
            }
        }
        return -1;
    }

    private class AlbumAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return imagePaths.size() + camera;
        }

        @Override
        public Object getItem(int position) {
            // The camera cell has no item, so null is returned for it.
            return position < camera ? null : imagePaths.get(position - camera);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.p_plugin_camera_select_imageview, parent, false);
                holder = new ViewHolder();
                holder.image_view = (ImageView) convertView.findViewById(R.id.image_view);
                holder.choosedbt = (ImageView) convertView.findViewById(R.id.choosedbt);
                holder.camera = convertView.findViewById(R.id.ll_camera);
                ViewGroup.LayoutParams params = holder.image_view.getLayoutParams();
                // Thumbnails are squares a quarter of the screen width wide, sized once when the
                // row is inflated.
                params.width = mScreenWidth / 4;
                params.height = mScreenWidth / 4;
                holder.image_view.setLayoutParams(params);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // A recycled cell may have been the camera cell or shown another image, so visibility
            // and the drawable are reset on every bind.
            holder.camera.setVisibility(position < camera ? View.VISIBLE : View.GONE);
            holder.image_view.setImageDrawable(null);
            if (position < camera) {
                holder.choosedbt.setVisibility(View.GONE);
                return convertView;
            }
            String path = imagePaths.get(position - camera);
            // display tags the view with this path, so a late result for the cell's previous path
            // is dropped.
            MyApplication.finalbitmap.display(holder.image_view, path);
            holder.choosedbt.setVisibility(indexOf(path) >= 0 ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }

    private class ViewHolder {
        ImageView image_view;
        ImageView choosedbt;
        View camera;
    }
}
