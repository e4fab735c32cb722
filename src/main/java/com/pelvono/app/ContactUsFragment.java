/*
 * Shows the stored contact details and turns each row into an action: email opens a send chooser,
 * website opens a browser view, and the two phone rows place a call. onCreateView reads the single
 * ContactUs row through DBFlow, binds it to four text views and attaches the click listeners.
 * onActivityCreated sets the title and fetches the analytics tracker, which every listener uses to
 * log an event before acting. Calls go through makePhoneCall, which checks the CALL_PHONE
 * permission and either asks for it or dials through callEvent.
 */
package com.pelvono.app;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pelvono.app.model.ContactUs;
import com.raizlabs.android.dbflow.sql.language.Select;

public class ContactUsFragment extends Fragment {
    ContactUs contactUs = null;
    private Tracker mTracker;

    /**
     * Passed to requestPermissions on the host activity, so the permission result reaches that
     * activity under this code.
     */
    int REQUEST_CODE_ASK_CALL_PERMISSION = 123;

    public ContactUsFragment() {
    }

    public static ContactUsFragment newInstance() {
        ContactUsFragment fragment = new ContactUsFragment();
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle("Contact Us");
        SPRWApplication application = (SPRWApplication)getActivity().getApplication();
        // The tracker is set only here, after onCreateView has attached the listeners; those
        // listeners read it only when a row is clicked.
        mTracker = application.getDefaultTracker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_contact_us, container, false);

        TextView mobile, landline, email, websiteURL;
        mobile = (TextView) view.findViewById(R.id.mobile_first_line);
        landline = (TextView) view.findViewById(R.id.landline_first_line);
        email = (TextView) view.findViewById(R.id.email_first_line);
        websiteURL = (TextView) view.findViewById(R.id.website_first_line);

        RelativeLayout mobileLayout, landlineLayout, emailLayout, websiteLayout;
        mobileLayout = (RelativeLayout) view.findViewById(R.id.mobileRelativeLayout);
        landlineLayout = (RelativeLayout) view.findViewById(R.id.landlineRelativeLayout);
        emailLayout = (RelativeLayout) view.findViewById(R.id.emailRelativeLayout);
        websiteLayout = (RelativeLayout) view.findViewById(R.id.websiteRelativeLayout);

        // querySingle returns a single ContactUs row; the text setters and every click listener
        // read the fields of this one instance.
        contactUs = new Select().from(ContactUs.class).querySingle();
        mobile.setText(contactUs.mobile);
        email.setText(contactUs.email);
        websiteURL.setText(contactUs.websiteURL);
        landline.setText(contactUs.landline);

        emailLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {

                // Alpha change from 1.0 to 0.4 on the tapped row as click feedback.
                AlphaAnimation buttonClick = new AlphaAnimation(1.0f, 0.4f);
                view.startAnimation(buttonClick);

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Contact Us")
                        .setAction("Email")
                        .setLabel(contactUs.email)
                        .build());

                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

                // MIME type for ACTION_SEND; the chooser offers the apps that accept this type.
                emailIntent.setType("plain/text");

                // EXTRA_EMAIL takes a String array of recipients, so the one stored address is
                // wrapped in a one-element array.
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{contactUs.email});

                // The chooser lets the user pick the mail app on each tap.
                startActivity(Intent.createChooser(emailIntent, "Send mail using..."));
            }
        });

        websiteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlphaAnimation buttonClick = new AlphaAnimation(1.0f, 0.4f);
                view.startAnimation(buttonClick);

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Contact Us")
                        .setAction("Website")
                        .setLabel(contactUs.websiteURL)
                        .build());

                Intent webIntent = new Intent();
                webIntent.setAction(Intent.ACTION_VIEW);
                webIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                webIntent.setData(Uri.parse("http://" + contactUs.websiteURL));

                startActivity(webIntent);
            }
        });

        mobileLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {

                // Logged before the permission check, so the event is recorded even when no call
                // is placed.
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Contact Us")
                        .setAction("Call")
                        .setLabel(contactUs.mobile)
                        .build());

                makePhoneCall(view,contactUs.mobile);
            }
        });

        landlineLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Same call event as the mobile row, labelled with the landline number.
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Contact Us")
                        .setAction("Call")
                        .setLabel(contactUs.landline)
                        .build());

                makePhoneCall(view,contactUs.landline);
            }
        });
        return view;
    }

    /**
     * Dials only when CALL_PHONE is already granted. Otherwise it asks for the permission and
     * returns without keeping the number, so the user must tap the row again after granting.
     */
    public void makePhoneCall(View view, String numberToDialUp)
    {
        int hasCallPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE);
        if (hasCallPermission != PackageManager.PERMISSION_GRANTED)
        {
            // When no rationale is due, a dialog explains the need first and requests the
            // permission only on OK; Cancel ends without any request.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),Manifest.permission.CALL_PHONE))
            {
                showMessageOKCancel("You need to allow access to Phone Call",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(getActivity(),new String[]{Manifest.permission.CALL_PHONE},REQUEST_CODE_ASK_CALL_PERMISSION);
                            }
                        });
                return;
            }
            // When a rationale is due, the permission is requested at once, without the dialog.
            ActivityCompat.requestPermissions(getActivity(),new String[]{Manifest.permission.CALL_PHONE},REQUEST_CODE_ASK_CALL_PERMISSION);
            return;
        }
        else
        {
            callEvent(numberToDialUp);
        }
    }

    public void callEvent(String dialNumber) {
        // ACTION_CALL places the call directly rather than opening the dialer, which is why
        // CALL_PHONE is needed; for example, 12345 becomes the URI tel:12345.
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:"+dialNumber));
        startActivity(intent);
    }

    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        // The Cancel button has a null listener, so it only dismisses the dialog.
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel",null)
                .create()
                .show();
    }
}
