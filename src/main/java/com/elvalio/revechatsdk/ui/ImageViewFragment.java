/*
 * Full-screen viewer for one chat image. It reads chat_id and file_path from its arguments,
 * decodes the file into the chatPic view, and gives that view a transition name keyed by the id.
 * While it is shown, the action bar and status bar turn black, and onDetach restores the theme's
 * primary colours. Without a chat_id it pops itself off the back stack.
 */
package com.elvalio.revechatsdk.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.elvalio.revechatsdk.AppResources;
import com.elvalio.revechatsdk.Utility.AppLogger;

import java.io.File;

public final class ImageViewFragment extends Fragment {

    ImageView imageView;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentLayout = inflater.inflate(AppResources.Layouts.revechatsdk_fragment_image_view, container, false);
        imageView = (ImageView)fragmentLayout.findViewById(AppResources.Ids.chatPic);

        // Requires an AppCompatActivity host with a support action bar; otherwise the cast or the
        // bar calls throw.
        ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        bar.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        bar.setTitle("");
        // A status bar colour can only be set from Lollipop on, and setStatusBarColor takes effect
        // only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS added.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }

        // -1 marks a missing chat_id.
        long recordId = getArguments().getLong("chat_id", -1);
        AppLogger.logDebug("ImageViewFragment", "chatId:" + recordId);
        if(recordId != -1 ){
            // A shared-element transition pairs views by name, so this name, "myImage_" plus the
            // id, has to equal the one on the view being transitioned from.
            ViewCompat.setTransitionName(imageView, "myImage_" + recordId);
            String filePath = getArguments().getString("file_path");
            AppLogger.logDebug("ImageViewFragment", "showPic");
            File imgFile = new  File(filePath);
            // A missing file leaves the view empty instead of failing; an existing file is decoded
            // at its full size.
            if(imgFile.exists()){
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                imageView.setImageBitmap(myBitmap);
            }
        } else{
            // With nothing to show, the fragment removes itself but still returns its inflated
            // layout.
            getActivity().getSupportFragmentManager().popBackStack();
        }

        return fragmentLayout;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Restores colorPrimary on the action bar and colorPrimaryDark on the status bar, undoing
        // the black set in onCreateView.
        ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        bar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getActivity(), AppResources.Colors.revechatsdk_colorPrimary)));
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(getActivity(), AppResources.Colors.revechatsdk_colorPrimaryDark));
        }
    }
}
