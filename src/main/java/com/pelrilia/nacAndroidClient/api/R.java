package com.pelrilia.nacAndroidClient.api;

/*
    auto generated.
 */
public final class R {

}
