/*
 * Start screen for a chat, showing either a loading view or an error panel chosen by the int
 * "fragment_message" argument. Value 1 shows progress, 2 reports no internet with a retry action,
 * 3 shows a queue position, and 4 reports a connection problem with a reconnect action. Every
 * switch to the loading state calls ChatScreenHelper.startChat, so each one begins a chat attempt.
 * The error action re-checks the network and then either restarts or shows the no-internet error
 * again.
 */
package com.elvalio.revechatsdk.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elvalio.revechatsdk.AppResources;
import com.elvalio.revechatsdk.Utility.AppLogger;
import com.elvalio.revechatsdk.Utility.AppUtils;

public final class StartFragment extends Fragment implements View.OnClickListener {

    /**
     * Bound in onCreateView; showProgress and showError switch between the two layouts.
     */
    private LinearLayout progressLayout, errorLayout;
    private TextView errorMessage, errorAction;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.Layouts.revechatsdk_fragment_start, container, false);
        progressLayout = (LinearLayout) view.findViewById(AppResources.Ids.progressLayout);
        errorLayout = (LinearLayout) view.findViewById(AppResources.Ids.error_layout);
        errorMessage = (TextView)view.findViewById(AppResources.Ids.error_message);
        errorAction = (TextView)view.findViewById(AppResources.Ids.errorAction);
        errorAction.setOnClickListener(this);
        progressBar = (ProgressBar)view.findViewById(AppResources.Ids.progressLoading);
        // Every view must be bound before this call, because handleArguments can end in
        // showProgress or showError, and both touch the views.
        handleArguments(getArguments());
        return view;
    }

    /**
     * Can also be called after the views exist. A null bundle changes nothing, and a missing key
     * reads as 0, which matches no case.
     */
    public void handleArguments(Bundle args) {
        if (args != null) {
            int messageType = args.getInt("fragment_message");
            AppLogger.logDebug("MainFragment", "message Type is :" + messageType);
            showState(messageType);
        }
    }

    private void showState(int messageType) {
        switch (messageType) {
        case 1:
            showProgress();
            break;
        case 2:
            showError(getString(AppResources.Strings.revechatsdk_no_internet), getString(AppResources.Strings.revechatsdk_retry));
            break;
        case 3:
            // Reads queue_no from the fragment's own arguments, not from the bundle passed to
            // handleArguments; a position of 0 or less leaves the screen unchanged.
            int queueNo = getArguments().getInt("queue_no");
            if (queueNo > 0) {
                // Example: queue_no 3 gives "...You are No.3 in the row..." with the action button
                // hidden.
                showError("All our agent are busy.You are No." + queueNo + " in the row.Your approximate time for waiting period will " +
                        "be 5 minutes,Please stay connected until we assist you", null);
            }
            break;
        case 4:
            showError(getString(AppResources.Strings.revechatsdk_connection_problem), getString(AppResources.Strings.revechatsdk_reconnect));
            break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == AppResources.Ids.errorAction){
            AppLogger.logDebug("MainFragment", "error action");
            String actionText = errorAction.getText().toString();
            // Only the retry and reconnect labels, compared case-insensitively, trigger a network
            // check; any other action text makes the click do nothing.
            if (actionText.equalsIgnoreCase(getString(AppResources.Strings.revechatsdk_retry))
                    || actionText.equalsIgnoreCase(getString(AppResources.Strings.revechatsdk_reconnect))) {
                if(AppUtils.isNetworkAvailable(getContext())) {
                    showProgress();
                } else {
                    showError(getString(AppResources.Strings.revechatsdk_no_internet), getString(AppResources.Strings.revechatsdk_retry));
                }
            }
        }
    }

    /**
     * Hides the error panel and begins a chat attempt through ChatScreenHelper.
     */
    private void showProgress() {
        progressLayout.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        ChatScreenHelper.startChat(getContext());
    }

    /**
     * A null actionString hides the action button, as the queue message in case 3 does.
     */
    private void showError(String errorMsg, String actionString) {
        progressLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        errorMessage.setText(errorMsg);
        if (actionString != null) {
            errorAction.setVisibility(View.VISIBLE);
            errorAction.setText(actionString);
        } else {
            errorAction.setVisibility(View.GONE);
        }
    }
}
