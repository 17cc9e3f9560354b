package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.GenericFileProvider;

import java.io.File;

/**
 * Takes one photo with the camera and hands back its path as resultFilePath; a cancelled capture
 * gives RESULT_CANCELED.
 */
public class FullscreenCameraCaptureActivity extends BaseActivity {
    private File photo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.getString("photoPath") != null) {
            photo = new File(savedInstanceState.getString("photoPath"));
            return;
        }
        File folder = new File(getExternalFilesDir(null), "camera");
        folder.mkdirs();
        photo = new File(folder, System.currentTimeMillis() + ".jpg");
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.putExtra(MediaStore.EXTRA_OUTPUT, GenericFileProvider.getUriForFile(this, getPackageName() + ".my.package.name.provider", photo));
        capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(capture, 1);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (photo != null) {
            outState.putString("photoPath", photo.getAbsolutePath());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && photo.length() > 0) {
            setResult(RESULT_OK, new Intent().putExtra("resultFilePath", photo.getAbsolutePath()));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
