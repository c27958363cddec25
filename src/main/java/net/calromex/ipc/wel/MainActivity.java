/*
 * Hosts three tabs (a camera activity group, a video list and an instruction group) and switches
 * between them from a row of radio buttons. onCreate builds the intents, makes this activity each
 * button's listener, then registers the tabs under fixed tags that onCheckedChanged uses to select
 * one. The tab host and camera button sit in static fields, which lets code outside the activity
 * use them through mainTabHost and switchToCameraTab. An options menu item saves the app
 * configuration and ends the process.
 */
package net.calromex.ipc.wel;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

public class MainActivity extends TabActivity implements
		CompoundButton.OnCheckedChangeListener {

	static RadioGroup radioGroup;
	public static TabHost mainTabHost;
	static RadioButton cameraTab;

	private Intent activityGroupIntent;
	private Intent videoListIntent;
	private Intent instructionIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		radioGroup = (RadioGroup) findViewById(R.id.mainRadio);

		activityGroupIntent = new Intent(this, CameraActivityGroup.class);
		videoListIntent = new Intent(this, VideoList.class);
		instructionIntent = new Intent(this, InstrucationGroups.class);

		initRadios();
		// setupIntent must run after the intents are created, since each tab spec takes one of
		// them as its content.
		setupIntent();

		cameraTab = (RadioButton) findViewById(R.id.cameraListBtn);
	}

	private void initRadios() {
		((RadioButton) findViewById(R.id.cameraListBtn))
				.setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.videoListBtn))
				.setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.instructionBtn))
				.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Unchecking the previously selected button in the group also calls this with isChecked
		// false, and skipping that call means only the newly chosen button switches tabs.
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.cameraListBtn:
				mainTabHost.setCurrentTabByTag("cameraListTab");
				break;
			case R.id.videoListBtn:
				mainTabHost.setCurrentTabByTag("videoListTab");
				break;
			case R.id.instructionBtn:
				mainTabHost.setCurrentTabByTag("instructionTab");
				break;
			}
		}
	}

	private void setupIntent() {
		// Assigned before buildTabSpec is called, because buildTabSpec creates its specs from this
		// field.
		mainTabHost = this.getTabHost();

		// These tags must equal the strings passed to setCurrentTabByTag in onCheckedChanged.
		mainTabHost.addTab(buildTabSpec("cameraListTab", R.string.cameralist,
				R.drawable.camera_list, activityGroupIntent));
		mainTabHost.addTab(buildTabSpec("videoListTab", R.string.video_list,
				R.drawable.video_list, videoListIntent));
		mainTabHost.addTab(buildTabSpec("instructionTab",
				R.string.instruction, R.drawable.instruction,
				instructionIntent));
	}

	private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon,
			final Intent content) {
		return mainTabHost.newTabSpec(tag)
				.setIndicator(getString(resLabel), getResources().getDrawable(resIcon))
				.setContent(content);
	}

	/**
	 * Valid only after onCreate has set cameraTab; checking it triggers onCheckedChanged, which
	 * selects the camera tab.
	 */
	public static void switchToCameraTab() {
		cameraTab.setChecked(true);
	}
	
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) 
	{
		super.onCreateOptionsMenu(menu);
	    MenuItem item = menu.add(0, 0, 0, getResources().getString(R.string.exit));
	    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			public boolean onMenuItemClick(MenuItem item)
			{
				// Configuration is saved before System.exit, because exit stops the process and
				// nothing after it runs.
				CameraApp app = (CameraApp)getApplicationContext();
				app.SaveConfig();
				System.exit(0);
				return true;
			}
		});
	    
	    return true;
	}
}
