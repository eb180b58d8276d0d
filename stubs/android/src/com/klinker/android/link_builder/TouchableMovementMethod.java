// Stand-in for the link_builder library's TouchableMovementMethod: sends taps on link spans to their links.
package com.klinker.android.link_builder;

import android.text.method.LinkMovementMethod;

public class TouchableMovementMethod extends LinkMovementMethod {

    private static TouchableMovementMethod instance;

    public static TouchableMovementMethod getInstance() {
        if (instance == null) {
            instance = new TouchableMovementMethod();
        }
        return instance;
    }
}
