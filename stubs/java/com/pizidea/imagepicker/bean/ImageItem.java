/* Stand-in for the in-house copy of AndroidImagePicker (not served): one picked file. */
package com.pizidea.imagepicker.bean;

import java.io.Serializable;

public class ImageItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Absolute path of a local file. */
    public String path;
    public String name;
    /** Pick time, in milliseconds since the epoch. */
    public long time;

    public ImageItem(String path, String name, long time) {
        this.path = path;
        this.name = name;
        this.time = time;
    }
}
