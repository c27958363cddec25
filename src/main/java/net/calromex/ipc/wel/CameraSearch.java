/*
 * Lists cameras found by a network search and lets the user pick one or add one by hand.
 * IpCamera.search starts a search whose results come back as "camera.found" and
 * "camera.endofsearch" notifications. OnDeviceFound adds each new camera to searchedList on the UI
 * thread, and OnSearchDeviceEnd closes the progress dialog and reports an empty result. Observers
 * are added in onCreate and onResume and removed in onPause. Each onResume clears the list and
 * starts a fresh search. Navigation goes out through notifications such as "show property" and
 * "return".
 */
package net.calromex.ipc.wel;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.misc.objc.NSDictionary;
import com.misc.objc.NSNotification;
import com.misc.objc.NSNotificationCenter;
import com.misc.objc.NSSelector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CameraSearch extends Activity{
	

	private IpCamera ipCamera;
	private Button refresh;

	// the list of cameras searched
	private List<Map<String, Object>> searchedList = new ArrayList<Map<String, Object>>();
	private SimpleAdapter tv_adapter;
	
	private DialogToast dialogProgress;
	
	private CameraToast toast = null;
	
	 
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_search);
        
        dialogProgress =new DialogToast(getParent());
        dialogProgress.setCanceledOnTouchOutside(false);
        toast = new CameraToast(getParent());
        ListView lv = (ListView) findViewById(R.id.cameraListView);
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        // The selector names must match the public handler methods below, which take an
        // NSNotification.
        nc.addObserver(this, new NSSelector("OnDeviceFound"), "camera.found", null);
		nc.addObserver(this, new NSSelector("OnSearchDeviceEnd"), "camera.endofsearch", null);
		ipCamera = new IpCamera();
		// search camera
		IpCamera.search();
		
		// Only camera_state and camera_ip are bound to row views; camera_id and camera_port stay
		// in the map for the click handler.
		tv_adapter = new SimpleAdapter(this, searchedList, 
                                       R.layout.search_item, 
						               new String[] { "camera_state",
								                      "camera_ip"},
						               new int[] { R.id.state,
								                   R.id.ip});
		
		lv.setAdapter(tv_adapter);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				NSDictionary params = new NSDictionary();

				Map<String, Object> map = (Map<String, Object>) searchedList.get(position);
				params.put("host", map.get("camera_ip"));
				params.put("id", map.get("camera_id"));
				params.put("port", map.get("camera_port"));
				
				// The IP goes in as both the second and third argument, with user admin, an empty
				// password and a last argument of 30. The camera is registered with the app as
				// temporary; CameraUserProperty later deletes it from that set on save or stop.
				IpCamera camera = new IpCamera((String)map.get("camera_id"), (String)map.get("camera_ip"),
						                         (String)map.get("camera_ip"), (String)map.get("camera_port"), "admin", "", 30);
				
				
				
				
				CameraApp app = (CameraApp) getApplicationContext();
				app.AddTempCamera(camera);
			
				// The camera travels as the notification object, with host, id and port in its
				// userInfo.
				NSNotificationCenter.defaultCenter().postNotification("show property", camera, params);
				
			}
		});
		
		Button back = (Button) findViewById(R.id.btnReturn);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				NSNotificationCenter.defaultCenter().postNotification("return", null, null);
			}
		});
		
		refresh = (Button) findViewById(R.id.btnRefresh);
		refresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only a positive search result clears the list and shows the progress dialog that
				// OnSearchDeviceEnd later dismisses; zero or less leaves the screen as it is.
				int ret = IpCamera.search(); // search camera
					if(ret > 0){
						searchedList.clear();
                        ListView lv = (ListView) findViewById(R.id.cameraListView);
                        BaseAdapter ba = (BaseAdapter)lv.getAdapter();
                        ba.notifyDataSetChanged();
						// show the progress dialog
						dialogProgress.show();
					}
			 }
		});
		
		Button manual = (Button) findViewById(R.id.btnManual);
		manual.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Posted with no camera and no params, unlike a pick from the list.
				NSNotificationCenter.defaultCenter().postNotification("show property", null, null);
				
			}
		});
		
		
		
	 }
	    
	/**
	 * The UI work is posted with runOnUiThread, so the handler may be called from any thread.
	 * userInfo must hold an Integer camera_num and an error value. With zero cameras, an error of
	 * "OK" shows the not-found string and any other text is shown as is: camera_num 0 with error
	 * "timeout" toasts "timeout". With one or more cameras, the dialog is only dismissed.
	 */
	public void OnSearchDeviceEnd(NSNotification note) {
		final int searchedNum = (Integer)note.userInfo().get("camera_num");
		
		runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
				dialogProgress.dismiss();
			    String searchResult = note.userInfo().get("error").toString();
			    if(searchedNum == 0)
			    {
				    if(searchResult.equals("OK"))
				    {
                       toast.show(getResources().getString(R.string.not_found), Toast.LENGTH_SHORT);					
                    }
				    else
				    {
				    	toast.show(searchResult, Toast.LENGTH_SHORT);
				    }
			    }
			}
		});
	}    


	// got new camera information
    public void OnDeviceFound(NSNotification note)
	{
    	// The three values are read before posting, so the runnable works on plain strings.
    	final  String id = note.userInfo().objectForKey("dev_id").toString();
	    final String devip = note.userInfo().objectForKey("dev_ip").toString();
	    final String devport = note.userInfo().objectForKey("dev_port").toString();
		ListView lv = (ListView) findViewById(R.id.cameraListView);
		// Posting to the list view runs the duplicate check and the insert on the UI thread, where
		// the adapter reads searchedList.
		lv.post(new Runnable() {
			public void run() {
				// skip cameras that are already in the list
				Iterator<Map<String, Object>> it = searchedList.iterator();
				// Cameras are keyed by camera_id, so a second report with the same id is dropped
				// even if its IP or port differ.
				while(it.hasNext())   
				{
				if(it.next().get("camera_id").equals(id))
					return;
				}
			
				Map<String, Object> map = new HashMap<String, Object>();

				// A platform drawable resource id fills the state image of the row.
				map.put("camera_state", android.R.drawable.presence_online);
				map.put("camera_ip", devip);
				map.put("camera_id", id);
				map.put("camera_port", devport);
				searchedList.add(map);
				Log.e("searchList size",String.valueOf(searchedList.size()));
				tv_adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	protected void onResume() {
		// Re-adds the observers that onPause removes. It then empties the list, shows the progress
		// dialog and starts a new search, so each return to the screen shows only fresh results.
		super.onResume();
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		nc.addObserver(this, new NSSelector("OnDeviceFound"), "camera.found", null);
		nc.addObserver(this, new NSSelector("OnSearchDeviceEnd"), "camera.endofsearch", null);
			
		searchedList.clear();
        ListView lv = (ListView) findViewById(R.id.cameraListView);
        BaseAdapter ba = (BaseAdapter)lv.getAdapter();
        ba.notifyDataSetChanged();
        dialogProgress.show();
		ipCamera = new IpCamera();
		// search camera
		IpCamera.search();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		dialogProgress.dismiss();
		toast.hide();
		
		// Drops this activity's registrations; onResume adds them back.
		NSNotificationCenter.defaultCenter().removeObserver(this);
	}
 
	@Override
	public void onBackPressed() {
		// Back is routed to the "return" notification instead of the default finish.
		NSNotificationCenter.defaultCenter().postNotification("return", null, null);
	}
	
}
