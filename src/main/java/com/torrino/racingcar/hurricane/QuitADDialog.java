/*
 * Builds the dialog shown on quitting, with an ad picture decoded from the file named by
 * AdVariable.QdImgName in the external download folder, and four actions. Back only dismisses.
 * Rate opens the market page for this app's own package. The picture and the download image both
 * open the market page for AdVariable.QdPackage, and quit sends the user to the home screen. Every
 * action dismisses the dialog before starting its intent.
 */
package com.torrino.racingcar.hurricane;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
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

public class QuitADDialog extends Dialog {
	private Context context;

	public QuitADDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quitad);
		Button btnClose = findViewById(R.id.quit_back_btn);
		Button btnRate = findViewById(R.id.quit_rate_btn);
		Button btnQuit = findViewById(R.id.quit_quit_btn);
		ImageView adImage = findViewById(R.id.quit_image);
		ImageView btnDown = findViewById(R.id.quit_download_btn);
	
		// A missing file is only logged and leaves fis null, and the buttons are still wired up.
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(Environment.getExternalStorageDirectory().getPath() + "/download/" + AdVariable.QdImgName);
		} catch (FileNotFoundException e) {
			 
			e.printStackTrace();
		} 
		adImage.setImageBitmap(BitmapFactory.decodeStream(fis));
		if (fis != null) {
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		btnClose.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
			  dismiss();
			}
		});
		
        btnRate.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
			    dismiss();
			    // Built from the running app's package name, so the link follows whatever package
			    // the app is installed under.
			    String str = "market://details?id=" + context.getPackageName();
		        Uri uri = Uri.parse(str);
		        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		        try {
		        	context.startActivity(intent);
		        } catch (ActivityNotFoundException e) {
		        	e.printStackTrace();
		        }
			}
		});
        
        // One listener serves both the ad picture and the download image, so both taps lead to the
        // same market page.
        View.OnClickListener downClickListener = new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				dismiss();
				String url = "market://details?id=" + AdVariable.QdPackage;
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					context.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		};	
		adImage.setOnClickListener(downClickListener);
		
		View.OnClickListener quitClickListener = new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				dismiss();
				// Starts the home screen rather than finishing any activity, so the app is moved
				// to the background instead of being closed.
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addCategory(Intent.CATEGORY_HOME);
				context.startActivity(intent);		
			}
		};		
		btnQuit.setOnClickListener(quitClickListener);
		btnDown.setOnClickListener(downClickListener);
	}	
	
}
