/*
 * Receives a request's result; NXToyRequestPostman calls it on the main thread.
 */
package com.callalin.core.requestpostman;

import com.callalin.core.requestpostman.result.NXToyResult;

public interface NXToyRequestListener {
    void onComplete(NXToyResult result);
}
