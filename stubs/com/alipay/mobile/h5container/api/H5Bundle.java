// Stand-in for the H5 container's page bundle: the page parameters ("url", "dt" title, ...).
package com.alipay.mobile.h5container.api;

import android.os.Bundle;

public class H5Bundle {

    private Bundle params = new Bundle();

    public void setParams(Bundle params) {
        this.params = params == null ? new Bundle() : params;
    }

    public Bundle getParams() {
        return params;
    }
}
