/*
 * Lists the downloads held by MainActivity and refreshes the list once a second while the screen
 * is resumed, so progress bars and percentages keep moving. onCreateView builds the vertical list.
 * onResume starts a Handler runnable that reposts itself, and onPause sets stopped so the chain
 * ends. The adapter reads MainActivity.instance.getDownloads() on every count and bind, and shows
 * emptyView when that list is empty. Tapping a row looks up its request in the RequestQueue by
 * task id, cancels it, runs a DownloadTask for its file path and removes it from the map.
 */
package com.smart.mobileapps.fbdownloader.ui.downloads;

import support.util.FilePaths;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import lib.downloads.DownloadStatus;
import lib.downloads.core.DownloadCore;
import lib.downloads.queue.RequestQueue;
import lib.downloads.request.CancelEvent;
import lib.downloads.request.DownloadRequest;
import lib.downloads.tasks.DownloadTask;

import analytics.client.sdk.extra.TrackBuilder;

import com.karumi.dexter.R;
import com.smart.mobileapps.fbdownloader.MainActivity;

import java.io.File;

public class DownloadsFragment extends Fragment {

    public RecyclerView recyclerView;
    /**
     * Static, so one bitmap is shared by every instance of this fragment; onResume puts it in the
     * header, and while it is null the header shows no image.
     */
    public static Bitmap placeholderBitmap;
    public ImageView headerImage;
    public TextView emptyView;
    //auto refresh timer
    public Handler handler=new Handler();
    /**
     * Once true, the polling runnable stops rescheduling itself. Set on pause, cleared on resume.
     */
    public boolean stopped;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root=inflater.inflate(2131427375,container,false);
        headerImage=root.findViewById(R.id.header_image);
        emptyView=root.findViewById(R.id.empty_view);

        recyclerView=root.findViewById(R.id.download_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(),RecyclerView.VERTICAL,false));
        recyclerView.setAdapter(new DownloadsAdapter());

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        stopped=false;

        headerImage.setImageBitmap(placeholderBitmap);

        //track screen view
        TrackBuilder trackBuilder = new TrackBuilder();
        TrackBuilder.ScreenView screenView = new TrackBuilder.ScreenView(trackBuilder, "/download");
        screenView.title = "download";
        screenView.send(MainActivity.getTracker());

        //polling timer
        // A chain still pending from before the last pause is dropped, so only one runs.
        handler.removeCallbacksAndMessages(null);
        // The first refresh comes one second after resume, and each run schedules the next one
        // 1000 ms later, giving one refresh per second.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The guard skips the refresh, but not the rescheduling, when the list view is not
                // set.
                if(recyclerView!=null)
                    recyclerView.getAdapter().notifyDataSetChanged();
                // The check comes after the refresh, so one last refresh still runs after onPause sets
                // stopped.
                if(!stopped)
                    handler.postDelayed(this,1000);
            }
        },1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        stopped=true;
    }

    public class DownloadViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public ImageView iconView;
        public ProgressBar progressBar;
        /**
         * Set on each bind, so it always holds the id of the download this recycled row shows now;
         * onClick uses it as the key into RequestQueue.requests.
         */
        public int taskId;
        public TextView titleView;
        public TextView percentView;

        public DownloadViewHolder(View itemView) {
            super(itemView);
            iconView=itemView.findViewById(R.id.icon);
            titleView=itemView.findViewById(R.id.title);
            progressBar=itemView.findViewById(R.id.progress_bar);
            // Progress values are treated as percentages, so 100 fills the bar.
            progressBar.setMax(100);
            percentView=itemView.findViewById(R.id.percent);
            itemView.setOnClickListener(this);
        }

        public void bind(MainActivity.DownloadFile downloadFile){
            taskId=downloadFile.id;
            titleView.setText(downloadFile.title);
            progressBar.setProgress(downloadFile.progress);
            percentView.setText(String.valueOf(downloadFile.progress)+"%");
            // At 10 percent or below the fixed icon resource is shown; at 11 percent or more Glide
            // decodes the file at downloadFile.path into the icon.
            if(downloadFile.progress>10) {
                FragmentActivity activity=getActivity();
                RequestBuilder<Bitmap> request = Glide.get(activity).getRequestManagerRetriever().get(activity).asBitmap();
                request.load(Uri.fromFile(new File(downloadFile.path)));
                request.into(iconView);
            }
            else{
                // This branch also replaces a thumbnail left in a recycled row by an earlier
                // download.
                iconView.setImageResource(2131558400);
            }
        }

        @Override
        public void onClick(View v) {
            RequestQueue manager=RequestQueue.getInstance();
            //task stored in map, if task exist:
            DownloadRequest task=manager.requests.get(taskId);
            // When no request is mapped to taskId, nothing is cancelled and only the list is
            // refreshed.
            if(task!=null){
                //change status
                task.status=DownloadStatus.CANCELLED;
                //cancel thread
                if(task.future!=null){
                    // With true, a task that is already running has its thread interrupted, not
                    // just taken off the queue.
                    task.future.cancel(true);
                }
                //notify cancel
                DownloadCore.getInstance().executors.callbackExecutor.execute(new CancelEvent(task));

                //schedule task for the cancelled download
                String filePath = FilePaths.build(task.directory,task.fileName);
                int id = task.downloadId;
                // The task gets the download id and the full path built from the request's
                // directory and file name, and runs on the task executor.
                DownloadTask downloadTask = new DownloadTask(id,filePath);
                DownloadCore.getInstance().executors.taskExecutor().execute(downloadTask);

                //remove task from map
                manager.requests.remove(Integer.valueOf(task.downloadId));

            }
            // Refreshes at once instead of waiting up to a second for the next poll.
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    public class DownloadsAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            //get downloads list
            int  size=MainActivity.instance.getDownloads().size();
            // The empty message is switched on every count, so it follows the list size on each
            // poll.
            if(size>0)
                emptyView.setVisibility(View.GONE);
            else
                emptyView.setVisibility(View.VISIBLE);
            Log.e("Size",""+size);
            return size;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder v, int p) {
            DownloadViewHolder vh=(DownloadViewHolder) v;
            // p must be below the size last returned by getItemCount().
            MainActivity.DownloadFile downloadFile= MainActivity.instance.getDownloads().get(p);
            vh.bind(downloadFile);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int vt) {
            // With a null parent, the layout_ attributes on the item layout's root are not
            // applied.
            View v = LayoutInflater.from(getContext()).inflate(2131427374, null);
            return new DownloadViewHolder(v);
        }
    }
}
