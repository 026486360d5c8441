package com.jalrovel.fzh.utils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrovel.fzh.R;

public class ToastUtil {
	

	 /**
	  * A single view and window manager are shared by all calls; the view is inflated once from
	  * the first context's application and reused.
	  */
	 static WindowManager mWindowManager ;
	 static View view; 
	static Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			


			super.handleMessage(msg);
			
			// Any message removes the view if it is still attached.
			if(view.getParent() != null){
				mWindowManager.removeView(view);
			}
		}
	};
	
	

	public static void showMessage(Context act , int msg)
	{
		showMessage(act,act.getString(msg));

	}
	public static void showMessage(Context context, String msg) {
		 mWindowManager =
	                (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		 // from the application, so the shared fields keep no Activity alive
		 LayoutInflater inflater = LayoutInflater.from(context.getApplicationContext());
		 if(view == null){
			 view = inflater.inflate(R.layout.toast_frame, null);
       	view.setBackgroundResource(R.drawable.toast_frame);  
		 }
		TextView tv = (TextView) view.findViewById(R.id.message);
		tv.setText(msg);
		RotateAnimation rotateAnimation = (RotateAnimation) AnimationUtils
				.loadAnimation(context, R.anim.icon_wait);
		ImageView img_loading = (ImageView) view.findViewById(R.id.icon);

		img_loading.setAnimation(rotateAnimation);
		// The view is added only when not already shown. Otherwise only the text changes, and any
		// pending message 101 is cancelled. Either way message 101 removes it two seconds later.
		if(view.getParent() == null){
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.gravity = Gravity.BOTTOM ;
		params.alpha = 0.85f;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // TYPE_SYSTEM_ALERT windows need the system alert window permission on Android.
        params.type=WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;  
        params.flags = 2008;
        params.format = PixelFormat.TRANSLUCENT;
        params.verticalMargin = 0.2f;
        params.windowAnimations = 0;  

		mWindowManager.addView(view, params); 
		}else{
			handler.removeMessages(101);
			
			
		}
		handler.sendEmptyMessageDelayed(101, 2000);
	} 
		
	/**
	 * Does nothing when no view was ever shown or it is already detached.
	 */
	public static void cancelCurrentToast(){
		if(view != null && view.getParent() != null){
			mWindowManager.removeView(view);
		}
		
	}

}
