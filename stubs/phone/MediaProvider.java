// Stands in for the phone's media store (authority "media"): the images inserted into it, each kept in a file of its own.
package phone;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Images.Media;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaProvider extends TableProvider {
    public MediaProvider() {
        super(Media.DATA, Media.MIME_TYPE, Media.WIDTH, Media.HEIGHT, Media.DATE_MODIFIED);
    }

    // An image inserted without a file gets one in the pictures folder, written through openFile.
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (!row.containsKey(Media.DATA)) {
            File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            row.put(Media.DATA, new File(pictures, "IMG_" + System.nanoTime() + ".jpg").getPath());
        }
        return super.insert(uri, row);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = query(uri, new String[]{Media.DATA}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            File file = new File(cursor.getString(0));
            file.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
    }
}
