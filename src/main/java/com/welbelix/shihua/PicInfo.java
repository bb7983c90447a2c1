/*
 * Holds a thumbnail address and an original picture address.
 */
package com.welbelix.shihua;

public class PicInfo {
    public String thumbURL;
    public String origURL;
}
