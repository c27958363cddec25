/*
 * Builds a list of IpCamera objects from a configuration XML while a SAX parser walks it.
 * startDocument creates the list, and each camera element's attributes fill a new camera. That
 * camera is appended when the element ends, and getCamera_list returns the list once parsing is
 * done.
 */
package net.calromex.ipc.wel;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ConfigContentHandler extends DefaultHandler{

	/**
	 * Null until startDocument runs, so getCamera_list returns null before parsing.
	 */
	protected List<IpCamera> camera_list = null;
	protected IpCamera curCamera;
	protected String tagName = null;

        public List<IpCamera> getCamera_list(){
		return camera_list;
	}

        //文档结束
        @Override
        public void endDocument() throws SAXException
        {
         super.endDocument();
        }

        @Override
        public void endElement(String uri, String localName, String qName)throws SAXException {

                  //结束元素判断
                if(localName.equals("camera"))
                {
                   camera_list.add(curCamera);
                   curCamera =null;
                }
                tagName = null;
        }

        //文档开始
        @Override
        public void startDocument() throws SAXException
        {
                camera_list = new ArrayList<IpCamera>();
        }

        //元素开始
        @Override
        public void startElement(String uri, String localName, String qName,Attributes attrs)throws SAXException {
                if(localName.equals("camera"))
                {
                	curCamera = new IpCamera(); 
                	// An attribute missing from the element passes null to the matching setter;
                	// audio_play_time feeds the audio buffer time.
                	curCamera.setIdentity(attrs.getValue("id"));
                	curCamera.setName(attrs.getValue("name"));
                	curCamera.setHost(attrs.getValue("host"));
                	curCamera.setPort(attrs.getValue("port"));
                	curCamera.setUser(attrs.getValue("user"));
                	curCamera.setPwd(attrs.getValue("password"));
                	curCamera.setAudio_buffer_time(attrs.getValue("audio_play_time"));
                }
                // tagName holds the qName of the last started element and is reset on every end
                // tag.
                tagName = qName;
        }

}
