package me.alnerix.imaging;

/**
 * The gallery under the name ImageRouter.openGallery starts.
 */
public class IMGGalleryActivity extends IMGGalleryActivity2 {
}
