// Stand-in for the Zendesk SDK entry point (zendesk.core); not the real library.
// It only records what it is given; nothing talks to a server.
package zendesk.core;

import android.content.Context;

public enum Zendesk {
    INSTANCE;

    private boolean initialized;
    private String url;
    private String appId;
    private String clientId;
    private Identity identity;

    public void init(Context context, String url, String appId, String clientId) {
        this.url = url;
        this.appId = appId;
        this.clientId = clientId;
        this.initialized = true;
    }

    public void setIdentity(Identity identity) {
        this.identity = identity;
    }

    // Test control: read back what init and setIdentity recorded.

    public boolean isInitialized() {
        return initialized;
    }

    public String getUrl() {
        return url;
    }

    public String getAppId() {
        return appId;
    }

    public String getClientId() {
        return clientId;
    }

    public Identity getIdentity() {
        return identity;
    }

    // Test control: forget init and identity.
    public void reset() {
        initialized = false;
        url = null;
        appId = null;
        clientId = null;
        identity = null;
    }
}
