package com.pelvono.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

/**
 * The feedback form: name, email and comments, sent with the stored user id through
 * FeedbackHandler. Its outcome is shown on the UI thread.
 */
public class FeedbackFragment extends Fragment implements FeedbackHandlerListener {

    private Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feedback, container, false);
        final EditText name = (EditText) view.findViewById(R.id.feedback_name);
        final EditText email = (EditText) view.findViewById(R.id.feedback_email);
        final EditText comments = (EditText) view.findViewById(R.id.feedback_comments);

        view.findViewById(R.id.feedback_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity = getActivity();
                String userId = activity.getSharedPreferences(PelvonoPreferences.APP_PREFERENCES, Context.MODE_PRIVATE)
                        .getString(PelvonoPreferences.USER_ID_KEY, PelvonoPreferences.DEFAULT_USER_ID);
                new FeedbackHandler(FeedbackFragment.this).submitFeedback(email.getText().toString(),
                        name.getText().toString(), comments.getText().toString(), userId);
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(PelvonoPreferences.FEEDBACK_SCREEN);
    }

    @Override
    public void onFeedbackSubmitted() {
        show("Thank you for your feedback!");
    }

    @Override
    public void onSubmissionFailed(String errorString) {
        show(errorString);
    }

    // FeedbackHandler reports from its own thread.
    private void show(final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
