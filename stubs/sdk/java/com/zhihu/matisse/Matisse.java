// Stand-in for the image picker's entry point: from(activity).choose(types)... opens the system's
// image picker; obtainResult lists the Uris it chose.
package com.zhihu.matisse;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Matisse {

    private Activity activity;

    private Matisse(Activity activity) {
        this.activity = activity;
    }

    public static Matisse from(Activity activity) {
        return new Matisse(activity);
    }

    public SelectionCreator choose(Set<MimeType> mimeTypes) {
        return new SelectionCreator(activity, mimeTypes);
    }

    /**
     * Reads the picked Uris from the intent's data and ClipData, as the system picker returns
     * them, not from Matisse's own result extra.
     */
    public static List<Uri> obtainResult(Intent data) {
        List<Uri> uriList = new ArrayList<>();
        if (data.getData() != null)
            uriList.add(data.getData());
        ClipData clipData = data.getClipData();
        if (clipData != null)
            for (int i = 0; i < clipData.getItemCount(); i++) {
                Uri uri = clipData.getItemAt(i).getUri();
                if (uri != null && !uriList.contains(uri))
                    uriList.add(uri);
            }
        return uriList;
    }
}
