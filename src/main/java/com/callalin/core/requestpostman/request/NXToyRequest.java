package com.callalin.core.requestpostman.request;

import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * A call to the account server. Its non-transient fields are the JSON that is posted to the
 * server's URL followed by the path; the answer is read into the result class.
 */
public abstract class NXToyRequest {
    private final transient String path;
    private final transient Class<? extends NXToyResult> resultClass;

    protected NXToyRequest(String path, Class<? extends NXToyResult> resultClass) {
        this.path = path;
        this.resultClass = resultClass;
    }

    public String getPath() {
        return path;
    }

    public Class<? extends NXToyResult> getResultClass() {
        return resultClass;
    }
}
