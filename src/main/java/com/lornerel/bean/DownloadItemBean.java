/*
 * Serializable holder of one download's title, URL, save path, progress counters, version and
 * state, all as public mutable fields.
 */
package com.lornerel.bean;

import java.io.Serializable;

public class DownloadItemBean implements Serializable{
	private static final long serialVersionUID = 1L;
	public String title;
	public String url;
	public String save_path;
	public long current_download;
	public long total_size;
	public String version;
	public int state;
}
