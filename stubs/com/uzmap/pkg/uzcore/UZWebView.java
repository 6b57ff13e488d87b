// Stand-in for the APICloud engine: the page that the engine hands a module when it creates it.
package com.uzmap.pkg.uzcore;

public class UZWebView {
    private final UZAppActivity activity;

    public UZWebView(UZAppActivity activity) {
        this.activity = activity;
    }

    public UZAppActivity getContext() {
        return activity;
    }
}
