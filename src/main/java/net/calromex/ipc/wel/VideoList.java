/*
 * Shows the cameras in CameraApp.camera_list as a paged grid of four tiles with live status text
 * and images. onResume fills the adapter's cell list for curPage, registers for image,
 * camera-status and video-status notifications of each shown camera, then starts or resumes each
 * one. onPause removes every registration. Page changes come from a horizontal fling or from the
 * hidden buttons; they call onPause then onResume so observers are swapped to the new page's
 * cameras. setCurPage redraws the page-indicator row.
 */
package net.calromex.ipc.wel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.misc.objc.NSData;
import com.misc.objc.NSNotification;
import com.misc.objc.NSNotificationCenter;
import com.misc.objc.NSSelector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VideoList extends Activity implements View.OnTouchListener,GestureDetector.OnGestureListener{


	private LinearLayout layoutBottom; 
	private int pageCount;
	private ImageView imgCur; 
	private int curPage = 0;
	/**
	 * Two rows by two columns gives four cameras per page; all paging arithmetic uses
	 * rows*columns.
	 */
	private int rows = 2;
	private int columns =2;
	
	
	/**
	 * Backing list of the SimpleAdapter; clearing and refilling it and then calling
	 * notifyDataSetChanged redraws the grid. Each cell keeps its IpCamera under "object", which is
	 * not bound to a view.
	 */
	private List<Map<String, Object>> cells = new ArrayList<Map<String, Object>>();
	 
	/**
	 * Swipe thresholds: distance in pixels between start and end x, velocity in pixels per second;
	 * a minimum of 0 accepts any nonzero horizontal speed.
	 */
	public static class SnsConstant  {  
		private static final int FLING_MIN_DISTANCE = 50;  
	    private static final int FLING_MIN_VELOCITY = 0;  
	    public static int getFlingMinDistance() {  
	        return FLING_MIN_DISTANCE;  
	    }  
	    public static int getFlingMinVelocity() {  
	        return FLING_MIN_VELOCITY;  
	    }  
	} 
	

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_list);
        
        
		layoutBottom=(LinearLayout)this.findViewById(R.id.layout_scr_bottom);
		GridView gv = (GridView) this.findViewById(R.id.gridView);
		
		curPage = 0;

		
         // Grid touches go through onTouch into this detector so that onFling can change pages.
         mGestureDetector = new GestureDetector(this); 
         gv.setOnTouchListener(this);
         gv.setLongClickable(true);
         
		SimpleAdapter adapter = new SimpleAdapter(this,
                cells, R.layout.gridview_item, new String[] { "title","camera_status","video_status", "image" }, new int[] {
                		R.id.tv, R.id.camera_status,R.id.video_status,R.id.iv});
		gv.setAdapter(adapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				// The position indexes cells, which holds only the current page, so this is the
				// tapped camera.
				IpCamera camera = (IpCamera) cells.get(position).get("object");
				MainActivity.switchToCameraTab();
				NSNotificationCenter.defaultCenter().postNotification("show video", camera ,null);
			}
		});
		
		Button btn = (Button)findViewById(R.id.btnPrePage);
		// Both page buttons start hidden, so paging normally happens by fling; their handlers
		// repeat onFling's logic.
		btn.setVisibility(View.GONE);
		btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				if(curPage>0){
					curPage--;
					onPause();//remove all the cameraviews
					onResume( );// redisplay the cameraviews
				}else{
					Toast.makeText(VideoList.this, "this is the first page", Toast.LENGTH_SHORT).show();
				}
				
			}});
		
		 btn = (Button)findViewById(R.id.btnNextPage);
		 btn.setVisibility(View.GONE);
		btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) { 
				CameraApp app = (CameraApp) getApplicationContext();
				// Moves on only if the next page has a camera: with 5 cameras, page 0 gives 4 < 5
				// and page 1 would give 8 < 5, which fails.
				if( ( curPage+1) * (rows*columns)<app.camera_list.size()   ){
					curPage++;
					onPause();//remove all the cameraviews
					onResume();
				}else{
					Toast.makeText(VideoList.this, "this is the last page", Toast.LENGTH_SHORT).show();
				}
				
				
			}});

    }
    
/**
 * Maps a camera to its tile by its index in cells, taken as the grid child at that index; returns
 * null if the camera is not on this page or that child is not yet made.
 */
public  View getCameraView(IpCamera camera){
	View ret = null;
	
	GridView gv = (GridView) this.findViewById(R.id.gridView);
	for (Map<String, Object> map : cells) {
		IpCamera temp = (IpCamera)map.get("object");
		if(temp.equals(camera)){
			ret = gv.getChildAt(cells.indexOf(map));
			break;
		}			
		
	}

	return ret;
	
}



  /**
   * Runs on the thread that posts the notification; only the text change goes to the UI thread.
   */
  public void OnVideoStatusChanged(NSNotification note){
      IpCamera camera =(IpCamera)note.object();
      String status = note.userInfo().get("status").toString();
      
      // Notifications may arrive off the UI thread, and before the grid has laid out its tiles, so
      // the tile is looked up in a post to the grid, which runs after its pending layout. A camera
      // no longer on this page has no tile.
      findViewById(R.id.gridView).post(new Runnable() {   
          public void run() {  
          View tile =getCameraView(camera);
          if (null == tile) {
              return;
          }
          final TextView tv = (TextView)((ViewGroup)tile).getChildAt(2);
          tv.setText(status);     
          }  
        });  
      // A stopped video on a camera that has been started is played again at once.
      if (status.equals("STOPPED") && camera.started){
          camera.play_video();
      }    
  }
  
  /**
   * Drops every registration of this activity, so a following onResume can register for the new
   * page without duplicates.
   */
  protected void onPause() {
      super.onPause();
      System.out.println("VideoList的onPause方法");
      NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
	  nc.removeObserver(this);
  }  
  

  public void OnCameraStatusChanged(NSNotification note){
      IpCamera camera =(IpCamera)note.object();
      String status = note.userInfo().get("status").toString();
      
      findViewById(R.id.gridView).post(new Runnable() {   
          public void run() {  
          View tile =getCameraView(camera);
          if (null == tile) {
              return;
          }
          final TextView tv = (TextView)((ViewGroup)tile).getChildAt(1);
          tv.setText(status);     
          }  
        });  
      // Video playback is started as soon as the camera reports the connected status.
      if (status.equals("CONNECTED")  ){
          camera.play_video();
      }

  }
  
   @Override
	protected void onResume( ) {
		super.onResume();
		// The cell list is rebuilt from scratch on each resume, including page changes.
		cells.clear();

        CameraApp app = (CameraApp) getApplicationContext();
      
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();	 
        
        // Ceiling division of the camera count by 4: 5 cameras give 5 / 4 + 1 = 2 pages, 8 give
        // exactly 2.
        pageCount=app.camera_list.size()%(rows*columns)==0?app.camera_list.size()/(rows*columns):app.camera_list.size()/(rows*columns)+1;
        // With a single page the indicator row is hidden.
        if(pageCount==1)layoutBottom.setVisibility(View.GONE);
        int j; 
        // Index of this page's first camera in camera_list; page 1 starts at 4.
        int no_in_list = curPage*rows*columns;
        this.setCurPage(curPage);      
        
        for (j = 0; j < rows*columns; j++) {
        	// The last page may be partly full, so the loop stops at the end of camera_list and j
        	// ends as the number of cells added.
        	if(no_in_list+j>=app.camera_list.size())break;
        	IpCamera camera = app.camera_list.get(no_in_list+j);
		   
			Map<String, Object> cell = new HashMap<String, Object>();
			cell.put("title", camera.getName());
			cell.put("camera_status", camera.camera_status.toString());
			cell.put("video_status", camera.video_status.toString()); 
			 cell.put("image", android.R.drawable.gallery_thumb);
			 cell.put("object", camera);
			 cells.add(cell);
			
			 // Registrations are scoped to this camera, so only notifications from cameras on this
			 // page reach the handlers.
			 nc.addObserver(this, new NSSelector("OnImageChanged"), "IPCamera_Image_Notification", camera);
			 nc.addObserver(this, new NSSelector("OnCameraStatusChanged"), "IPCamera_CameraStatusChanged_Notification", camera);
			 nc.addObserver(this, new NSSelector("OnVideoStatusChanged"), "IPCamera_VideoStatusChanged_Notification", camera);
		}
        
        Button btn = (Button)this.findViewById(R.id.btnNextPage);
        // Next is enabled only if cameras remain past this page: 5 cameras on page 1 give 4 + 1 >=
        // 5, so it is disabled.
        if(no_in_list+j>=app.camera_list.size() ){
        	btn.setEnabled(false);
        } else {
        	btn.setEnabled(true);
        }
        
        btn = (Button)findViewById(R.id.btnPrePage);
        if(curPage==0 ){
        	btn.setEnabled(false);
        } else {
        	btn.setEnabled(true);
        }
        GridView gv = (GridView) this.findViewById(R.id.gridView);
        ((BaseAdapter)gv.getAdapter()).notifyDataSetChanged();
        
        
        // Posted to the grid, so it runs after the grid's pending layout has made the tiles that
        // cameras reporting back immediately update.
        gv.post(new Runnable() {
        public void run() {
        // A camera not yet started is started; one already running only has its video played
        // again.
        for(   Map<String, Object> map : cells){
        		IpCamera camera = (IpCamera)map.get("object");
		        if(!camera.started){	
		        	camera.start();
		        }else{
			        camera.play_video();
		        }    	
        }
        }
        });
      

	}
   
    /**
     * Decodes each frame into a bitmap; if memory runs out, this camera's image observer is
     * removed and added again, a garbage collection is requested and the frame is dropped.
     */
    public void OnImageChanged(NSNotification note){			
			IpCamera camera =(IpCamera)note.object();

			NSData data = (NSData)note.userInfo().get("data");	
			Bitmap bitmap =null;
			try{ 
				// decodeByteArray returns null for data it cannot decode, which would clear the
				// tile's image.
				bitmap = BitmapFactory.decodeByteArray(data.bytes(), 0, data.length());
		     }catch(OutOfMemoryError e){ 
		    	 NSNotificationCenter nc = NSNotificationCenter.defaultCenter();	 
		    	 nc.removeObserver(this, "IPCamera_Image_Notification", camera);
		    	 nc.addObserver(this, new NSSelector("OnImageChanged"), "IPCamera_Image_Notification", camera);
		         System.gc();
		         return;
		    }
			
			// The Runnable needs a final copy of the bitmap.
			final Bitmap bitmap2 = bitmap;
			
			View tile =getCameraView(camera);
			// a frame that comes before the grid has laid out its tiles is dropped
			if (null == tile) {
				return;
			}
			// Child 3 of the tile is taken as its image view; the bitmap is set on the UI thread
			// through a post to it.
			final ImageView iv = (ImageView)((ViewGroup)tile).getChildAt(3);
			iv.post(new Runnable() {   
    			public void run() {  
    				iv.setImageBitmap(bitmap2);    			
    			}  
    		  }); 
	}
  
    GestureDetector mGestureDetector;  
    

   
    @Override  
    public boolean onDown(MotionEvent e) {
        return false;  
    }   
   
    @Override  
    public void onShowPress(MotionEvent e) {  
  
    }   
 
    @Override  
    public boolean onSingleTapUp(MotionEvent e) {
        return false;  
    }   
 
    @Override  
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,  float distanceY) {
        return false;  
    }   
   
    @Override  
   public void onLongPress(MotionEvent e) {  
  
    }   
   
    /**
     * A swipe to the left moves to the next page and a swipe to the right to the previous page,
     * with the same bounds checks as the buttons.
     */
    @Override  
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,  float velocityY) {
        // Example: a fling from x = 300 to x = 200 moves 100 pixels left, above 50, so the next
        // page is shown.
        if (e1.getX() - e2.getX() >SnsConstant.getFlingMinDistance()  && Math.abs(velocityX) >SnsConstant.getFlingMinVelocity()) {  
        	CameraApp app = (CameraApp) getApplicationContext();
			if( ( curPage+1) * (rows*columns)<app.camera_list.size()  ){
				curPage++;
				onPause();//remove all the cameraviews
				onResume();
			}else{
				Toast.makeText(VideoList.this, "this is the last page", Toast.LENGTH_SHORT).show();
			}   
        } else if (e2.getX() - e1.getX() > SnsConstant.getFlingMinDistance()  && Math.abs(velocityX)> SnsConstant.getFlingMinVelocity()) {  
        	if(curPage>0){
				curPage--;
				onPause();//remove all the cameraviews
				onResume( );// redisplay the cameraviews
			}else{
				Toast.makeText(VideoList.this, "this is the first page", Toast.LENGTH_SHORT).show();
			}
       }  
        // The fling is never reported as consumed.
        return false;  
    }   
   
    @Override  
    public boolean onTouch(View v, MotionEvent event) {
        // Forwards each grid touch to the gesture detector and returns whether it handled it.
        return mGestureDetector.onTouchEvent(event);  
    }  
        
        
    
    /**
	 * 设置当前页
	 */
	public void setCurPage(int page){
		//移除所有ImageView ,重新添加
		layoutBottom.removeAllViews();
		// One indicator per page, with view id equal to the page index; only the current page's
		// indicator gets the online image.
		for (int i = 0; i < pageCount; i++) {
			imgCur = new ImageView(this);
			imgCur.setImageResource(R.drawable.offline);
			imgCur.setPadding(8, 5, 8, 5);
			imgCur.setId(i); //设置id
			if(imgCur.getId()==page){  
				imgCur.setImageResource(R.drawable.online); 
			}
			layoutBottom.addView(imgCur);
		}
	}    


}
