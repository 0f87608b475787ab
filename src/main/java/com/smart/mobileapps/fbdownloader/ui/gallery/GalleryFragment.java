/*
 * Shows the files found in the Movies folder of external storage as a thumbnail grid and opens a
 * tapped file in another app. The column count comes from the screen width in dp. The adapter
 * lists the folder again on every getItemCount and updates emptyView, and onBindViewHolder indexes
 * that latest array. Each holder keeps the File it shows, and its click handler turns it into a
 * FileProvider URI for an ACTION_VIEW intent.
 */
package com.smart.mobileapps.fbdownloader.ui.gallery;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import analytics.client.sdk.extra.TrackBuilder;

import com.karumi.dexter.R;
import com.smart.mobileapps.fbdownloader.MainActivity;

import java.io.File;

public class GalleryFragment extends Fragment {

    public RecyclerView recyclerView;
    public static Bitmap placeholderBitmap;
    public ImageView headerImage;
    public TextView emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root=inflater.inflate(2131427376,container,false);
        headerImage=root.findViewById(R.id.header_image);
        emptyView=root.findViewById(R.id.empty_view_gallery);

        recyclerView=root.findViewById(R.id.gallery_list);
        //number of columns in grid based on screen width
        int columns = (int)(getContext().getResources().getDisplayMetrics().widthPixels/getContext().getResources().getDisplayMetrics().density/128.0f+0.5);
        GridLayoutManager layoutManager=new GridLayoutManager(getContext(),columns);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new GalleryAdapter());

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        headerImage.setImageBitmap(placeholderBitmap);
        //track screen view
        TrackBuilder trackBuilder = new TrackBuilder();
        TrackBuilder.ScreenView screenView = new TrackBuilder.ScreenView(trackBuilder, "/gallery");
        screenView.title = "gallery";
        screenView.send(MainActivity.getTracker());
    }


    public class GalleryAdapter extends RecyclerView.Adapter {

        /**
         * listFiles returns null when the path is not a folder or cannot be read, so this array
         * may be null.
         */
        public File[] files;

        public GalleryAdapter(){
            files=new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES).listFiles();
        }

        @Override
        public int getItemCount() {
            // Listing again on each count lets files added since the last refresh appear.
            files=new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES).listFiles();
            if(files==null || files.length==0) {
                emptyView.setVisibility(View.VISIBLE);
            }else{
                emptyView.setVisibility(View.GONE);
            }
            // A null listing counts as an empty grid.
            return files==null ? 0 : files.length;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder v, int p) {
            GalleryViewHolder vh=(GalleryViewHolder) v;
            // p indexes the array from the last listing in getItemCount().
            vh.file=files[p];
            // Each bind starts a new Glide load into the holder's image view.
            RequestBuilder<Bitmap> request=Glide.with(getContext()).asBitmap();
            request.load(Uri.fromFile(vh.file));
            request.into(vh.thumbnailView);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int vt) {
            View view=LayoutInflater.from(getContext()).inflate(2131427382,null);
            return new GalleryViewHolder(view);
        }
    }

    public class GalleryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public ImageView thumbnailView;
        /**
         * Set in onBindViewHolder, so a click opens whatever file the holder shows at that moment.
         */
        public File file;

        public GalleryViewHolder(View view) {
            super(view);
            thumbnailView=view.findViewById(R.id.thumbnail);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            //open video in an external player
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The read grant lets the receiving app open the content URI without storage
            // permission of its own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The authority is the package name plus ".GenericFileProvider"; getUriForFile throws
            // if no provider matches it or the file is outside its paths. The type is always
            // video/mp4, whatever the file's extension.
            intent.setDataAndType(FileProvider.getUriForFile(getContext(),getContext().getApplicationContext().getPackageName() + ".GenericFileProvider",file), "video/mp4");
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // Reached when no installed app handles the view intent.
                Toast.makeText(getContext(), 2131689532, Toast.LENGTH_LONG).show();
            }
        }
    }
}
