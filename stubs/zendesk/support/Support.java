// Stand-in for the Zendesk Support SDK entry point (zendesk.support); not the real library.
// Holds the requests and update counts a test adds; there are none until then.
package zendesk.support;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import zendesk.core.Zendesk;

public enum Support {
    INSTANCE;

    static final List<Request> requests = new ArrayList<>();
    static final Map<String, Integer> updates = new LinkedHashMap<>();

    private boolean initialized;
    private final ProviderStore providerStore = new ProviderStore();

    // Counts as initialized only when Zendesk itself was initialized first.
    public void init(Zendesk zendesk) {
        initialized = zendesk != null && zendesk.isInitialized();
    }

    public ProviderStore provider() {
        return providerStore;
    }

    // Test control below.

    public boolean isInitialized() {
        return initialized;
    }

    public static Request addRequest(String id, RequestStatus status) {
        Request request = new Request(id, status);
        requests.add(request);
        return request;
    }

    // A count of 0 or less removes the request id from the updates.
    public static void setRequestUpdates(String requestId, int count) {
        if (count > 0) {
            updates.put(requestId, count);
        } else {
            updates.remove(requestId);
        }
    }

    // Clears requests, update counts and the init state of Support and Zendesk.
    public static void reset() {
        requests.clear();
        updates.clear();
        INSTANCE.initialized = false;
        Zendesk.INSTANCE.reset();
    }
}
