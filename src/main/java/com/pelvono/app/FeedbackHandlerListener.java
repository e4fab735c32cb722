/*
 * Callbacks through which FeedbackHandler reports each submission's outcome.
 */
package com.pelvono.app;

public interface FeedbackHandlerListener
{
    public void onFeedbackSubmitted();

    public void onSubmissionFailed(String errorString);
}
