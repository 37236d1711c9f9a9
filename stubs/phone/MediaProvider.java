// Stands in for the phone's media store (authority "media"): the images inserted into it.
package phone;

import android.provider.MediaStore.Images.Media;

public class MediaProvider extends TableProvider {
    public MediaProvider() {
        super(Media.DATA, Media.MIME_TYPE, Media.WIDTH, Media.HEIGHT, Media.DATE_MODIFIED);
    }
}
