/*
 * Reads ../conf/XmCustomize.xml and applies it. The root element's log and refresh attributes go
 * into XmCustomize's static fields and switch the shared logger on or off. Each child element is
 * one custom, whose enable and encryption attributes and child elements are passed to
 * setCustomize. Parsing happens only when the file exists and its modification time differs from
 * the last one seen, so the repeated calls from XmCustomize's loop cost little. setCustomize maps
 * the element name to a CustomList ordinal, then starts, reconfigures or stops the matching thread
 * and sets its ON/OFF flag.
 */
package xm.customize;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import xm.customize.samsung.life.XmCustomSamsungLife;

public class XmCustomizeManager 
{
	/**
	 * Relative path, so it resolves against the process working directory rather than
	 * XmCustomize.conf_path.
	 */
	private File xml_file = new File(".."+File.separator+"conf"+File.separator+"XmCustomize.xml");
	/* XmCustomize를 위한 설정파일인 XmCustomize.xml 의 최종수정 시간 */
	private long last_modified_time = -1;
	
	/*
	 *  XmCustomize.xml 설정파일을 읽어 Custom 별 설정 정보를 적용하는 메소드
	 */
	void loadProperties()
	{
		// check xmcustomize.xml exist
		if( !xml_file.exists() )
			return;
		
		// check modified time
		if( last_modified_time == xml_file.lastModified() )
			return;
		
		Document document = null;
		XPath xpath = null;
		NodeList custom_option = null;
		String custom_id = "";
		
		try
		{
			// The time is recorded before parsing, so a file that fails to parse is not tried
			// again until it is modified again.
			last_modified_time = xml_file.lastModified();
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// 외부 엔티티 참조를 차단한다.
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			docFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			document = docBuilder.parse(xml_file);
			xpath = XPathFactory.newInstance().newXPath();  // xpath 기본 생성자. 
			
			// The root must carry log and refresh attributes. If either is missing, getNamedItem
			// returns null, and the exception aborts the whole load, leaving every custom as it
			// was.
			Node customize = (Node)xpath.evaluate("//XmCustomize", document, XPathConstants.NODE);
			XmCustomize.log = Boolean.valueOf(customize.getAttributes().getNamedItem("log").getTextContent().trim());
			XmCustomize.refresh = Integer.valueOf(customize.getAttributes().getNamedItem("refresh").getTextContent().trim());
			
			// Both calls may repeat safely: initLogger does nothing when a logger exists, and
			// closeLogger does nothing when none does.
			if( XmCustomize.log )
			{
				XmCustomize.initLogger();
			}
			else
			{
				XmCustomize.closeLogger();
			}
			
			// get customize list
			NodeList custom_list = (NodeList)xpath.evaluate("//XmCustomize/*", document, XPathConstants.NODESET);
			boolean enable = false;
			boolean encryption = false;
			// Each direct child of the root is one custom. Its name, upper-cased, must equal a
			// CustomList constant name, or the exception ends the loop and skips the remaining
			// children.
			for( int idx = 0 ; idx < custom_list.getLength() ; idx++ )
			{
				// get customize id
				custom_id = custom_list.item(idx).getNodeName();
				// get customize option
				custom_option = (NodeList)xpath.evaluate("//XmCustomize/"+custom_id+"/*", document, XPathConstants.NODESET);
				// enable and encryption are required attributes; Boolean.valueOf yields true only
				// for the text 'true' in any letter case, so any other value means false.
				enable = Boolean.valueOf(custom_list.item(idx).getAttributes().getNamedItem("enable").getTextContent());
				encryption = Boolean.valueOf(custom_list.item(idx).getAttributes().getNamedItem("encryption").getTextContent());
				// set customize information
				setCustomize( custom_id, custom_option, enable, encryption );
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			if( xpath != null )
			{
				xpath = null;
			}
			if( document != null )
			{
				document = null;
			}
		}
	}
	
	/*
	 *  Set Customize 
	 *  Custom 별로 설정파일의 설정 정보를 적용한다. 
	 */
	private void setCustomize( String custom_id, NodeList custom_option, boolean enable, boolean encryption )
	{
		// An unknown name makes valueOf throw IllegalArgumentException, which reaches the catch in
		// loadProperties.
		byte option = (byte)XmCustomizeConst.CustomList.valueOf(custom_id.toUpperCase()).ordinal();
                
        switch( option )
        {
        	case XmCustomizeConst.SAMSUNG_LIFE :
        		if( enable )
        		{
        			XmCustomize.options[XmCustomizeConst.SAMSUNG_LIFE] = XmCustomizeConst.ON;
        			// The first enable creates the instance and starts its thread; later reloads
        			// reuse it, so queued samples and running workers carry over.
        			if( XmCustomize.xmCustom_samsung_life == null)
        			{
        				XmCustomize.xmCustom_samsung_life = new XmCustomSamsungLife(custom_option, encryption );
        				new Thread( XmCustomize.xmCustom_samsung_life ).start();
        			}
        			else
        			{
        				XmCustomize.xmCustom_samsung_life.reloadOptions(custom_option, encryption);
        			}
        		}
        		else
        		{
        			XmCustomize.options[XmCustomizeConst.SAMSUNG_LIFE] = XmCustomizeConst.OFF;
        			if( XmCustomize.xmCustom_samsung_life != null)
        			{
        				// Clearing runnable ends that thread's loop after its current pass, and
        				// dropping the static reference means a later enable builds a fresh
        				// instance.
        				XmCustomize.xmCustom_samsung_life.runnable = false;
        				XmCustomize.xmCustom_samsung_life = null;
        			}
        		}
        		break;
		}
	}
}
