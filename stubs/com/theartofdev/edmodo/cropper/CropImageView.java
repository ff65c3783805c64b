/*
 * Stand-in for Android-Image-Cropper (com.theartofdev.edmodo:android-image-cropper, package
 * com.theartofdev.edmodo.cropper), which is not served: written from the app's callers with only
 * the members they use. Here only the crop shape the builder takes.
 */
package com.theartofdev.edmodo.cropper;

/**
 * Holds the crop shape enum of the library's crop view. The stand-in's crop screen has no view of
 * its own: it crops at once (see CropImageActivity).
 */
public class CropImageView {

    /** The shape of the cropping window. The stand-in writes a rectangular image for both. */
    public enum CropShape {
        RECTANGLE,
        OVAL
    }
}
