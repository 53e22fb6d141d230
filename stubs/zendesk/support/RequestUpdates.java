// Stand-in for the Zendesk Support SDK request updates (zendesk.support); not the real library.
package zendesk.support;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class RequestUpdates {
    private final Map<String, Integer> requestUpdates;

    public RequestUpdates(Map<String, Integer> requestUpdates) {
        this.requestUpdates = Collections.unmodifiableMap(new LinkedHashMap<>(requestUpdates));
    }

    public boolean hasUpdatedRequests() {
        return !requestUpdates.isEmpty();
    }

    public Map<String, Integer> getRequestUpdates() {
        return requestUpdates;
    }
}
