// Stand-in for the Zendesk Support SDK request provider (zendesk.support); not the real library.
// Answers synchronously from the requests and updates held by Support; onError before init.
package zendesk.support;

import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.util.ArrayList;
import java.util.List;

public class RequestProvider {

    RequestProvider() {
    }

    public void getAllRequests(ZendeskCallback<List<Request>> callback) {
        if (callback == null) {
            return;
        }
        if (!Support.INSTANCE.isInitialized()) {
            callback.onError(new ErrorResponse("Support is not initialized"));
            return;
        }
        callback.onSuccess(new ArrayList<>(Support.requests));
    }

    public void getUpdatesForDevice(ZendeskCallback<RequestUpdates> callback) {
        if (callback == null) {
            return;
        }
        if (!Support.INSTANCE.isInitialized()) {
            callback.onError(new ErrorResponse("Support is not initialized"));
            return;
        }
        callback.onSuccess(new RequestUpdates(Support.updates));
    }
}
