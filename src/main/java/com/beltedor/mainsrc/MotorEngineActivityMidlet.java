/*
 * Hosts the Game view as a full-screen Android activity and forwards input and lifecycle events to
 * the static Game, SoundManager and ItemPurchase code. onCreate records the screen size, prepares
 * a save file on mounted external storage and installs the view. The back key opens an exit dialog
 * that ConfirmExitListener and CancelExitListener handle. Pausing and resuming toggle the view's
 * paused flag. onDestroy stops the game and waits for its loading thread before calling
 * Game.shutdown.
 */
package com.beltedor.mainsrc;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;

import sdk.core.hooks.ActivityHooks;

public class MotorEngineActivityMidlet extends Activity {
	public static MotorEngineActivityMidlet instance;
	public static int screenWidth=0;
	public static int screenHeight=0;
	
	public static int touchState=0;
	
	public static int pointerCount = 0;
	
	//存储地址
	public File saveFile;
	
	public static MotionEvent lastMotionEvent = null;
	
	private Game gameView;
	
	private int touchX;
	private int touchY;
	
	public MotorEngineActivityMidlet(){
		super();
		// The static instance is set in the constructor, before onCreate runs, and the back-key
		// dialog is built on it.
		instance=this;
	}
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		screenWidth=getWindowManager().getDefaultDisplay().getWidth();
		screenHeight=getWindowManager().getDefaultDisplay().getHeight();
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			Log.v("提示", "有SD卡");
			//如果SD卡存在，则在SD卡上建立此文件夹
			File sdFile=new File(Environment.getExternalStorageDirectory(),"ysgame");
			// saveFile is assigned only when external storage is mounted; otherwise it stays null.
			saveFile=new File(sdFile,"save.yssg");
			if(!sdFile.exists())
			{
				sdFile.mkdirs();
			}
			if(!saveFile.exists())
			{
				try 
				{
					saveFile.createNewFile();
					System.out.print("创建的文件是："+saveFile.toString());
				}
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}
        
        gameView = new Game(this);
        setContentView(gameView);
        // ActivityHooks.onActivityCreate runs only on a fresh start. A recreated activity passes
        // its bundle to onRestoreInstanceState instead.
        if(savedInstanceState == null) {
        	ActivityHooks.onActivityCreate(MotorEngineActivityMidlet.instance);
        	Log.w(this.getClass().getName(), "SIS is null");
		} else {
			this.onRestoreInstanceState(savedInstanceState);			
		}
    }
    
    //销毁后一定会运行的代码
    @Override
    protected void onDestroy(){
    	ActivityHooks.onActivityDestroy(MotorEngineActivityMidlet.this);
    	super.onDestroy();
    	Log.v(this.getClass().getName(), "onDestroy");
		SoundManager.stopMusic();
		// Game.running is cleared before the join below, and the join is retried after each
		// interruption. This method therefore blocks until the loading thread ends, and only then
		// calls Game.shutdown.
		Game.running=false;				
		
		// wait for the thread to finish
		boolean retry = true;
		while(retry) {
			try {
				gameView.loadingThread.join();
				retry = false;
			} catch(InterruptedException e) {}
		}
    	System.out.println("释放游戏资源");
		Game.shutdown();
    }

	@Override
	public boolean onKeyDown(int keyCode ,KeyEvent event)
	{//拦截返回键
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			AlertDialog.Builder normalDialog = new AlertDialog.Builder(MotorEngineActivityMidlet.instance);
			normalDialog.setMessage("确定要退出吗?");
			normalDialog.setTitle("提示");
			normalDialog.setPositiveButton("确认", new ConfirmExitListener(this));
			normalDialog.setNegativeButton("取消", new CancelExitListener(this));
			normalDialog.create().show();
			// Returning true consumes the back key, so the default back handling does not run.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		Log.v(this.getClass().getName(), "onPause()");
		super.onPause();
		Game.pause();			
		gameView.paused = true;
	}
	
	@Override
	protected void onRestart() {
		Log.w(this.getClass().getName(), "onRestart");
		super.onRestart();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.v(this.getClass().getName(), "onRestoreInstanceState()");
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		Log.v(this.getClass().getName(), "onResume()");
		super.onResume();
		gameView.paused = false;		
		SoundManager.resumeMusic();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.w(this.getClass().getName(), "SIS called");
	}	
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	touchX = (int)event.getX();
    	touchY = (int)event.getY();
    	
    	pointerCount = event.getPointerCount();
    	lastMotionEvent = event;
    	
    	if(event.getAction() == MotionEvent.ACTION_DOWN) {    			    		
    		// A tap while Game.dialogOpen is set and SaveManager.saved is false triggers purchase
    		// item 0 and closes the dialog. Nothing else receives that tap.
    		if(Game.dialogOpen && !SaveManager.saved) {
				ItemPurchase.purchaseItem(0);
				Game.dialogOpen = false;    			
    		} else if(Game.state==4){
    			// Only in state 4 are coordinates scaled with EngineUtils.scaleCoord and tested
    			// against two hit areas, for items 8 and 9. Other taps reach gameView.onTouchDown
    			// unscaled.
    			touchX=EngineUtils.scaleCoord(touchX,true);
    			touchY=EngineUtils.scaleCoord(touchY,false);
    			if(EngineUtils.inRect(touchX,touchY,new short[]{298,6,343,50})){
    				ItemPurchase.purchaseItem(8);
    			}else if(EngineUtils.inRect(touchX,touchY,new short[]{348,6,393,50})){
    				ItemPurchase.purchaseItem(9);
    			}
    		}else{
				gameView.onTouchDown(touchX,touchY);				
    		}
		}else if(event.getAction() == MotionEvent.ACTION_UP) {
    		// Releasing the touch clears the pointer count, touch state and coordinates. Other
    		// actions, such as moves, only update touchX, touchY, pointerCount and
    		// lastMotionEvent.
    		pointerCount = 0;    		
    		touchState = 0;	
    		gameView.onTouchUp();   
    		touchX = 0;
    		touchY = 0;
    	}
    	return true;
	}
}
