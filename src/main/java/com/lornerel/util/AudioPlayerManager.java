/*
 * Plays voice clips through one shared AudioPlayer and shows a floating control bar, which the
 * constructor adds to the window manager. Callers pass a remote path through aPlayer or
 * FromNetAudition, or a local recording through FromAudition. A remote path maps to a cached .amr
 * file: if the file is missing it is downloaded in the background, and it plays once it exists.
 * Player switches between starting, pausing and resuming. Each state change goes through
 * PlayStatus, which updates the float bar, the bound list adapter and the optional row icon from
 * isPlayStatus.
 */
package com.lornerel.util;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lornerel.MyApplication;
import com.lornerel.R;
import com.lornerel.util.network.HttpService;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioPlayerManager {
	Context ctx;
	/**
	 * Static, so every instance shares one player, and each constructor call replaces it with a
	 * new one.
	 */
	private static AudioPlayer player=null;
	BaseAdapter bAdapter;
	/**
	 * 窗口管理器
	 */
	WindowManager mWindowManager;
	/**
	 * 窗口的布局参数
	 */
	WindowManager.LayoutParams wmParams;
	LinearLayout mFloatLayout;
	LinearLayout ll_voice_progress;
	ImageView btn_play, btn_play_close;
	SeekBar sb_voice_volume;
	TextView bt_greeting_voice;
	public int currentPlay=-1;
	public String currPlayingPath="";
	/**
	 * Local file currently loaded into the player; it is cleared on stop or completion, so the
	 * next Player call for that same file starts it over instead of resuming.
	 */
	public String currPlayinglocaPath="";
	
	public int isPlayStatus=0;//播放状态,0初始，1播放中，2播放暂停，3播放停止
	public AudioPlayerManager(Context ctx){
		this.ctx=ctx;
		player=new AudioPlayer();
		// When a clip ends on its own, the state becomes stopped and the path is cleared, so
		// PlayStatus hides the bar and the next tap restarts the clip.
		player.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				isPlayStatus=3;
				currPlayinglocaPath="";
				PlayStatus();
			}
		});

		// The float view must be built before ViewLister runs, because the listeners attach to its
		// child views.
		createFloatView();
		ViewLister();	
	}
	

	/**
	 * Builds a full-width, non-focusable overlay anchored top-left and 50dp down, inflates the
	 * control layout, ties the seek bar to the player, adds it to the window and hides it until
	 * PlayStatus shows it.
	 */
	private void createFloatView(){
		 wmParams = new WindowManager.LayoutParams();
	       mWindowManager = (WindowManager)ctx.getApplicationContext().getSystemService(Context.WINDOW_SERVICE); 
	        // 设置window type
	        wmParams.type = WindowManager.LayoutParams.TYPE_PHONE; 
	        // 设置图片格式，效果为背景透明
	        wmParams.format = PixelFormat.RGBA_8888; 
	        // 设置浮动窗口不可聚焦（实现操作除浮动窗口外的其他可见窗口的操作）
	        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
	      // 调整悬浮窗口至左上角
	        wmParams.gravity = Gravity.LEFT | Gravity.TOP;
	        // 以屏幕左上角为原点，设置x、y初始值
	        wmParams.x = 0;
	        wmParams.y = Common.dip2px(ctx, 50);

	        // 设置悬浮窗口长宽数据
	        wmParams.width = WindowManager.LayoutParams.MATCH_PARENT;
	        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
	        
	        LayoutInflater inflater = LayoutInflater.from(ctx.getApplicationContext());
	        // 获取浮动窗口视图所在布局
	         mFloatLayout = (LinearLayout) inflater.inflate(R.layout.dialog_audio_playe,
	                null);
	         ll_voice_progress=(LinearLayout) mFloatLayout.findViewById(R.id.ll_voice_progress); 
	         btn_play=(ImageView) mFloatLayout.findViewById(R.id.btn_play);
	         sb_voice_volume=(SeekBar) mFloatLayout.findViewById(R.id.sb_voice_volume);
	         btn_play_close=(ImageView) mFloatLayout.findViewById(R.id.btn_play_close);
	         sb_voice_volume.setOnSeekBarChangeListener( new SeekBarChangeEvent());
	         player.ShowView(sb_voice_volume, null);
	         // The view is added once here; afterwards only its visibility changes.
	         mWindowManager.addView(mFloatLayout, wmParams);
	         mFloatLayout.measure(View.MeasureSpec.makeMeasureSpec(0,
	                 View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
	             .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)); 
	         mFloatLayout.setVisibility(View.GONE);
	}
	 public void ViewLister(){
		 ll_voice_progress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		btn_play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Passing the already loaded path makes Player pause or resume rather than
				// restart.
				Player(currPlayinglocaPath);		
				PlayStatus();
			}
		});
		btn_play_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Close stops the player; state 3 makes PlayStatus hide the bar and clear the
				// loaded path.
				player.mediaPlayer.stop();
				isPlayStatus=3;
				PlayStatus();	
			}
		});
		 
	 }
	 /**
	  * When a different adapter takes over, playback is stopped and the old adapter is refreshed
	  * so its rows lose the playing state; then the new path is played or downloaded.
	  */
	 public void aPlayer(BaseAdapter bAdapter, String playPath) {
	        if (this.bAdapter != null) {
	            if (this.bAdapter != bAdapter) {
	            	playerPause();
	                this.bAdapter.notifyDataSetChanged();
	            }
	        }
	        this.bAdapter = bAdapter;
	        initDownloadVoice(playPath);
	    }
	 
	  /**
	   * Sets state 3 rather than 2, so PlayStatus also stops the player, hides the bar and clears
	   * the path, and the next play starts from the beginning.
	   */
	  public void playerPause() {
	        player.pause();
	        isPlayStatus=3;
			PlayStatus();
	    
	    }
	  

	 
	 
	 /**
	  * Maps isPlayStatus to the UI: 1 shows the bar with a pause icon, 2 shows it with a play
	  * icon, 3 hides it, stops the player and clears the path; 0 changes nothing here but still
	  * refreshes the adapter and row icon.
	  */
	 public void PlayStatus(){
	        switch (isPlayStatus) {
	        case 1:
	            mFloatLayout.setVisibility(View.VISIBLE);
	            btn_play.setImageResource(R.drawable.player_pause);
                break;
	        case 2:
	            mFloatLayout.setVisibility(View.VISIBLE);
	            btn_play.setImageResource(R.drawable.player_play);
                break;
	        case 3:
	            mFloatLayout.setVisibility(View.GONE);
	            btn_play.setImageResource(R.drawable.player_play);
	            player.mediaPlayer.stop();
	            currPlayinglocaPath="";
                break;
        }
	        if(bAdapter!=null) bAdapter.notifyDataSetChanged();
	        
	        if(iv_status_play!=null){
	        	switch (isPlayStatus) {
		        case 1:
		      	  iv_status_play.setBackgroundResource(R.drawable.family_status_play_anim);//帧动画播放
		      	  AnimationDrawable anim = (AnimationDrawable)iv_status_play.getBackground();
		      	  // Stopping first makes the frame animation restart from its first frame even if
		      	  // it was already running.
		      	  anim.stop(); 
		      	  anim.start();
		            break;
		        case 2:
		      	  iv_status_play.setBackgroundResource(R.drawable.status_pause);
		            break;
		        case 3:
		      	 iv_status_play.setBackgroundResource(R.drawable.play_3);
		            break;
	        }
	        }
	 }
	 
	 /**
	  * Applies the same states to the comment recording button, where paused and stopped share the
	  * play background; nothing happens while the button is null.
	  */
	 public void PushCommentAudPlayStatus() {
	        if(btn_comment_recording_play!=null){
	        	 switch (isPlayStatus) {
	 	        case 1:
	 	      	  btn_comment_recording_play.setBackgroundResource(R.drawable.btn_comment_recording_pause_bg);
	 	            break;
	 	        case 2:
	 	       	 btn_comment_recording_play.setBackgroundResource(R.drawable.btn_comment_recording_play_bg);
	 	            break;
	 	        case 3:
	 	       	 btn_comment_recording_play.setBackgroundResource(R.drawable.btn_comment_recording_play_bg);
	 	            break;
	         }
	        	
	        }
	 }
	
	    
	 /**
	     * 拖动进度条结束后跳转到对应的播放位置
	     */
	class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {

        int progress;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {	

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
         // Progress goes straight to seekTo, which takes milliseconds, so the bar's scale must be
         // the playback position in milliseconds.
         player.mediaPlayer.seekTo(seekBar.getProgress());
        }

    }
	    
    /**
     * Remote path of the latest request; DownloadVoiceSuc compares against it so only the newest
     * download auto-plays.
     */
    String playPath="";
    String audPath="";
    RelativeLayout rl_play;
	ImageView iv_status_play;
    Button btn_comment_recording_play;

    // 试听本地录音
    public void FromAudition(RelativeLayout rl_play,ImageView iv_status_play,final String audPathf){
    	audPath=audPathf;
    	this.rl_play=rl_play;
    	this.iv_status_play=iv_status_play;
    	playerPause();
       this.rl_play.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Player(audPath);		
			PlayStatus();
		}
	    });
    	
    }
    /**
     * Loads or downloads at once, and each later tap repeats that; once the file is cached,
     * repeated taps reach Player with the same path and toggle pause and resume.
     */
    public void FromNetAudition(RelativeLayout rl_play,ImageView iv_status_play,final String audPathf){
    	this.rl_play=rl_play;
    	this.iv_status_play=iv_status_play;
    	initDownloadVoice(audPathf);
    	
    		 this.rl_play.setOnClickListener(new View.OnClickListener() {
     			@Override
     			public void onClick(View v) {
     				initDownloadVoice(audPathf);	
     			}
     		 });
    }
    
    /**
     * Records the remote path as currPlayingPath before handing the local file to Player.
     */
    private void initPlayer(String locaFilePath) {
        currPlayingPath = playPath;
        Player(locaFilePath);

    }
	/**
	 * A path different from the loaded one starts fresh playback; the same path pauses if playing,
	 * otherwise resumes. Example: tap A plays, tap A pauses, tap A resumes, tap B starts B. Each
	 * branch logs an analytics event.
	 */
	private void Player(String locaFilePath) {
		Boolean isFirst=false;
		if(!currPlayinglocaPath.equals(locaFilePath)){
			isFirst=true;
			isPlayStatus=3;
			currPlayinglocaPath=locaFilePath;
		}
		if(isFirst){
			isPlayStatus=1;
			player.playUrl(currPlayinglocaPath);
			player.play();
			MobclickAgent.onEvent(ctx, "play_aud_press");
		}else if(player.mediaPlayer.isPlaying()){
			isPlayStatus=2;
			player.pause();
			MobclickAgent.onEvent(ctx, "pause_aud_press");
		}else {
			isPlayStatus=1;
			player.play();
			MobclickAgent.onEvent(ctx, "play_aud_press");	
		}
		PlayStatus();	
	}
	
	

	 /**
	  * Keys are remote paths with a download in flight, values are unused; the map stops the same
	  * path from being downloaded twice at once.
	  */
	 public Map<String,String> DownloadingMap=new HashMap<String,String>();
	    /**
	     * The cache file is FILE_PATH_AUDIO plus md5_3 of the public URL plus ".amr". A missing
	     * file starts a download; an existing file plays. If a download is already running, only
	     * playPath changes, so that download auto-plays when it finishes.
	     */
	    private void initDownloadVoice(String playPath) {
	        String uri = Common.getPublicAudioUrl(playPath); 
	        String locaFilePath = MyApplication.FILE_PATH_AUDIO + Common.md5_3(uri) + ".amr";
	        this.playPath = playPath;
	        if (!new File(locaFilePath).exists()&& !DownloadingMap.containsKey(playPath)) {
	            Map<String, Object> paramMap = new HashMap<String, Object>();
	            paramMap.put("uri", uri);
	            paramMap.put("locaFilePath", locaFilePath);
	            paramMap.put("playPath", playPath);
	            DownloadingMap.put(playPath, "");
	            new DownloadVoice().init(paramMap).execute();

	        } else if (new File(locaFilePath).exists()) {
	            initPlayer(locaFilePath);
	        }
	    }
	    
	    /**
	     * A finished download only plays if its path is still the latest request; older ones just
	     * stay in the cache. The in-flight entry is removed either way.
	     */
	    private void DownloadVoiceSuc(Map<String, Object> paramMap) {
	        String playPath = paramMap.get("playPath").toString();
	        if (playPath.equals(this.playPath)) {
	            // 下载完成，自动播放
	            String locaFilePath = paramMap.get("locaFilePath").toString();
	            initPlayer(locaFilePath);
	        }
	        DownloadingMap.remove(playPath);
	    }

	    /**
	     * runTask downloads the file through HttpService; handleData plays on an OK code, and any
	     * other code or errorFinally clears the in-flight entry so a later request can retry.
	     */
	    protected class DownloadVoice extends AsyncHandle {

	        @Override
	        protected String runTask (Map<String, Object> paramMap) {
	            HttpService hs = new HttpService();
	            return hs.downLoadFile(paramMap.get("uri").toString(),
	                    paramMap.get("locaFilePath").toString());
	        }

	        @Override
	        protected void handleData(JSONObject paramJSONObject,
	                Map<String, Object> paramMap) throws JSONException {
	            // getInt throws JSONException if the response has no "code" key.
	            int retCode = paramJSONObject.getInt("code");
	            // intValue unboxes OK, so the check compares numbers.
	            if (retCode == ErrorCode.OK.intValue()) {
	            	DownloadVoiceSuc(paramMap);
	            } else {
	                String playPath = paramMap.get("playPath").toString();
	                DownloadingMap.remove(playPath);
	            }
	        }

	        @Override
	        protected void errorFinally(Map<String, Object> paramMap) {
	            String playPath = paramMap.get("playPath").toString();
	            DownloadingMap.remove(playPath);
	        }
	 
}
}
