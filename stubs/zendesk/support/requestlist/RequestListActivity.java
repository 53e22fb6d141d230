// Stand-in for the Zendesk Support SDK request list screen (zendesk.support.requestlist); not the real library.
// An empty Activity; show() only starts it.
package zendesk.support.requestlist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import zendesk.commonui.UiConfig;

public class RequestListActivity extends Activity {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * This stub ignores the configs, unlike the Zendesk SDK, which applies them to the screen.
         */
        public void show(Context context, UiConfig... configs) {
            Intent intent = new Intent(context, RequestListActivity.class);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}
