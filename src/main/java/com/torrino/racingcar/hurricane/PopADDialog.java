/*
 * Shows a pop-up ad whose picture is decoded from the file named by AdVariable.adimgName in the
 * external-storage download folder, with the button text taken from AdVariable.downinfo. Tapping
 * the picture or the download button reports the click through DownloadImage, dismisses the dialog
 * and opens a link. The close button only dismisses. Each onCreate also reports a show and saves
 * the current time in minutes under AdVariable.POPTIMEDIFF in the "plpopad" preferences.
 */
package com.torrino.racingcar.hurricane;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PopADDialog extends Dialog {
	private DownloadImage dImage;
	private Context context;
	
	public PopADDialog(Context context) {
		super(context);
		this.context = context;
	}

	public PopADDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popad);
		dImage = new DownloadImage(context);
		Button btnClose = findViewById(R.id.btn_close);
		Button btnDown = findViewById(R.id.btn_down);
		ImageView imgad = findViewById(R.id.img_ad);
	
		// A missing file is only logged and leaves fis null, and the dialog still goes on to set
		// up its buttons.
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(Environment.getExternalStorageDirectory().getPath() + "/download/" + AdVariable.adimgName);
		} catch (FileNotFoundException e) {
			 
			e.printStackTrace();
		} 
		imgad.setImageBitmap(BitmapFactory.decodeStream(fis));
		if (fis != null) {
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		btnDown.setText(AdVariable.downinfo);

		View.OnClickListener closeClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();				
			}
		};
		
		btnClose.setOnClickListener(closeClickListener);
		
		// Set on both the picture and the download button, so either tap is counted and opens the
		// same link.
		View.OnClickListener openClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dImage.updatePopnum(AdVariable.PopPackage);
				
				dismiss();
				
				String url;
				
				if(AdVariable.popUrl.equals("") || AdVariable.popUrl.equals(null)){
					url = "market://details?id=" + AdVariable.PopPackage;
				}else{
					url = AdVariable.popUrl;
				}
			
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW,uri);
				try {
					context.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		};	
		
		imgad.setOnClickListener(openClickListener);
		btnDown.setOnClickListener(openClickListener);		
		
		dImage.addPopnum(AdVariable.PopPackage);
		
		// store the show time in minutes
		int factor=1000*60;
        SharedPreferences preference = context.getSharedPreferences("plpopad", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit=preference.edit();
                     
        // Minutes keep the value within int range, e.g. 1,700,000,000,000 ms / 60,000 =
        // 28,333,333.
        edit.putInt(AdVariable.POPTIMEDIFF, (int) (System.currentTimeMillis()/factor));
        edit.commit();
     
	}
		
}
