/*
 * Three-choice dialog: take a photo, pick from the gallery, or cancel. Every tap dismisses it
 * first; the two choices start an activity for result on the hosting Activity, so the outcome
 * arrives in that Activity's onActivityResult with VAR.PHOTO_HRAPH or VAR.PHOTO_ALBUM.
 */
package com.lornerel.dialog;

import java.io.File;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.lornerel.R;
import com.lornerel.util.VAR;

/**
 * 选择头像：拍照、相册、取消
 */
public class SelectPhotoDialog extends BaseDialog implements View.OnClickListener {

    private Activity mActivity;
    private File mFile; // 拍照保存路径

    public SelectPhotoDialog(Context context, int theme, File file) {
        super(context, theme);
        // The context must be an Activity, or this cast throws ClassCastException.
        mActivity = (Activity) context;
        mFile = file;
        setContentView(R.layout.addphotos);
        findViewById(R.id.tv_NowFilming).setOnClickListener(this);
        findViewById(R.id.tv_Album).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        switch (v.getId()) {
        case R.id.tv_NowFilming:
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes the photo into mFile, so the caller reads that file rather than
            // the result intent's data.
            camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mFile));
            mActivity.startActivityForResult(camera, VAR.PHOTO_HRAPH);
            break;
        case R.id.tv_Album:
            mActivity.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                    VAR.PHOTO_ALBUM);
            break;
        }
    }
}
