// Stand-in for the Zendesk Support SDK request screen (zendesk.support.request); not the real library.
// An empty Activity; show() only starts it, with the request id as an extra when there is one.
package zendesk.support.request;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import zendesk.commonui.UiConfig;
import zendesk.support.Request;

public class RequestActivity extends Activity {

    // Extra holding the id of the request passed to withRequest.
    public static final String EXTRA_REQUEST_ID = "request_id";

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String[] tags = new String[0];
        private Request request;

        public Builder withTags(String... tags) {
            this.tags = tags;
            return this;
        }

        public Builder withRequest(Request request) {
            this.request = request;
            return this;
        }

        public UiConfig config() {
            return new Config(tags);
        }

        /**
         * The configs are ignored and only the request id goes in the Intent, whereas the Zendesk
         * screen applies the given configs, such as tags.
         */
        public void show(Context context, UiConfig... configs) {
            Intent intent = new Intent(context, RequestActivity.class);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            if (request != null) {
                intent.putExtra(EXTRA_REQUEST_ID, request.getId());
            }
            context.startActivity(intent);
        }
    }

    static class Config implements UiConfig {
        final String[] tags;

        Config(String[] tags) {
            this.tags = tags;
        }
    }
}
