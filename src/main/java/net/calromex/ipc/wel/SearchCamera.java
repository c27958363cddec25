/*
 * Searches the local network for cameras over UDP and hands each one found to IpCamera. run()
 * broadcasts a fixed request to port 10000 in two rounds. After each send it reads replies until a
 * receive fails, which is normally the socket timeout. A reply is accepted only if its header
 * matches and is_complete_search_result confirms its layout. Each new camera ID is parsed by
 * parse_search_result and passed to IpCamera.handle_camera_searched. At the end the count of
 * distinct IDs and an error code go to IpCamera.handle_search_ended, and IpCamera.searching_flag
 * is cleared.
 */
package net.calromex.ipc.wel;

import android.util.Log;

import com.misc.LibcMisc;
import com.misc.objc.NSDictionary;
import com.misc.objc.NSNotificationCenter;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchCamera extends Thread {
	/**
	 * The system property overrides the target address; without it the request goes to the limited
	 * broadcast address.
	 */
	private static final String BROADCAST_ADDRESS = System.getProperty("net.calromex.ipc.wel.search_address", "255.255.255.255");
	private static final int PORT = 10000;

	/**
	 * The smallest well-formed reply has 5 header bytes, four zero length bytes and the 32 fixed
	 * bytes, so 5 + 4 + 32 = 41.
	 */
	private static final int MIN_MSG_LEN = 41;	// 搜索回复的最小消息长度
	/**
	 * A datagram longer than this buffer is cut to its size on receive.
	 */
	private static final int RECEIVE_BUF_LEN = 256;	// 接收缓冲区大小
	/**
	 * Passed to setSoTimeout, so it is in milliseconds; a value of 0 disables the timeout and each
	 * round would wait for replies without end.
	 */
	private int timeout;	// 搜索超时时间
	/**
	 * Set from the ID list, so it counts distinct IDs over both rounds.
	 */
	private int search_camera_num = 0;// 搜索摄像机个数
	protected SearchCamera(int timeout) {
		this.timeout = timeout;
	}
	
	public void run() {

		// 搜索参数
		int search_times = 2;
		DatagramPacket searchPacket = null;
		DatagramSocket searchBroadcast = null;

		// 搜索数据包
		byte []searchReqMsg = new byte[5];
		searchReqMsg[0] = (byte)0xB4;
		searchReqMsg[1] = (byte)0x9A;
		searchReqMsg[2] = (byte)0x70;
		searchReqMsg[3] = (byte)0x4D;
		byte []searchResultBuf = new byte[RECEIVE_BUF_LEN];
		// Stays OK unless setting up or sending on the socket fails.
		IpCamera.CAMERA_ERROR error = IpCamera.CAMERA_ERROR.OK;
		
		// 初始化数据报文套接字
		try {
			searchBroadcast = new DatagramSocket();
			// The timeout bounds each receive call, and a timed-out receive is what ends a round.
			searchBroadcast.setSoTimeout(timeout);
			searchBroadcast.setBroadcast(true);
			
			InetAddress address = InetAddress.getByName(BROADCAST_ADDRESS);
			searchPacket = new DatagramPacket(searchReqMsg, searchReqMsg.length, address, PORT);
		} catch (Exception e) {
			e.printStackTrace();
			error = IpCamera.CAMERA_ERROR.SOCKET_ERROR;
			// With no rounds, the search reports SOCKET_ERROR with a count of 0 at once.
			search_times = 0;
		}
		// Kept outside the loop, so a camera that answers in both rounds is reported only once.
		List<String> id_list = new ArrayList<String>();
		while (search_times > 0) {
			-- search_times;
			try {
				searchBroadcast.send(searchPacket);
				searchBroadcast.send(searchPacket);
			} catch (IOException e) {
				e.printStackTrace();
				error = IpCamera.CAMERA_ERROR.SOCKET_ERROR;
				// A failed send ends the whole search; cameras found in an earlier round are still
				// counted.
				break;
			}
			
			DatagramPacket searchResultPacket = null;
			while (true) {
				// A fresh packet is made per receive because receive shrinks a packet's length to
				// the last datagram, and reusing it would cut later replies short.
				searchResultPacket = new DatagramPacket(searchResultBuf, searchResultBuf.length);
				try {
					searchBroadcast.receive(searchResultPacket);
				} catch (IOException e) {
					e.printStackTrace();
					// Any receive error, including the timeout, ends the round as a normal finish,
					// so error is set back to OK.
					error = IpCamera.CAMERA_ERROR.OK;
					break;
				}
				int length=searchResultPacket.getLength();

				// The first four bytes must equal the request's first four bytes and the fifth
				// must be 1, and the layout must be checked before any field is read.
				if ((length >= MIN_MSG_LEN)
						&& (searchResultBuf[0]==(byte)0xB4)
						&& (searchResultBuf[1]==(byte)0x9A)
						&& (searchResultBuf[2]==(byte)0x70)
						&& (searchResultBuf[3]==(byte)0x4D)
						&& (searchResultBuf[4]==(byte)0x01)
						&& is_complete_search_result(searchResultBuf, length))
				{
					 /*
					  * 防止将同一ID的摄像头存入摄像机链表，
					  * 并计算搜索到的摄像机个数*/
					String id = get_id(searchResultBuf);
					if(!id_list.contains(id))
					{
						id_list.add(id);
						// Updated as each new ID arrives, so the final report holds the number of
						// distinct cameras.
						search_camera_num = id_list.size();
						// Each of the three lines parses the whole reply again and takes one
						// field; port is the unsigned decimal text.
						String dev_id =parse_search_result(searchResultBuf).get("id").toString();
						String dev_ip =parse_search_result(searchResultBuf).get("ip").toString();
						String dev_port =parse_search_result(searchResultBuf).get("port").toString();
						IpCamera.handle_camera_searched(dev_id , dev_ip ,dev_port );
					}
				}
			}
		}
		
		// Listeners are told the result before the socket is closed and before searching_flag is
		// cleared.
		IpCamera.handle_search_ended(search_camera_num , error);
		
		if(searchBroadcast!=null)
		searchBroadcast.close();
		id_list.clear(); 
		IpCamera.searching_flag = false;
	}
	
	/**
	 * Walks the four length-prefixed text fields from offset 5, each one length byte then that
	 * many bytes. Example: ID length 12 and three empty fields give pos = 5 + 13 + 1 + 1 + 1 = 21,
	 * so the reply needs at least 53 bytes.
	 */
	private boolean is_complete_search_result(byte[] searchResultData, int length)
	{
		int pos = 5;
		for (int i = 0; i < 4; i++) {	// ID, FIRMWARE VERSION, WEB VERSION, ALIAS
			if (pos >= length) {
				return false;
			}
			// Java bytes are signed, so a length byte of 0x80 or more reads as negative and the
			// reply is rejected.
			int field_len = searchResultData[pos];
			if (field_len < 0) {
				return false;
			}
			pos += field_len + 1;
		}
		// 32 fixed bytes follow: two 4-byte current addresses, 1 DHCP byte, five 4-byte addresses,
		// a 2-byte port and 1 HTTPS byte.
		return pos + 32 <= length;	// IPs, MASKs, DHCP, GATEWAY, DNS, PORT, HTTPS
	}

	/**
	 * Reads the same ID bytes as parse_search_result, decoded with the platform default charset.
	 */
	private String get_id(byte[] searchResultData)
	{
		String string_id = new String(searchResultData, 6, searchResultData[5]);
		return string_id;
	}
	private void handle_camera_searched(byte[] searchResultData)
	{
		NSDictionary params = parse_search_result(searchResultData);
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		Map<String, String> userinfo = new HashMap<String, String>();
		userinfo.put("dev_id", params.get("id").toString());
		userinfo.put("dev_ip", params.get("ip").toString());
		userinfo.put("dev_port", params.get("port").toString());
		nc.postNotification("camera.found", null, userinfo);
	}
	
	private void handle_search_ended(IpCamera.CAMERA_ERROR error)
	{
		
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		Log.e("SearchCamera.java search", search_camera_num+"");
		Map<String, Object> userinfo = new HashMap<String, Object>();	
		userinfo.put("camera_num_745", search_camera_num);
		userinfo.put("error", error);
		nc.postNotification("camera.endofsearch", null, userinfo);
	}
	
	/**
	 * Reads the layout that is_complete_search_result has checked; on an unchecked buffer the
	 * String constructor or LibcMisc reads can go past the data.
	 */
	private NSDictionary parse_search_result(byte[] searchResultBuf) {
		NSDictionary properties_list = new NSDictionary();
		int pos = 5;
		int length;
		length = searchResultBuf[pos];
		properties_list.put("id", new String(searchResultBuf, pos + 1, length));
		pos += length + 1;			// ID
		
		length = searchResultBuf[pos];
		properties_list.put("firmware_ver", new String(searchResultBuf, pos + 1, length));
		pos += length + 1;			// FIRMWARE VERSION
		
		length = searchResultBuf[pos];
		properties_list.put("webui_ver", new String(searchResultBuf, pos + 1, length));
		pos += length + 1;			// WEB VERSION
		
		length = searchResultBuf[pos];
		properties_list.put("alias", new String(searchResultBuf, pos + 1, length));
		pos += length + 1;			// ALIAS

		// Each address field is 4 raw bytes turned into text by LibcMisc.get_string.
		properties_list.put("cur_ip", LibcMisc.get_string(searchResultBuf, pos));
		pos += 4;		// CURRENT IP
		
		properties_list.put("cur_mask", LibcMisc.get_string(searchResultBuf, pos));
		pos += 4;		// CURRENT MASK

		// The byte is cast with sign extension, so 0xFF would be stored as "-1".
		properties_list.put("dhcp", "" + (int)searchResultBuf[pos]);
		pos += 1;	// DHCP ON/OFF
		
		properties_list.put("ip", LibcMisc.get_string(searchResultBuf, pos));
		pos += 4;	// IP
		
		properties_list.put("mask", LibcMisc.get_string(searchResultBuf, pos));
		pos += 4;	// MASK
		
		properties_list.put("gateway", LibcMisc.get_string(searchResultBuf, pos));
		pos += 4;	// GATEWAY
		
		properties_list.put("dns1", LibcMisc.get_string(searchResultBuf, pos));
		pos += 4;	// DNS1
		
		properties_list.put("dns2", LibcMisc.get_string(searchResultBuf, pos));
		pos += 4;	// DNS2
		
		// Masking with 0xFFFF makes the port unsigned; a short of -1 becomes "65535".
		properties_list.put("port","" + (LibcMisc.get_short(searchResultBuf, pos) & 0xFFFF));
		pos += 2;	// PORT
		
		properties_list.put("https", "" + (int)searchResultBuf[pos]);
		
		return properties_list;
	}
}
