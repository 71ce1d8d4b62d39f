/*
 * Checks the server for a newer app build and offers it through a CheckVersionDialog. runTask
 * fetches the version data via nnSyncApi, and handleData compares the remote version with the
 * installed one and with a version the user chose to ignore, then either reports state 4 and shows
 * the dialog or reports state 2. Subclasses implement showVersionState to show those states, and
 * the dialog either opens an already downloaded APK or hands a DownloadItemBean to
 * UpdateVersionService.
 */
package com.lornerel.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lornerel.MyApplication;
import com.lornerel.bean.DownloadItemBean;
import com.lornerel.dialog.CheckVersionDialog;
import com.lornerel.service.UpdateVersionService;
import com.lornerel.web.nnSyncApi;

import java.io.File;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Version extends AsyncHandle {
	private Context context;
	private CheckVersionDialog tipdialog;
	private boolean showTips = false;
	private boolean downloadImmediately = false;
	private int versionState = 0;// 版本状态 0:未检测 1:检测中2:已是最新3:下载中4:新版本

	private String version;
	private String desc;
	private String downloadurl;
	private String datetime;
	private String localVersion;

	/**
	 * handleData replaces this default with a name holding the remote version, so the exists()
	 * checks in showDownloadDialog only find an APK of that same version.
	 */
	private String savePath = MyApplication.FILE_PATH_TEMP + "lornerel.apk";
	private int filesize;

	private boolean isshowVerD = true;

	public Version(Context context, boolean downloadImmediately, boolean showTips) {
		this.context = context;
		this.localVersion = SpocketHelper.getPackageVersion(context);
		this.downloadImmediately = downloadImmediately;
		this.showTips = showTips;
	}

	public Version(Context context, boolean downloadImmediately, boolean showTips, boolean isshowVerD) {
		this.context = context;
		this.localVersion = SpocketHelper.getPackageVersion(context);
		this.downloadImmediately = downloadImmediately;
		this.showTips = showTips;
		this.isshowVerD = isshowVerD;
	}

	@Override
	protected String runTask(Map<String, Object> parameters) {
		return nnSyncApi.checkVersion();
	}

	@Override
	protected void handleData(JSONObject result, Map<String, Object> parameters) throws JSONException {
		try {
			version = result.getString("version");
			// Offered only if remote differs from installed and either showTips is set or remote
			// differs from the ignored version saved by onNeglect; e.g. installed 1.0, remote 1.2,
			// ignored 1.2 shows the dialog only when showTips is true.
			if (!version.equals(localVersion) && (showTips || !version.equals(context
					.getSharedPreferences("version_info", Context.MODE_PRIVATE).getString("version_info", "")))) {
				version = result.getString("version");
				desc = result.getString("changelog");
				downloadurl = result.getString("update_url");// lianjie
				datetime = "";
				filesize = result.getInt("pkg_size");
				savePath = MyApplication.FILE_PATH_TEMP + "lornerel." + version + ".apk";
				showVersionState(4);
				showDownloadDialog();
			} else {
				showVersionState(2);
				if (showTips) {
					Common.tip(context, "已经是最新版本");
				}
			}
		} catch (Exception e) {

		}
	}

	public abstract void showLatestVersion(String Version, String Desc, String DateTime, String DownloadUrl);

	public abstract void showVersionState(int versionState);

	public void showDownloadDialog() {
		tipdialog = new CheckVersionDialog(context);
		tipdialog.setTitle("发现新版本: " + version);
		tipdialog.setMsg(desc);
		final File file = new File(savePath);
		if (file.exists()) {
			tipdialog.setConfimButtonText("立即安装");
		} else {
			tipdialog.setConfimButtonText("立即更新");
		}
		tipdialog.setClickCallback(new CheckVersionDialog.IClickCallback() {
			@Override
			public void onConfirm() {
				// Checked again at click time, so a file that appeared after the dialog opened is
				// installed rather than downloaded again.
				if (file.exists()) {
					SpocketHelper.openApk(file, context);
					tipdialog.dismiss();
				} else {
					showVersionState(3);
					DownloadItemBean download = new DownloadItemBean();
					download.title = "咚咚" + version + "版本升级";
					download.save_path = savePath;
					download.total_size = filesize;
					download.url = downloadurl;

					Intent itdownload = new Intent(context, UpdateVersionService.class);
					itdownload.putExtra("download", download);
					context.startService(itdownload);
					tipdialog.dismiss();
				}
			}

			@Override
			public void onCancel() {
				tipdialog.dismiss();
			}

			@Override
			public void onNeglect() {
				SharedPreferences sp = context.getSharedPreferences("version_info", Context.MODE_PRIVATE);
				// Saving the offered version makes later checks with showTips false skip it until
				// a different version appears; commit() writes synchronously.
				sp.edit().putString("version_info", version).commit();
				tipdialog.setNeglectBackgound(true);
				tipdialog.dismiss();
			}
		});
		tipdialog.show();
	}

}
