/*
 * Shows one camera stream inside a black FrameLayout. The constructor records a camera type from
 * the element's properties text and passes every state to parseStreamInfo, which sorts each stream
 * description into a local or a remote list. showView uses the local list when the connection is
 * local and that list is non-empty, otherwise the remote list, and builds a view for the first
 * stream with a known media type. hideView stops and removes that view and clears currentView, so
 * the next showView builds a fresh one. updateImages only restarts refreshing for a still-image
 * view.
 */
package no.torsadex.gui.drawing;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.util.ArrayList;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.Utils;
import no.torsadex.gui.GuiElement;
import no.torsadex.gui.GuiState;
import no.torsadex.media.StillImageCamView;
import no.torsadex.media.mjpeg.MjpegView;
import no.torsadex.services.ComService;

/**
 * 
 * @category GUI
 *
 */
public class CameraView extends GuiBaseView {

    /**
     * Parsed form of one state's stream; with no media token mediaType stays 0, so the stream is
     * treated as mjpeg.
     */
    static final class StreamInfo {
        String url;
        boolean local;
        // 0 = mjpeg, 1 = still images, 2 = rtsp
        int mediaType;
        /**
         * Kept when no "refresh=" token is present or its number fails to parse; handed to
         * StillImageCamView.
         */
        int refreshInterval = 1;
        StreamInfo(String url){
            this.url = url;
        }
    }

    // 0 = axis, 1 = foscam, 3 = d-link, 4 = panasonic
    int cameraType;
    /**
     * Non-null only while a stream view is in the container; showView returns early and hideView
     * stops it based on this.
     */
    View currentView;
    FrameLayout container;

    /**
     * Filled only by parseStreamInfo, which puts each parsed state into exactly one of these two
     * lists.
     */
    final ArrayList<StreamInfo> localStreams = new ArrayList<StreamInfo>();
    final ArrayList<StreamInfo> remoteStreams = new ArrayList<StreamInfo>();



    public CameraView(GuiElement ci) {


        guiBase = ci;

        container = new FrameLayout(Global.getContext());
        container.setBackgroundColor(Color.BLACK);
        contentView = container;

        if(!TextUtils.isEmpty(ci.properties)){
            String p = ci.properties.toLowerCase();
            
            // Checks run in this order, so text containing both "axis" and "foscam" yields 0; text
            // matching none leaves the default 0.
            if(p.contains("axis")){
                this.cameraType = 0;
            } else if(p.contains("foscam")){
                this.cameraType = 1;
            } else if(p.contains("d-link")){
                this.cameraType = 3;
            } else if(p.contains("panasonic")){
                this.cameraType = 4;
            }
        }


        // Parse stream info from each state
        for(GuiState state : ci.stateList){
            parseStreamInfo(state);
        }
    }

    /**
     * Tokens split on ";" are compared exactly, with no trimming or case folding, and a later
     * media token overrides an earlier one; for example "local;jpg;refresh=5" gives local,
     * mediaType 1 and interval 5, added to localStreams.
     */
    public void parseStreamInfo(GuiState state){
        if(state == null){
            return;
        }

        StreamInfo si = new StreamInfo(state.uri);
        if(!TextUtils.isEmpty(state.properties)){
            String[] tokens = state.properties.split(";");
            for(String token : tokens){
                if(token.equals("local")){
                    si.local = true;
                } else if(token.equals("mjpeg")){
                    si.mediaType = 0;
                } else if(token.equals("jpg")){
                    si.mediaType = 1;
                } else if(token.equals("rtsp")){
                    si.mediaType = 2;
                } else if(token.startsWith("refresh=")){
                    try{
                        // substring(8) skips the eight characters of "refresh="; a non-numeric
                        // value is logged and the interval stays 1.
                        si.refreshInterval = Integer.parseInt(token.substring(8));
                    } catch(Exception e){
                        Debugger.e("camera", "Unable to parse refresh property " + token);
                    }
                }
            }
        }

        if(si.local){
            localStreams.add(si);
        } else {
            remoteStreams.add(si);
        }
    }


    // Class methods
    /**
     * Displays a stream from the server.
     * 
     * Video stream formats:
     *   Axis mjpeg
     *   Single jpg
     *   Generic rtsp stream
     */
    @Override
    public void showView() {

        if(currentView != null) {
            // Already showing
            return;
        }

        ArrayList<StreamInfo> streams;
        // A local connection falls back to the remote streams when no local stream was configured.
        if(ComService.getInstance().isLocalConnection() &&
                localStreams.size() > 0) {
            streams = localStreams;
        } else {
            streams = remoteStreams;
        }

        // An empty list is only logged; the loop then adds nothing and currentView stays null, so
        // a later showView tries again.
        if(streams.size() == 0){
            Debugger.e("camera", "No streams found for element " + guiBase.id);
        }

        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);

        // The loop breaks after the first stream whose type is 0, 1 or 2; streams with any other
        // type are skipped.
        for(final StreamInfo stream : streams){
            // Tokens in the URL are replaced on every showView call, not once at parse time.
            String uri = Utils.replaceUrlTokens(stream.url);
            if(stream.mediaType == 0){
                MjpegView mjpeg = new MjpegView(guiBase.root.getGuiActivity());
                mjpeg.setDisplayMode(MjpegView.SIZE_BEST_FIT);
                mjpeg.setVideoURI(uri);
                currentView = mjpeg;
                container.addView(currentView, p);
                
                break; // Only support one stream
                
            } else if(stream.mediaType == 1) {

                StillImageCamView cam = new StillImageCamView(uri, stream.refreshInterval);
                currentView = cam;
                container.addView(currentView, p);
                
                // The refresh task starts only after the view is in the container.
                cam.startRefreshTask(guiBase.root);
                break; // Only support one stream
                
            } else if(stream.mediaType == 2){
                final VideoView videoView = new VideoView(guiBase.root.getGuiActivity());
                currentView = videoView;
                container.addView(currentView, p);
                
                videoView.setVideoURI(Uri.parse(uri));
                // Playback starts only once the media is prepared; a failure from start is logged,
                // not thrown.
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public final void onPrepared(MediaPlayer mp){
                        try {
                            mp.start();
                        } catch (Exception e) {
                            Debugger.e("camera", "Error starting stream " + stream.url + ": " + e);
                        }
                    }
                });
                break; // Only support one stream
            }
        } // endfor
    } // end showView


    @Override
    public void hideView() {
        // Each view type is stopped its own way before removal.
        if(currentView instanceof MjpegView){
            ((MjpegView)currentView).stopPlayback();
        } else if(currentView instanceof StillImageCamView) {
            ((StillImageCamView)currentView).stopRefreshTask();
        } else if(currentView instanceof VideoView) {
            VideoView vv = (VideoView)currentView;
            if(vv.isPlaying()){
                vv.stopPlayback();
            }
        }
        if(currentView != null) {
            int i = container.indexOfChild(currentView);
            // Removal happens only if the view is still a child of the container.
            if(i >= 0){
                container.removeView(currentView);
                container.postInvalidate();
            }
        }
        // Cleared unconditionally, so hideView can be called when nothing is showing.
        currentView = null;
    }


    @Override
    public void updateGuiControl() {
        updateImages();
    }

    
    @Override
    public void updateImages() {
        if(currentView == null) {
            return;
        }
        
        // Only still-image views restart their refresh task; mjpeg and rtsp views are left
        // running.
        if(currentView instanceof StillImageCamView){
            ((StillImageCamView)currentView).startRefreshTask(guiBase.root);
        }
    }



}
