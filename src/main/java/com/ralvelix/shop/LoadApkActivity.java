/*
 * Downloads the update package from Constant.getLoadApkUrl() on a worker thread and saves it in
 * the app's external files directory. Once the download completes, it hands the file to the
 * package installer and closes. On any exception the screen stays open and loadingText shows a
 * failure message.
 */
package com.ralvelix.shop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.ralvelix.shop.utils.Constant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本apk并交给安装程序
 */
public class LoadApkActivity extends Activity {

	private TextView loadingText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_load);
		loadingText = (TextView) findViewById(R.id.loadingText);
		final String path = Constant.getLoadApkUrl();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The file name is the URL's last path segment, e.g. a URL ending in /shop.apk is
				// saved as shop.apk.
				final File file = new File(getExternalFilesDir(null), path.substring(path.lastIndexOf("/") + 1));
				try {
					HttpURLConnection con = (HttpURLConnection) new URL(path).openConnection();
					con.setConnectTimeout(5000);
					InputStream is = con.getInputStream();
					FileOutputStream os = new FileOutputStream(file);
					byte[] bytes = new byte[1024];
					int len;
					// Copies in 1 KB chunks until read returns -1 at the end of the stream.
					while ((len = is.read(bytes)) != -1) {
						os.write(bytes, 0, len);
					}
					os.close();
					is.close();
					// The installer intent and finish run back on the main thread, and only after
					// both streams are closed.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
							startActivity(intent);
							finish();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loadingText.setText("下载失败");
						}
					});
				}
			}
		}).start();
	}
}
