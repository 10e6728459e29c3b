/*
 * Error callback for a failed clear of the Griffon shared state; it logs the reported error name
 * through Log.b.
 */
package com.adobe.marketing.mobile;

public class GriffonExtension$4
implements ExtensionErrorCallback<ExtensionError> {
    public GriffonExtension$4(GriffonExtension griffonExtension) {
    }

    @Override
    public void error(ExtensionError extensionError) {
        Log.b("Griffon", String.format("Unable to clear griffon shared state, Error : %s", new Object[]{extensionError.getErrorName()}));
    }
}
