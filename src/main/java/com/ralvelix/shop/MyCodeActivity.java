/*
 * Builds a QR code that encodes a download address carrying the stored merchantID, shows it, and
 * lets the user save it as a PNG. onCreate produces the bitmap once and keeps it in qrCodeBitmap.
 * The save button hands that bitmap to saveFile, which writes it, shows the target directory in a
 * toast and closes the screen. A failed write is instead reported by a toast in onClick.
 */
package com.ralvelix.shop;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.WriterException;
import com.ralvelix.shop.encoding.EncodingHandler;
import com.ralvelix.shop.utils.SharedPreferencesUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 类描述：商户二维码页面
 *
 */
public class MyCodeActivity extends Activity implements View.OnClickListener {

	private Button bt_save;

	/**
	 * Set once in onCreate; it remains null if encoding throws WriterException.
	 */
	Bitmap qrCodeBitmap = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_two_dimension_code_activity);

		bt_save = (Button) findViewById(R.id.bt_save);
		bt_save.setOnClickListener(this);

		// 得到显示二维码的imageview控件
		ImageView myCodeImage = (ImageView) findViewById(R.id.my_code);
		try {
			// 取得商户的ID
			String merchantID = SharedPreferencesUtil.getInstance(MyCodeActivity.this).getKey("merchantID");
			// 根据地址生成二维码图片
			qrCodeBitmap = EncodingHandler.createQRCode("http://www.merchant-portal.example/download.html?&merchantID="+ merchantID, 450,MyCodeActivity.this);

			myCodeImage.setImageBitmap(qrCodeBitmap);
		} catch (WriterException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_save:
			try {
				// 构造画板
				Canvas canvas = new Canvas();
				canvas.drawColor(Color.WHITE);
				// 绘制二维码图片到画板上
				canvas.drawBitmap(qrCodeBitmap, 0, qrCodeBitmap.getHeight(), null);
				// 保存截屏到本地
				saveFile(qrCodeBitmap);
			} catch (IOException e) {
				// 保存失败提示
				Toast.makeText(getApplicationContext(), "保存失败！", 2).show();
				e.printStackTrace();
			}
			break;
		}
	}

	/**
	 * 保存二维码图片到本地
	 */
	public void saveFile(Bitmap bm) throws IOException {
		String dir;
		// 如果系统支持SD卡
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// 获得sd卡路径
			dir = "/sdcard";
		} else {
			// 如果系统不支持SD卡就将路径设置为手机存储路径
			dir = MyCodeActivity.this.getCacheDir().getAbsolutePath();
		}
		File file = new File(dir + File.separator + "twoCode.png");
		// 目录不存在则创建
		File imageDir = new File(dir);
		if (!imageDir.exists()) {
			imageDir.mkdirs();
		}
		// 如果二维码图片不存在则创建该图片
		if (!file.exists()) {
			file.createNewFile();
		}
		// FileOutputStream truncates an existing twoCode.png, so each save overwrites the previous
		// image.
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
		// 压缩二维码图片保存为输出流
		bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
		bos.flush();
		bos.close();
		Toast.makeText(getApplicationContext(), "保存成功！图片存放到" + dir, 2).show();
		finish();
	}
}
