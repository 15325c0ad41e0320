// Stand-in for the image library's bitmap format option.
package com.bumptech.glide.load;

public enum DecodeFormat {
    PREFER_ARGB_8888
}
