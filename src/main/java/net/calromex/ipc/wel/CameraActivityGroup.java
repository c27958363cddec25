/*
 * Hosts the camera screens as embedded activities inside one container view and moves between them
 * when notification-center messages arrive. Each show method packs the camera carried by a
 * notification into a Bundle and calls switchToNewView. That method records the screen being left
 * on a class back stack, starts the new one through the local activity manager and puts its window
 * in the container. OnReturnAction pops that stack and replays the matching show method with the
 * returning flag set, so the replay neither pushes again nor clears the top. Touch and key input
 * are passed on to the embedded activity.
 */
package net.calromex.ipc.wel;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;

import com.misc.objc.NSNotification;
import com.misc.objc.NSNotificationCenter;
import com.misc.objc.NSSelector;

import java.util.Stack;

public class CameraActivityGroup extends ActivityGroup {
	public static final String ACTION_SHOW_VIDEO = "show video";
	public static final String ACTION_BEGIN_EDIT = "begin edit";
	public static final String ACTION_FINISH_EDIT = "finish edit";
	public static final String ACTION_SHOW_SEARCH = "show search";
	public static final String ACTION_RETURN = "return";
	public static final String ACTION_PREVIEW = "preview";
	public static final String ACTION_SHOW_LIST = "show list";
	public static final String ACTION_SHOW_USER = "show user info";
	public static final String ACTION_SHOW_PROPERTY = "show property";
	
	/**
	 * Classes of screens left behind, newest on top; only switchToNewView pushes and only
	 * OnReturnAction pops.
	 */
	private Stack<Class<?>> activityStack = new Stack<Class<?>>();
	private ViewGroup container = null; 
	private String curActivity = null;

	/**
	 * True only while OnReturnAction replays a screen; it stops switchToNewView from pushing the
	 * screen being left and from adding the clear-top flag.
	 */
	private boolean returning = false;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.camera_activity_group); 

        container = (ViewGroup)findViewById(R.id.linearLayout_one);
        container.setBackgroundColor(Color.WHITE);
       
        addObserver();
        // The list screen is the first one shown and nothing is pushed for it, since no embedded
        // activity is current yet.
        showCameraListView(null);
    }

	private void addObserver() {
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		nc.addObserver(this, new NSSelector("showCameraVideoView"), ACTION_SHOW_VIDEO, null);
		nc.addObserver(this, new NSSelector("showCameraPropertyView"), ACTION_SHOW_PROPERTY, null);
		nc.addObserver(this, new NSSelector("showSearchCameraView"), ACTION_SHOW_SEARCH, null);
		nc.addObserver(this, new NSSelector("OnReturnAction"), ACTION_RETURN, null);
 		nc.addObserver(this, new NSSelector("showCameraListView"), ACTION_SHOW_LIST, null);
 		nc.addObserver(this, new NSSelector("showCameraUserView"), ACTION_SHOW_USER, null);
	}
    
    public void showCameraListView(NSNotification note){
    	container.removeAllViews();
    
    	this.switchToNewView(CameraList.class, null);
    }
    
    public void showCameraUserView(NSNotification note){
    	container.removeAllViews();
    	
    	// The notification must carry an IpCamera as its object; the camera goes into the bundle
    	// both as an identity string and as the Serializable object.
    	IpCamera camera = (IpCamera) note.object();
    	Bundle bundle = new Bundle();
    	bundle.putString("camera_id", camera.getIdentity());
    	bundle.putSerializable("camera", camera);
    	this.switchToNewView(CameraUserProperty.class, bundle);
    }
    
    public void OnReturnAction(NSNotification note){
         // Requires at least one pushed screen, as Stack.pop throws EmptyStackException on an
         // empty stack.
         Class<?> prevActivity = activityStack.pop();
    	 Log.e("stack", "pop " + prevActivity.toString());
    
    	 // Example: list, then property pushes CameraList; a return pops it and shows the list
    	 // again without pushing, so the stack ends empty.
    	 returning = true;
   	 	 if (prevActivity.equals(CameraList.class)){
    		this.showCameraListView(null);    		
    	 }
    	else if (prevActivity.equals(CameraSearch.class)){
    		this.showSearchCameraView(null);
    	}
    	else if (prevActivity.equals(CameraProperty.class)){
    		this.showCameraPropertyView(null);
    	}
    	else if (prevActivity.equals(CameraVideo.class)){
    		// Cleared before the video replay, so that branch acts like a forward move: the screen
    		// being left is pushed and clear-top is set. It also reuses the return notification,
    		// which must then carry the camera.
    		returning = false;
    		this.showCameraVideoView(note);
    	}
    	returning = false;
    }
 
    public void showCameraVideoView(NSNotification note){

     	IpCamera camera = (IpCamera) note.object();
     	Bundle bundle = new Bundle();
    	bundle.putString("camera_id", camera.getIdentity());
    	bundle.putSerializable("camera", camera);

    	this.switchToNewView(CameraVideo.class, bundle);
    }
    
    public void showCameraPropertyView(NSNotification note){
    	
    	// A null note, or a note with no camera as on a return, starts the property screen with an
    	// empty bundle.
    	IpCamera camera = null;
    	Bundle bundle = new Bundle();
    	if (null != note){
    		camera = (IpCamera) note.object();
    		if (null != camera){
    			bundle.putString("camera_id", camera.getIdentity());
    			bundle.putSerializable("camera", camera);
    		}
    	}
    	
  	   	this.switchToNewView(CameraProperty.class, bundle);
    }
  
    public void showSearchCameraView(NSNotification note){

    	this.switchToNewView(CameraSearch.class, null);
    } 
    
    protected void switchToNewView(Class<?> activityClass, Bundle bundle){
    	boolean cleartop = false;
    	// Example: moving forward to CameraVideo gives cleartop true; replaying CameraProperty on
    	// a return gives false, and CameraList and CameraSearch get false in every case.
    	if (false == returning && (activityClass.equals(CameraUserProperty.class) 
    			|| activityClass.equals(CameraVideo.class)
    			|| activityClass.equals(CameraProperty.class)) )
    		cleartop = true;
    	switchToNewView(activityClass, bundle, cleartop);
    }
    
	protected void switchToNewView(Class<?> activityClass, Bundle bundle, boolean cleartop) {
		
		container.removeAllViews();
		// The class's string form is the id given to the local activity manager, so each screen
		// class has one id shared by every visit.
		curActivity = activityClass.toString();
		
		// Read before startActivity, so this is still the screen being left.
		Activity current = getCurrentActivity();
		if (null != current && !returning){
			// the user property and video views are never pushed onto the back stack
			if (current.getClass().equals(CameraUserProperty.class) || current.getClass().equals(CameraVideo.class)){
				;
			} else {
					activityStack.push(current.getClass() );
		        	Log.e("stack", "push " + current.toString());		        	
			}
		}
		
		Intent intent = new Intent(this, activityClass);
		// With clear-top the manager starts a fresh instance under that id instead of reusing the
		// running one, so the new camera extras take effect.
		if (cleartop){
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		if (bundle!= null){
			intent.putExtras(bundle);
		}
	    Window window = getLocalActivityManager().startActivity(curActivity, intent);
		container.addView(window.getDecorView() );		
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Activity currentActivity = getLocalActivityManager().getCurrentActivity();
		// The embedded activity's own result is ignored; the group reports every touch as handled.
		currentActivity.onTouchEvent(event);
		
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Whether the key counts as handled is whatever the embedded activity returns.
		return getCurrentActivity().onKeyDown(keyCode, event);
	}

	/** The observers added in onCreate go with the activity. */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the group after the superclass teardown stops later navigation notifications
		// from reaching it.
		NSNotificationCenter.defaultCenter().removeObserver(this);
	}
}
