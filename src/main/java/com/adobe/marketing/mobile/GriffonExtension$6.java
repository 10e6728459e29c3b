/*
 * Error callback for a failed clear of the Griffon shared state, logging the error's name through
 * Log.d under the "Griffon" tag.
 */
package com.adobe.marketing.mobile;

public class GriffonExtension$6
implements ExtensionErrorCallback<ExtensionError> {
    public GriffonExtension$6(GriffonExtension griffonExtension) {
    }

    @Override
    public void error(ExtensionError extensionError) {
        Log.d("Griffon", String.format("An error occurred while clearing griffon shared state %s", new Object[]{extensionError.getErrorName()}));
    }
}
