/*
 * Turns a Bitmap or a picked Uri into a file on disk. copyImageFile writes a JPEG into the app's
 * picture directory. getFilePath tries three sources in turn: a file Uri's own path, then the
 * provider's data column, then a copy of the content in the cache directory. Both methods return
 * null when writing fails.
 */
package xyz.welrara.tibet.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 文件工具：保存图片，取得文件选择器返回的Uri的路径
 */
public class FileUtil {
    /**
     * 把图片存为应用图片目录下的JPEG文件，失败返回null
     */
    public static File copyImageFile(Context context, Bitmap bitmap) {
        // getExternalFilesDir returns null when external storage is unavailable, so internal files
        // storage is used instead.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        // A random UUID name keeps repeated saves from overwriting one another.
        File file = new File(dir, UUID.randomUUID() + ".jpeg");
        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            // compress reports an encoding failure by returning false rather than throwing, hence
            // the flag check below.
            boolean success = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.close();
            if (success) {
                return file;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached on a false compress or an IOException; the partial file is removed so no empty
        // or truncated image is left behind.
        file.delete();
        return null;
    }

    /**
     * 文件Uri返回其路径；否则返回提供者给出的文件路径；否则复制到缓存目录（用文件的显示名），失败返回null
     */
    public static String getFilePath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        ContentResolver contentResolver = context.getContentResolver();
        String path = null;
        String name = null;
        // A null projection returns every column, and getColumnIndex gives -1 for an absent one,
        // so each lookup is guarded.
        Cursor cursor = contentResolver.query(uri, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (dataIndex >= 0) {
                    path = cursor.getString(dataIndex);
                }
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex >= 0) {
                    name = cursor.getString(nameIndex);
                }
            }
            cursor.close();
        }
        // A provider path wins over copying. Otherwise the content is copied under its display
        // name, so two picks with the same name share one cache file.
        if (path != null) {
            return path;
        }
        try {
            File file = new File(context.getCacheDir(), name);
            InputStream inputStream = contentResolver.openInputStream(uri);
            OutputStream outputStream = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.close();
            inputStream.close();
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
