// Stand-in for the Play in-app review library's ReviewManagerFactory (com.google.android.play.core.review); not the real library.
// There is no store here: requestReviewFlow fails unless a test calls setReviewAvailable(true).
// The tasks are real gms tasks, so their listeners run on the main looper.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class ReviewManagerFactory {

    private static boolean reviewAvailable;
    private static int launchCount;

    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        return new StandInReviewManager();
    }

    // Test control below.

    public static void setReviewAvailable(boolean available) {
        reviewAvailable = available;
    }

    public static int getLaunchCount() {
        return launchCount;
    }

    public static void reset() {
        reviewAvailable = false;
        launchCount = 0;
    }

    private static class StandInReviewManager implements ReviewManager {

        @Override
        public Task<ReviewInfo> requestReviewFlow() {
            if (!reviewAvailable) {
                return Tasks.forException(new Exception("no review service here (stand-in)"));
            }
            return Tasks.forResult(new ReviewInfo());
        }

        @Override
        public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
            // Ignores both arguments and completes at once, whereas the Play library opens the
            // review flow in the given activity.
            launchCount++;
            return Tasks.forResult(null);
        }
    }
}
