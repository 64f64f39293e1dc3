// Stand-in for the multimedia SDK's display options: scale type and the drawable shown while loading.
package com.alipay.android.phone.mobilecommon.multimedia.graphics.load;

import android.graphics.drawable.Drawable;

import com.alipay.android.phone.mobilecommon.multimedia.graphics.data.CutScaleType;

public class DisplayImageOptions {

    public final CutScaleType scaleType;
    public final Drawable imageOnLoading;

    private DisplayImageOptions(Builder builder) {
        scaleType = builder.scaleType;
        imageOnLoading = builder.imageOnLoading;
    }

    public static class Builder {
        private CutScaleType scaleType = CutScaleType.NONE;
        private Drawable imageOnLoading;

        public Builder imageScaleType(CutScaleType scaleType) {
            this.scaleType = scaleType;
            return this;
        }

        public Builder showImageOnLoading(Drawable drawable) {
            this.imageOnLoading = drawable;
            return this;
        }

        public DisplayImageOptions build() {
            return new DisplayImageOptions(this);
        }
    }
}
