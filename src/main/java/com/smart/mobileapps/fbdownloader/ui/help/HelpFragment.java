/*
 * Shows the help screen, fills its three image views with JPEG files decoded from the app's
 * assets, and sends a "/help" screen view on each resume.
 */
package com.smart.mobileapps.fbdownloader.ui.help;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import analytics.client.sdk.extra.TrackBuilder;

import com.karumi.dexter.R;
import com.smart.mobileapps.fbdownloader.MainActivity;

import java.io.InputStream;

public class HelpFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View helpView=inflater.inflate(2131427377,container,false);

        ImageView imageView1=helpView.findViewById(R.id.image1);
        ImageView imageView2=helpView.findViewById(R.id.image2);
        ImageView imageView3=helpView.findViewById(R.id.image3);
        // All three streams are opened before any image is decoded, so one missing asset leaves
        // all three views without their images; the error is printed and the view is still
        // returned.
        try {
            InputStream byteStream1=getContext().getAssets().open("help/h1img.jpg");
            InputStream byteStream2=getContext().getAssets().open("help/h2help.jpg");
            InputStream byteStream3=getContext().getAssets().open("help/h3help.jpg");

            // decodeStream returns null for data it cannot decode, which leaves that image view
            // empty.
            imageView1.setImageBitmap(BitmapFactory.decodeStream(byteStream1));
            imageView2.setImageBitmap(BitmapFactory.decodeStream(byteStream2));
            imageView3.setImageBitmap(BitmapFactory.decodeStream(byteStream3));
            byteStream1.close();
            byteStream2.close();
            byteStream3.close();

        }catch (Exception e){
            e.printStackTrace();
        }

        return helpView;
    }

    @Override
    public void onResume() {
        super.onResume();
        //track screen view
        TrackBuilder trackBuilder = new TrackBuilder();
        TrackBuilder.ScreenView screenView = new TrackBuilder.ScreenView(trackBuilder, "/help");
        screenView.title = "help";
        screenView.send(MainActivity.getTracker());
    }

}
