// Stand-in for the Amazon Publisher Services SDK (not served by any registry): the error handed to onFailure.
package com.amazon.device.ads;

public class AdError {
    private final String message;

    AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
