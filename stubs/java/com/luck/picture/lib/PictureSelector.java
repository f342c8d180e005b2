// Stand-in for PictureSelector 2.x (com.luck.picture.lib), which no registry serves at this API:
// only the members this app calls.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks pictures through Android's own picker (or camera): see PictureSelectionModel.forResult.
 * The activity then gets onActivityResult with the request code, and obtainMultipleResult reads
 * the pictures out of the result, each copied to a local file.
 */
public final class PictureSelector {

    private static final String TAG = "PictureSelector";

    /** The selection that the picker now open was started with. */
    static PictureSelectionModel pending;

    private final Activity activity;

    private PictureSelector(Activity activity) {
        this.activity = activity;
    }

    public static PictureSelector create(Activity activity) {
        return new PictureSelector(activity);
    }

    /** Picks from the pictures on the device. */
    public PictureSelectionModel openGallery(int mimeType) {
        // mimeType is ignored here, while PictureSelector's openGallery limits the gallery to the
        // kind of media it names.
        return new PictureSelectionModel(activity, false);
    }

    /** Takes a new picture with the camera. */
    public PictureSelectionModel openCamera(int mimeType) {
        // mimeType is ignored here, while PictureSelector's openCamera uses it to choose what to
        // capture.
        return new PictureSelectionModel(activity, true);
    }

    /**
     * The pictures of a picker result: the camera's picture, or each picked content/file Uri
     * copied to a local file. In MULTIPLE mode the pictures passed to selectionMedia come first,
     * up to maxSelectNum in all.
     */
    public static List<LocalMedia> obtainMultipleResult(Intent data) {
        ArrayList<LocalMedia> result = new ArrayList<>();
        // The static pending model supplies the result here, whereas PictureSelector's version
        // reads the selection list that its picker puts into the Intent's extras; the copies in
        // the cache folder are also particular to this stub.
        PictureSelectionModel model = pending;
        if (model == null) {
            return result;
        }
        ArrayList<LocalMedia> picked = new ArrayList<>();
        if (model.cameraFile != null) {
            if (model.cameraFile.length() > 0) {
                picked.add(new LocalMedia(model.cameraFile.getAbsolutePath()));
            }
        } else if (data != null) {
            List<Uri> uris = new ArrayList<>();
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    if (clip.getItemAt(i).getUri() != null) uris.add(clip.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            for (int i = 0; i < uris.size(); i++) {
                File copy = copyToLocalFile(model.context, uris.get(i), i);
                if (copy != null) {
                    picked.add(new LocalMedia(copy.getAbsolutePath()));
                }
            }
        }
        if (model.selectionMode == PictureConfig.MULTIPLE && model.selectionMedia != null) {
            result.addAll(model.selectionMedia);
        }
        int max = model.selectionMode == PictureConfig.SINGLE ? 1 : model.maxSelectNum;
        for (LocalMedia media : picked) {
            if (result.size() < max) result.add(media);
        }
        return result;
    }

    private static File copyToLocalFile(Context context, Uri uri, int index) {
        ContentResolver resolver = context.getContentResolver();
        String extension = null;
        String type = resolver.getType(uri);
        if (type != null) {
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        }
        if (extension == null) {
            extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        }
        if (extension == null || extension.isEmpty()) {
            extension = "jpg";
        }
        File dir = new File(context.getCacheDir(), "picture_selector");
        dir.mkdirs();
        File target = new File(dir, "IMG_" + System.currentTimeMillis() + "_" + index + "." + extension);
        try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(target)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return target;
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "cannot read picked picture " + uri, e);
            target.delete();
            return null;
        }
    }
}
