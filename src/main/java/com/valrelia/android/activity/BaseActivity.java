/*
 * Base screen for the SDK's activities: it consumes touch-downs outside the window and offers
 * background image loading. Both loaders run on SdkLoader.executor, so loadDynamicSdk must have
 * run first; the Bitmap is fetched off the main thread and applied to the ImageView in
 * onPostExecute on the main thread.
 */
package com.valrelia.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.valrelia.android.SdkLoader;
import com.valrelia.android.api.ValreLiaExceptionCode;
import com.valrelia.android.utils.ImageUtils;
import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.ResourceIds;
import com.valrelia.android.utils.ToastUtils;

public class BaseActivity extends FragmentActivity {
	public Context mContext = this;

	public Animation anim_from_right;
	public Animation anim_to_left;

	public final String STATUS_RESET_PWD = "1";
	public final String STATUS_NO_RESET_PWD = "";
	
	/**
	 * Event coordinates are relative to the window, so a point counts as outside only beyond the
	 * decor view plus the touch slop; with a slop of 16 and a width of 1080, x = 1100 is outside
	 * and x = 1090 is not.
	 */
	private boolean isTouchOutside(Activity act, MotionEvent event) {

		int x = (int)event.getX();
		int y = (int)event.getY();
		int slop = ViewConfiguration.get(act).getScaledWindowTouchSlop();
		View decorView = act.getWindow().getDecorView();

		return (x < -slop ) || (y < -slop)
				|| (x > (decorView.getWidth() + slop)) || (y > (decorView.getHeight() + slop));

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {		
		// A down press outside is consumed so it goes no further; everything else takes the
		// default handling.
		if(MotionEvent.ACTION_DOWN == event.getAction() && isTouchOutside(this, event)){
			return true;
		}else{
			return super.onTouchEvent(event); 
		}

	}
	
	/**
	 * Loads url through loadCaptcha; when no Bitmap comes back the view shows defaultResId, and 0
	 * leaves the current image in place.
	 */
	protected void loadImageAsync(ImageView imageView,String url, int defaultResId) {		
		new AsyncTask<View,String,Bitmap>(){
			private ImageView imageView;
			@Override
			protected Bitmap doInBackground(View... params) {
				// Kept in the task's own field so onPostExecute can reach the view passed to
				// executeOnExecutor.
				imageView = (ImageView)params[0];
				try {
					
					return SdkLoader.authApi.loadCaptcha(mContext, url);
				} catch (ValreLiaExceptionCode e) {
					int errCode=e.mCode;
					String errMessage=e.getMessage();
					if(e.mCode!=-1)
						errMessage=ValreLiaExceptionCode.getErrorMessage(errCode);
					
					LogUtils.printExceptionStackTrace(e);
				}
				return null;
			}
			
			protected void onPostExecute(Bitmap result) {
				if(result!=null){
					ImageUtils.setImageBitmap(imageView, result);
				}else {					
					if(defaultResId!=0){
						imageView.setImageResource(defaultResId);
					}
				}
			}
			
			protected void onProgressUpdate(String... message) {
				if(message == null){
					return;
				}
				ToastUtils.show(mContext, message[0]);
			}
			
		}.executeOnExecutor(SdkLoader.executor, imageView);
	}
	
	/**
	 * for captcha
	 */
	public void doGetCaptcha(ImageView imageView){
		// Fetches the image through loadLogo; on failure a toast is shown and the null Bitmap is
		// still handed to ImageUtils.
		new AsyncTask<View , String, Bitmap>(){
			private ImageView imageView;

			@Override
			protected Bitmap doInBackground(View... params) {
				imageView = (ImageView)params[0];
				Bitmap bitmap = null;
				try {
					bitmap = SdkLoader.authApi.loadLogo(mContext);
				} catch (ValreLiaExceptionCode e) {
					LogUtils.printExceptionStackTrace(e);					
					int errCode=e.mCode;
					String errMessage=e.getMessage();
					if(e.mCode!=-1)
						errMessage=ValreLiaExceptionCode.getErrorMessage(errCode);
					// publishProgress moves the text to the main thread, where onProgressUpdate
					// shows it as a toast after the captcha_failed string.
					publishProgress(getString(ResourceIds.StringIds.captcha_failed) + errMessage);
				}
				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				ImageUtils.setImageBitmap(imageView, result);
			}

			@Override
			protected void onProgressUpdate(String... message) {
				if(message == null){
					return;
				}
				ToastUtils.show(mContext, message[0]);
			}
			
			
		}.executeOnExecutor(SdkLoader.executor, imageView);
	}
	
	public void showAgreement(){
		Intent intent = new Intent(mContext,ValreLiaAgreementActivity.class);
		startActivity(intent);
	}
}
