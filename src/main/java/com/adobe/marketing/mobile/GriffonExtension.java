package com.adobe.marketing.mobile;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * GriffonExtension class registers the Griffon listeners and plugins, owns the griffon session
 * and publishes the Griffon shared state.
 */
public final class GriffonExtension extends Extension {

    private final String SELF_TAG = "Griffon";
    // event used when setting the shared state
    public Event d;
    public final GriffonState c = new GriffonState();
    public boolean e;
    public final GriffonSession b;
    public static boolean f = true;

    static final String GRIFFON_INTEGRATION_ID = "com.adobe.module.griffon";
    static final String GRIFFON_VERSION = "1.2.1";

    /**
     * Constructor for griffon extension. Responsible for
     * registering listeners and plugins, and for shutting the extension down
     * when no session is started within 5 seconds
     *
     * @param extensionApi {@link ExtensionApi} instance that allows this extension to communicate
     *      with the EventHub and the rest of the extensions registered in the EventHub
     */
    public GriffonExtension(final ExtensionApi extensionApi) {

        super(extensionApi);

        // register event listeners
        final ExtensionErrorCallback<ExtensionError> errorCallback = new ExtensionErrorCallback<ExtensionError>()
        {
            @Override
            public void error(final ExtensionError extensionError) {
                MobileCore.log(LoggingMode.ERROR, SELF_TAG, String.format("Failed to register listener, error: %s", extensionError.getErrorName()));
            }
        };
        getApi().registerWildcardListener(GriffonListenerHubWildcard.class, errorCallback);
        getApi().registerEventListener(EventType.n.a, EventSource.f.a, GriffonListenerHubPlacesRequests.class, errorCallback);
        getApi().registerEventListener(EventType.n.a, EventSource.j.a, GriffonListenerHubPlacesResponses.class, errorCallback);
        getApi().registerEventListener(GRIFFON_INTEGRATION_ID, EventSource.f.a, GriffonListenerGriffonRequestContent.class, errorCallback);

        // Initialize the griffon session
        b = new GriffonSession(MobileCore.getApplication(), this);

        // add default plugins
        b.b(new GriffonPluginLogForwarder());
        b.b(new GriffonPluginScreenshot());
        b.b(new GriffonPluginConfigSwitcher());
        b.b(new GriffonPluginFakeEventGenerator());
        b.b(new GriffonPluginAnalytics());

        e = true;
        Log.a(SELF_TAG, String.format("Griffon extension version %s is successfully registered", GriffonExtension.GRIFFON_VERSION));

        // When b.c(true) reports a session, no shutdown timer is scheduled and the extension stays
        // active.
        if (b.c(true)) {
            // Do nothing
        } else {
            // Shut down the griffon extension if no session is started within 5 seconds
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {

                    // Static f can cancel this shutdown; when it is false the timer returns
                    // without touching the session or shared state.
                    if (!f) {
                        return;
                    }

                    // Cleared before the queues and threads are torn down, so e is already false
                    // while shutdown runs.
                    e = false;
                    Log.a(SELF_TAG, "Timeout - Griffon did not receive deeplink to start griffon session within 5 seconds. Shutting down griffon extension");

                    Log.a(SELF_TAG, "Clearing the queued events and purging griffon shared state");
                    b.g.clear();
                    b.h.clear();

                    // stop the session threads
                    synchronized (GriffonSession.u) {
                        b.i.interrupt();
                        b.j.interrupt();
                        b.i = null;
                        b.j = null;
                    }

                    // purge griffon shared state
                    getApi().clearSharedEventStates(new ExtensionErrorCallback<ExtensionError>() {

                        @Override
                        public void error(final ExtensionError extensionError) {
                            Log.b(SELF_TAG, String.format("Unable to clear griffon shared state, Error : %s", extensionError.getErrorName()));
                        }
                    });
                }
            }, 5 * 1000);
        }

    }

    /**
     * Updates the shared state
     */
    public void a() {
        // update the data to be stored in the shared state
        c.b.set(b.b);
        c.b();

        final ExtensionErrorCallback<ExtensionError> callback = new ExtensionErrorCallback<ExtensionError>() {
            @Override
            public void error(final ExtensionError extensionError)
            {
                Log.d(SELF_TAG, String.format("An error occurred while setting the shared state %s", extensionError.getErrorName()));
            }
        };

        // build the shared state from the client id and the session id
        final HashMap<String, Object> data = new HashMap<>();
        // Each id is added only when StringUtils.a rejects it as empty; an empty state yields an
        // empty map that is still published.
        if (!StringUtils.a(c.a.get())) {
            data.put("clientid", c.a.get());
        }
        if (!StringUtils.a(c.b.get())) {
            data.put("sessionid", c.b.get());
        }
        // integrationid needs both ids and puts the session id first, e.g. session "s1" and client
        // "c9" give "s1|c9".
        if (!StringUtils.a(c.a.get()) && !StringUtils.a(c.b.get())) {
            data.put("integrationid", c.b.get() + "|" + c.a.get());
        }
        Log.a(SELF_TAG, "Griffon shared state updated: \n %s", data);
        // The state is set against event d; d must be assigned before this runs for the state to
        // attach to that event.
        getApi().setSharedEventState(data, d, callback);
    }

    /**
     * Handles any unexpected errors encountered in this griffon extension
     *
     * @param extensionUnexpectedError the {@code ExtensionUnexpectedError} instance containing information about the error
     */
    @Override
    public void onUnexpectedError(final ExtensionUnexpectedError extensionUnexpectedError) {
        // Qualified with the outer instance to read this extension's tag; the value is the same as
        // SELF_TAG.
        final String errLog = GriffonExtension.this.SELF_TAG;
        final String format = "[onUnexpectedError] Error code %s and Error message %s";
        Object[] args = new Object[2];
        args[0] = extensionUnexpectedError.getErrorCode();
        args[1] = extensionUnexpectedError.getMessage();
        Log.b(errLog, String.format(format, args));
        super.onUnexpectedError(extensionUnexpectedError);
    }

    /**
     * Handles the unregistration of this griffon extension
     */
    @Override
    public void onUnregistered() {
        super.onUnregistered();
    }

    /**
     * Returns the name of this extension
     *
     * @return The name {@link String} of this extension
     */
    @Override
    public String getName() {
        // Same literal as SELF_TAG, so log tags and the extension name stay in step.
        return "Griffon";
    }

    /**
     * Returns the version of this extension
     *
     * @return The version {@link String} of this extension
     */
    @Override
    public String getVersion() {
        return GRIFFON_VERSION;
    }
}
