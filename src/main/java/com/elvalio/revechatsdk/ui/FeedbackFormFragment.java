/*
 * Shows a rating bar whose change listener sends the rating as a feedback message, then finishes
 * ReveChatActivity and resets the chat to IDLE through ChatScreenHelper. onCreate casts the host
 * to AppCompatActivity and sets the action bar title. The host must therefore be an
 * AppCompatActivity with a support action bar.
 */
package com.elvalio.revechatsdk.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.elvalio.revechatsdk.AppResources;
import com.elvalio.revechatsdk.chat.ChatSession;
import com.elvalio.revechatsdk.message.FeedbackMessage;
import com.elvalio.revechatsdk.message.factory.MessageFactory;
import com.elvalio.revechatsdk.message.sender.MessageSender;
import com.elvalio.revechatsdk.state.ChatState;

/**
 * Feedback screen. The first rating change submits the rating and closes the chat.
 */
public final class FeedbackFormFragment extends Fragment implements View.OnClickListener {

    /**
     * Assigned in onCreateView; the listener set there does all the work of this screen.
     */
    private RatingBar ratingBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(AppResources.Strings.revechatsdk_title_feedback_window));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.Layouts.revechatsdk_fragment_rating_bar, container, false);
        ratingBar = (RatingBar) view.findViewById(AppResources.Ids.ratingBar);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Any rating change, including a programmatic one, sends feedback only while the
                // chat is in the FEEDBACK state. The activity is finished and the chat reset in
                // every case.
                String rate = String.valueOf(rating);
                if (ChatSession.INSTANCE.getChatState() == ChatState.FEEDBACK) {
                    // The rating goes out as its float text, so four stars sends "4.0".
                    FeedbackMessage feedbackMessage = MessageFactory.INSTANCE.createFeedbackSubmitRequestMessage("letter", rate);
                    MessageSender.INSTANCE.send(feedbackMessage);
                    System.out.println("feedback message sent");
                }
                // Finishing the activity and resetting the state run even when no feedback was
                // sent. resetChat leaves the socket open, so the next chat start finds the session
                // IDLE.
                ReveChatActivity.instance.finish();
                ChatScreenHelper.resetChat();
            }
        });
        return view;
    }

    /**
     * Empty; no click handling takes place here.
     */
    @Override
    public void onClick(View v) {
    }


}
