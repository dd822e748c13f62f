// Stand-in for Google Analytics' exception parser: describes an exception by its class, message and thread.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser {

    /**
     * The packages are ignored here; the real parser uses them to pick the stack frame it reports.
     */
    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
    }

    public String getDescription(String threadName, Throwable throwable) {
        return throwable.getClass().getSimpleName() + " (@" + threadName + "): " + throwable.getMessage();
    }
}
