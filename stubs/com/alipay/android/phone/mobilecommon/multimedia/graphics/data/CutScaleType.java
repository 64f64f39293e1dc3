// Stand-in for the multimedia SDK's scale types: NONE keeps the ImageView's own scale type.
package com.alipay.android.phone.mobilecommon.multimedia.graphics.data;

public enum CutScaleType {
    NONE
}
