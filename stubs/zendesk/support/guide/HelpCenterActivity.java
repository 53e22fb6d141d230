// Stand-in for the Zendesk Guide SDK help center screen (zendesk.support.guide); not the real library.
// An empty Activity; show() only starts it.
package zendesk.support.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class HelpCenterActivity extends Activity {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * The arguments are ignored here; the Zendesk builder passes them on to the help center
         * screen.
         */
        public Builder withArticlesForCategoryIds(long... categoryIds) {
            return this;
        }

        public Builder withContactUsButtonVisible(boolean visible) {
            return this;
        }

        public void show(Context context) {
            Intent intent = new Intent(context, HelpCenterActivity.class);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}
