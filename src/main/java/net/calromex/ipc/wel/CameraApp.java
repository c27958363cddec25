/*
 * Keeps the app-wide list of configured cameras, loads it from and saves it to an XML file in
 * private storage, and sorts the cameras into alarm, online and offline groups as their status
 * changes. At startup it subscribes to the cameras' status and alarm notifications, reads the file
 * and starts every camera in the offline group. The two handlers then move cameras between groups
 * and post IpCameraStatusChanged or IpCameraAddOrDelete for the screens. AddCamera and
 * DeleteCamera update the list and the groups together and rewrite the file. Temporary cameras can
 * be looked up but take no part in grouping or saving.
 */
package net.calromex.ipc.wel;

import android.app.Application;
import android.content.Context;
import android.util.Xml;

import com.misc.objc.NSNotification;
import com.misc.objc.NSNotificationCenter;
import com.misc.objc.NSSelector;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xmlpull.v1.XmlSerializer;

//application, 多个 activity 可以 run in one application. 
public class CameraApp extends Application {
	final String strConfigFileName = "config.txt";
	final static String IpCameraStatusChanged = "AppCameraStatusChanged";
	final static String IpCameraAddOrDelete = "AppCameraAddOrDelete";
	/**
	 * Configured cameras; the handlers and the add and delete methods here keep each of them in
	 * exactly one of the alarm, online and offline groups.
	 */
	List<IpCamera> camera_list = new ArrayList<IpCamera>();
	
	Queue<IpCamera> camera_alarm_list = new ConcurrentLinkedQueue<IpCamera>();
	Queue<IpCamera> camera_online_list = new ConcurrentLinkedQueue<IpCamera>();
	Queue<IpCamera> camera_offline_list = new ConcurrentLinkedQueue<IpCamera>();
	/**
	 * Cameras here can be found by GetCamera but are skipped by the status handler and never
	 * written to the file.
	 */
	Queue<IpCamera> camera_temp_list = new ConcurrentLinkedQueue<IpCamera>();
	
	@Override
	public void onCreate() {	
		super.onCreate();
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		// Observers are registered before any camera is started below, so status notifications
		// posted once the cameras run find them in place.
		nc.addObserver(this, new NSSelector("OnCameraStatusChanged"), "IPCamera_CameraStatusChanged_Notification", null);
		nc.addObserver(this, new NSSelector("OnCameraAlarmStatusChanged"), "IPCamera_AlarmStatusChanged_Notification", null);
		
		
		try {
			// On first run the file does not exist; FileNotFoundException is an IOException, so
			// camera_list keeps the empty list from its initializer.
			FileInputStream inStream = openFileInput(this.strConfigFileName);
			camera_list = readConfig(inStream);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
			
		Iterator<IpCamera> it = camera_list.iterator();  
		while (it.hasNext()) {
			IpCamera tempCamera = it.next();
			// Every loaded camera counts as offline until it reports CONNECTED.
			camera_offline_list.add(tempCamera);
			tempCamera.start();
		}
	}

	public void OnCameraStatusChanged(NSNotification note) {
		
		IpCamera camera = (IpCamera)note.object();
		if (camera_temp_list.contains(camera))	{
			return;
		}
		// A status from a camera that is no longer configured is dropped, which stops a deleted
		// camera from coming back as online or offline.
		if (!camera_list.contains(camera)){
			return;
		}
		
		// deal with camera status change
		boolean need_notify = false;
		// Example: an offline camera reporting CONNECTED leaves offline, joins online and one
		// notification is posted. A camera in alarm reporting CONNECTED changes nothing and posts
		// nothing. Any other status value moves the camera to offline from either group.
		if (note.userInfo().get("status").toString().equals("CONNECTED")){
			
			if (camera_offline_list.contains(camera)){
				need_notify = true;
				camera_offline_list.remove(camera);
			}
			// a camera in the alarm group stays there
			if ( !camera_online_list.contains(camera) && !camera_alarm_list.contains(camera)){
				need_notify = true;
				camera_online_list.add(camera);
			}
			
		} else {
			if ( camera_online_list.contains(camera)){
				need_notify = true;
				camera_online_list.remove(camera);
			}
			if (!camera_offline_list.contains(camera)){
				need_notify = true;
				camera_offline_list.add(camera);
			}
			if ( camera_alarm_list.contains(camera) ){
				need_notify = true;
				camera_alarm_list.remove(camera);
			}
		}
		if (need_notify){
			NSNotificationCenter.defaultCenter().postNotification(IpCameraStatusChanged, null);
		}
	} 
	
	public void OnCameraAlarmStatusChanged(NSNotification note) {
		
		// The notification must carry a "value" entry; "NONE" sends the camera back to online and
		// any other value moves it to alarm.
		final String  monitorValue = note.userInfo().get("value").toString();
		IpCamera camera = (IpCamera) note.object();
		
		alarmStatusChangedHandler(monitorValue, camera);
	}

	private void alarmStatusChangedHandler(final String monitorValue, 
			IpCamera camera) {
		// deal with camera alarm status change
		if (camera_online_list.contains(camera) 
				|| camera_alarm_list.contains(camera)
				){
			
			if (!monitorValue.equals("NONE") ){
				if ( !camera_alarm_list.contains(camera)){
					camera_alarm_list.add(camera);
				}
				if ( camera_online_list.contains(camera)){
					camera_online_list.remove(camera);
				}
			} else {
				
	            if ( !camera_online_list.contains(camera)){
	            	camera_online_list.add(camera);
				}
				if ( camera_alarm_list.contains(camera)){
					camera_alarm_list.remove(camera);
				}
			}
			NSNotificationCenter.defaultCenter().postNotification(IpCameraAddOrDelete, null);
		}
	}
	
	public void OnVideoStatusChanged(NSNotification note) {
		
		IpCamera camera = (IpCamera) note.object();
	}

	
	public IpCamera GetCamera(String id){
		Iterator<IpCamera> it = camera_list.iterator();  
		while (it.hasNext()) {
			IpCamera camera = it.next();
			// Configured cameras are searched before temporary ones, so a configured camera wins
			// when both share an identity; null means no match.
			if (camera.getIdentity().equals(id))
				return camera;
		}
		
		it = camera_temp_list.iterator();  
		while (it.hasNext()) {
			IpCamera camera = it.next();
			if (camera.getIdentity().equals(id))
				return camera;
		}
		
		return null;
	}
	
	public boolean AddTempCamera(IpCamera camera){
		// Always reports success; the camera is not started, grouped or saved here.
		camera_temp_list.add(camera);
		return true;
	}
	
	public void DeleteTempCamera(IpCamera camera){
		camera_temp_list.remove(camera);
	}
	
	public boolean AddCamera(IpCamera camera){

		Iterator<IpCamera> it = camera_list.iterator();  
		while (it.hasNext()) {
			IpCamera tempCamera = it.next();
			
			// An existing camera with the same identity is replaced: it is stopped and dropped
			// from every group and from the list.
			if (tempCamera.getIdentity().equals(camera.getIdentity())){
				tempCamera.stop();
				
				camera_alarm_list.remove(tempCamera);
				camera_online_list.remove(tempCamera);
				camera_offline_list.remove(tempCamera);
				
				camera_list.remove(tempCamera);
				// Leaving the loop right after removing from camera_list keeps the iterator from
				// advancing over a modified list, which would throw
				// ConcurrentModificationException.
				break;
			}
		}
			
		// The new camera starts offline like a loaded one, the file is rewritten after it starts,
		// and the method always returns true.
		camera_list.add(camera);
		camera_offline_list.add(camera);
		
		NSNotificationCenter.defaultCenter().postNotification(IpCameraAddOrDelete, null);
		
		camera.start();
		
		SaveConfig();
		
		return true;
	}
	
	public void DeleteCamera(IpCamera camera){
	   	camera_list.remove(camera);
		
    	camera_alarm_list.remove(camera);
		camera_online_list.remove(camera);
		camera_offline_list.remove(camera);
		
		// The camera leaves the list and every group before it is stopped, so any status it
		// reports afterwards is dropped by OnCameraStatusChanged.
		camera.stop();
	
		SaveConfig();
	}

	
	public void SaveConfig() {
	
		FileOutputStream outStream;
		try {
			// MODE_PRIVATE replaces the whole file on each save with the current list.
			outStream = this.openFileOutput(this.strConfigFileName, Context.MODE_PRIVATE);
			OutputStreamWriter outWriter = new  OutputStreamWriter(outStream, "UTF-8");		    
			// Failures from produceConfig come back as RuntimeException, which the two catches
			// below do not handle. File errors are only printed, leaving the in-memory list
			// changed but unsaved.
			String content = produceConfig();
			try {
				outWriter.write(content);
				outWriter.flush();
			} finally {
				outWriter.close();
			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a document like <cameras number="2"> holding one camera element with no content per
	 * configured camera, carrying id, name, host, port, user, password and audio_play_time
	 * attributes.
	 */
	private String produceConfig() {
		XmlSerializer serializer = Xml.newSerializer();  
		StringWriter writer = new StringWriter();
		
		final String namespace = "";
		try{
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			
			serializer.startTag(namespace, "cameras");  
			serializer.attribute(namespace, "number", String.valueOf(camera_list.size()) );
		
	    	for (IpCamera camera : camera_list){
	    		serializer.startTag(namespace, "camera");
	    		serializer.attribute(namespace, "id", camera.getIdentity() );
	    		
	    		serializer.attribute(namespace, "name", camera.getName() );
	    		serializer.attribute(namespace, "host", camera.getHost());
	    		serializer.attribute(namespace, "port", camera.getPort());
	    		serializer.attribute(namespace, "user", camera.getUser());
	    		serializer.attribute(namespace, "password",camera.getPwd());
	    		serializer.attribute(namespace, "audio_play_time",camera.getAudio_buffer_time());
	    		serializer.endTag(namespace, "camera");
	    	}
	    	serializer.endTag(namespace, "cameras");
	    	serializer.endDocument();
	    	
	    	return writer.toString();
    	} catch (Exception e) {
    		throw new RuntimeException(e);
    	}
	}

	/**
	 * Static so it can parse any stream. The stream is closed even when parsing fails, and any
	 * failure, such as a malformed file, yields an empty list rather than an exception.
	 */
	public static List<IpCamera> readConfig(InputStream inStream)  {
		List<IpCamera> camera_list = null;
		
		try{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// ConfigContentHandler matches localName, which only a namespace-aware parser fills in.
			spf.setNamespaceAware(true);
			SAXParser saxParser = spf.newSAXParser();
			
			ConfigContentHandler handler = new ConfigContentHandler();
			try {
				saxParser.parse(inStream, handler);
			} finally {
				inStream.close();
			}
			camera_list = handler.getCamera_list();
			
		} catch (Exception e) {
			e.printStackTrace();
			camera_list = new ArrayList<IpCamera>();
		}
		
		return camera_list;
	}
	
 }
