/*
 * Records microphone audio as AMR narrowband into the file given by setSavePath. A 100 ms timer
 * posts to a handler that either refreshes a volume icon or stops the recording, and an optional
 * one-second timer ticks a caller's handler. Call setSavePath, listenerTime and setIsRStatus(true)
 * before startRecord; stopRecord ends everything and returns the elapsed milliseconds.
 */
package com.lornerel.util;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.lornerel.R;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class RecordManager
{

	// 录音机
	private MediaRecorder mMediaRecorder;
	/** 开始时间 */
	private long startTime;
	/** 结束时间 */
	private long endTime;
	/** 当前的录音状态 */
	Boolean isRStatus = false;
	/** 音量值*/
	private int BASE = 600;
	/** 音量间隔*/
	private int SPACE = 100;// 100ms
	/**
	 * 记时任务
	 */
	Timer timer;
	TimerTask task;
	Handler timeHandler;

	/**
	 * 动画任务
	 */
	Timer showAnmiTimer;
	TimerTask showAnmiTask;
	private ImageView view;
	private File file;

	public RecordManager(ImageView view)
	{
		this.view = view;
	}

	//录制文件存放路径File
	public void setSavePath(File file)
	{

		this.file = file;
	}

	/** 开始录制 */
	public void startRecord()
	{
		try
		{
			// 关闭前边的录音机
			stopRecord();
			// 开始录音
			mMediaRecorder = new MediaRecorder();

			//设置录制音频的来源为麦克
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			//设置录制成amr的格式
			mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			//设置录制音频的编码为默认编码
			mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			//设置录制好的音频文件保存路径
			mMediaRecorder.setOutputFile(file.getAbsolutePath());
			//准备
			mMediaRecorder.prepare();
			//开始
			mMediaRecorder.start();
			// 记录开始时间
			startTime = System.currentTimeMillis();
			if (timeHandler != null) {
				starTimer();
			}
			starShowAnmiTimer();
		}
		catch (IllegalStateException | IOException e)
		{
			// A failure anywhere in setup or start releases the recorder and cancels both timers.
			stopRecord();
		}
		catch (Exception ex)
		{
			stopRecord();
		}
	}

	/** 停止录制，返回这段语音中的时常 */
	public long stopRecord()
	{
		long lenght = 0;
		try
		{
			stopTimer();
			sotpShowAnmiTimer();
			if (mMediaRecorder != null)
			{
				endTime = System.currentTimeMillis();
				try
				{
					// MediaRecorder.stop throws a RuntimeException when no valid audio was
					// captured, e.g. when called right after start. The finally still releases the
					// recorder, and the outer catch leaves the length at 0.
					mMediaRecorder.stop();
				}
				finally
				{
					mMediaRecorder.release();
					mMediaRecorder = null;
				}
				lenght = endTime - startTime;
			}
		}
		catch (Exception ex)
		{
		}
		return lenght;
	}

	public void setIsRStatus(Boolean isRStatus)
	{
		this.isRStatus = isRStatus;
	}

	/** 根据当前音量更新音量图标 */
	private void updateMicStatus()
	{
		if (mMediaRecorder != null && view != null)
		{
			// getMaxAmplitude gives the peak since the previous call, 0 to 32767. Dividing by BASE
			// and taking 20*log10 gives a rough dB level, and db/4 picks an icon from 0 to 7.
			// Example: 6000 gives ratio 10, db 20, icon 5; 32767 gives ratio 54, db 34, and 34/4 =
			// 8 falls to the default volume_0.
			int ratio = mMediaRecorder.getMaxAmplitude() / BASE;
			System.out.println("ratio：" + ratio + "     ");
			int db = 0;// 分贝
			if (ratio > 1)
				db = (int) (20 * Math.log10(ratio));
			System.out.println("分贝值：" + db + "     " + Math.log10(ratio));
			switch (db / 4)
			{
			case 0:
				view.setImageResource(R.drawable.volume_0);
				break;
			case 1:
				view.setImageResource(R.drawable.volume_1);
				break;
			case 2:
				view.setImageResource(R.drawable.volume_2);
				break;
			case 3:
				view.setImageResource(R.drawable.volume_3);
				break;
			case 4:
				view.setImageResource(R.drawable.volume_4);
				break;
			case 5:
				view.setImageResource(R.drawable.volume_5);
				break;
			case 6:
				view.setImageResource(R.drawable.volume_6);
				break;
			case 7:
				view.setImageResource(R.drawable.volume_7);
				break;
			default:
				view.setImageResource(R.drawable.volume_0);
				break;
			}
		}
	}

	/**
	 * Created with no Looper argument, so it binds to the Looper of the thread that constructs
	 * RecordManager; timer threads post here, so icon updates and stopRecord run on that thread.
	 */
	private final Handler showAnmiHandler = new Handler()
		{
			public void handleMessage(Message msg) {
				switch (msg.what)
				{
				case 1:
					updateMicStatus();
					break;
				case 2:
					stopRecord();
					break;
				}
				super.handleMessage(msg);
			}
		};

	/** 开始音量动画任务 */
	private void starShowAnmiTimer()
	{
		if (showAnmiTimer == null)
		{
			// A cancelled Timer cannot be scheduled again, so the stop methods null it and this
			// creates a fresh daemon timer.
			showAnmiTimer = new Timer(true);
		}

		if (showAnmiTask == null)
		{
			showAnmiTask = new TimerTask()
				{
					@Override
					public void run()
					{
						// 需要做的事:发送消息
						Message message = new Message();
						// The first tick runs at once. If isRStatus is false it sends 2, and the
						// handler stops the recording, so the flag must be true while recording.
						if (isRStatus)
						{
							message.what = 1;
						}

						else
						{
							message.what = 2;
						}

						showAnmiHandler.sendMessage(message);
					}

				};
		}

		try
		{
			showAnmiTimer.schedule(showAnmiTask, 0, SPACE);
		}
		catch (Exception e)
		{
		}
	}

	/** 清除动画任务 */
	private void sotpShowAnmiTimer()
	{
		if (showAnmiTimer != null)
		{
			showAnmiTimer.cancel();
			showAnmiTimer = null;
		}

		if (showAnmiTask != null)
		{
			showAnmiTask.cancel();
			showAnmiTask = null;
		}
	}

	/** 设置计时监听 */
	public void listenerTime(Handler handler)
	{
		this.timeHandler = handler;
	}

	/** 开始计时任务，每秒通知一次 */
	private void starTimer()
	{
		if (timer == null)
		{
			timer = new Timer(true);
		}

		if (task == null)
		{
			task = new TimerTask()
				{
					@Override
					public void run()
					{
						// 需要做的事:发送消息
						Message message = new Message();
						message.what = 1;
						timeHandler.sendMessage(message);
					}
				};
		}

		try
		{
			// The first tick comes after one second and then one every second, each sending what=1
			// to the listener's handler.
			timer.schedule(task, 1000, 1000);
		}
		catch (Exception e)
		{
		}
	}

	/** 清除计时任务 */
	private void stopTimer()
	{
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}

		if (task != null)
		{
			task.cancel();
			task = null;
		}
	}

}
