/*
 * Hosts one child activity at a time inside a container view, switching among the instruction,
 * camera detail and bug feedback screens. A switch comes from a notification named by one of the
 * three action constants or from a direct call. Each switch runs through switchToNewView, which
 * starts the child through the local activity manager and puts its window's decor view into the
 * container. Before each switch the current child's class is pushed on activityStack unless
 * returning is set.
 */
package net.calromex.ipc.wel;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;

import com.misc.objc.NSNotification;
import com.misc.objc.NSNotificationCenter;
import com.misc.objc.NSSelector;

import java.util.Stack;

public class InstrucationGroups extends ActivityGroup {

 
	public static final String ACTION_SHOW_IPCAMERA_DETAIL = "show ipcamera detail";
	public static final String ACTION_SHOW_BUG_FEEDBACK = "show bug feedback";
	public static final String ACTION_SHOW_INSTRUCTION = "show instruction";


	private ViewGroup container;
	
	private boolean returning = false;
	/**
	 * Class history of the children shown; pushes happen only in switchToNewView.
	 */
	private Stack<Class<?>> activityStack = new Stack<Class<?>>();	
	private String curActivity;
	
	
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.instucation_groups);

		this.container = (ViewGroup) findViewById(R.id.instrucationGroups);
		container.setBackgroundColor(Color.WHITE);

		// child views are loaded into the container on each switch
		curActivity = null;
		
	
		// The first screen is shown by a direct call with a null note, before the observers are
		// added.
		this.showInstructionView(null);
		
		
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		// Selector names must match the public handler methods below, each taking an
		// NSNotification.
		nc.addObserver(this, new NSSelector("ipCameraDetailView"),
				InstrucationGroups.ACTION_SHOW_IPCAMERA_DETAIL, null);
		nc.addObserver(this, new NSSelector("bugFeedbackView"),
				InstrucationGroups.ACTION_SHOW_BUG_FEEDBACK, null);
		
		nc.addObserver(this, new NSSelector("showInstructionView"),
				InstrucationGroups.ACTION_SHOW_INSTRUCTION, null);

	}
    public void showInstructionView(NSNotification note) {
		container.removeAllViews();
		switchToNewView(Instruction.class, null);
	}
    
	public void ipCameraDetailView(NSNotification note) {
		Log.e("ipCameraDetailView", "ipCameraDetailView");
		
		switchToNewView(IpCameraDetail.class, null);
	}
	
	public void bugFeedbackView(NSNotification note){
		Log.e("bugFeedbackView", "bugFeedbackView");
		switchToNewView(BugFeedback.class, null);
		
	}

	protected void switchToNewView(Class<?> cls, Bundle bundle) {

		boolean cleartop = false;
		// Only BugFeedback and IpCameraDetail get FLAG_ACTIVITY_CLEAR_TOP, and only when returning
		// is false; Instruction never does.
		if ( !returning && (cls.equals(BugFeedback.class) || cls
				.equals(IpCameraDetail.class)))
			cleartop = true;

		switchToNewView(cls, bundle, cleartop);
	}

	protected void switchToNewView(Class<?> cls, Bundle bundle,
			boolean cleartop) {

		container.removeAllViews();
		// The class string is the id given to the local activity manager, so switching to the same
		// class again uses the same id.
		curActivity = cls.toString();

		// The current child is read before the new one starts, so its class is the one pushed.
		Activity curAct = this.getCurrentActivity();
		if (curAct != null && !returning) {
			activityStack.push(curAct.getClass());
			Log.e("stack", "push " + curAct.toString());
		}

		Intent intent = new Intent(this, cls); // 一个可在不同的Activity间传递的消息实现
		if (cleartop)
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		if (bundle != null)
			intent.putExtras(bundle);

		Window window = this.getLocalActivityManager().startActivity(
				curActivity, intent);

		// The started window's decor view becomes the container's only child, since removeAllViews
		// ran first.
		container.addView(window.getDecorView());
	}

	/** The observers added in onCreate go with the activity. */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the three registrations made in onCreate.
		NSNotificationCenter.defaultCenter().removeObserver(this);
	}
}
