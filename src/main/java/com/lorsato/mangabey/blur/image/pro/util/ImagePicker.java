package com.lorsato.mangabey.blur.image.pro.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;

/**
 * Asks the permissions that picking and saving need, and starts the camera (100) and the gallery
 * (101). The results come back to the screens' onRequestPermissionsResult and onActivityResult.
 */
public class ImagePicker {
    private static ImagePicker instance;
    private Uri imageUri;
    private Intent galleryIntent;

    public static synchronized ImagePicker getInstance() {
        if (instance == null) {
            instance = new ImagePicker();
        }
        return instance;
    }

    /** True when camera and storage are granted; else asks both under 104, storage first. */
    public boolean checkCameraPermission(Activity activity) {
        return check(activity, 104, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /** Storage for reading a picked picture; asks under 105. */
    public boolean checkGalleryPermission(Activity activity) {
        return check(activity, 105, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Storage for saving; asks under 102. */
    public boolean checkStoragePermission(Activity activity) {
        return check(activity, 102, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private boolean check(Activity activity, int requestCode, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return false;
            }
        }
        return true;
    }

    public void startGallery(Activity activity, Intent intent) {
        galleryIntent = intent;
        activity.startActivityForResult(intent, 101);
    }

    /** The last gallery intent, or a picture picker when none was started yet. */
    public Intent getGalleryIntent() {
        if (galleryIntent == null) {
            galleryIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        }
        return galleryIntent;
    }

    /** Starts the camera with a new file in the pictures folder as its output. */
    public void openCamera(Activity activity) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        imageUri = Uri.fromFile(new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg"));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        activity.startActivityForResult(intent, 100);
    }

    public Uri getImageUri() {
        return imageUri;
    }
}
