/*
 * Builds an XML request for free capacity blocks by skill and posts it over HTTP with Basic
 * credentials read from a properties file. It then parses the XML reply and checks each returned
 * block against a requested time window on a date. getAvailableCapacityType returns the type and
 * area of the first block with capacity that encloses the window, or "0"; isThereCapacity counts
 * enclosing blocks and returns the count as text. Both reload userName and userPassword into the
 * shared fields at the start of every call, so a failed load keeps whatever the previous call
 * stored. getStringFromDocument turns the filled DOM back into text before sending, and
 * getNodeByName finds a block's child elements by qualified name.
 */
package com.jalvavik.aancheckcapacityplugin;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AANCapacityQueryMgr {

	private static final int RESOURCE_GROUP = 1;
	private static final int EXTERNAL_CONTRACT = 4;
	
	/**
	 * Joined with the jboss.server.home.dir system property and propertiesFileName to form the
	 * external config path; if no file exists there, the same name is loaded from the classpath
	 * root.
	 */
	private String configDirectory = "/coordConfig/";
	private String propertiesFileName = "aansluiting.properties";	

	/**
	 * Overwritten by each query call from the getfreeblocksuser and getfreeblockspassword keys,
	 * then encoded into the Basic Authorization header of that call's request.
	 */
	private String userName ="";
	private String userPassword ="";

	public AANCapacityQueryMgr() {
		super();
	}

	/**
	 * Expects timeslot as yyyy-MM-dd and the hour and minute arguments as integer text.
	 * serviceAreaIDandTypesStr holds ':'-separated entries of two ';'-separated parts, e.g.
	 * "A;455:B;12" gives rows {A,455} and {B,12}, whose first part becomes the type attribute and
	 * second the value attribute.
	 */
	public String getAvailableCapacityType(String timeslot, String serviceAreaIDandTypesStr, String requiredSkills, String department, String woType, String startHour, String startMin, String endHour, String endMin) throws ParserConfigurationException
	{
		// read configuration;		
		try
		{
			String configDirectoryPath = System.getProperty("jboss.server.home.dir") + configDirectory;
			String path = configDirectoryPath+propertiesFileName;
			System.out.println("Path: "+path);

			//Load application properties
			Properties appProperties = new Properties();
			File externalConfig = new File(path);
			// The external file takes precedence over the packaged resource; any failure,
			// including a null resource stream passed to load, is only logged and the request
			// still goes out with the current field values.
			if(externalConfig.exists())
			{
				try (InputStream in = new FileInputStream(externalConfig)) {
					appProperties.load(in);
				}
				System.out.println("loaded application properties from file: "+path);
			}
			else
			{
				try (InputStream in = AANCapacityQueryMgr.class.getResourceAsStream("/"+propertiesFileName)) {
					appProperties.load(in);
				}
				System.out.println("loaded application properties: /"+propertiesFileName);
			}
			userName = appProperties.getProperty("getfreeblocksuser");
			userPassword = appProperties.getProperty("getfreeblockspassword");
			System.out.println("getfreeblocksuser    : " + userName);
			System.out.println("getfreeblockspassword: ****");
		}
		catch (Exception ex)
		{
			System.out.println(ex.getMessage());
			System.out.println("ext config-file not found "+ex.getMessage());
		}

		System.out.println("getAvailableCapacityType timeslot: " + timeslot);
		System.out.println("getAvailableCapacityType serviceAreasStr: " + serviceAreaIDandTypesStr);
		System.out.println("getAvailableCapacityType requiredSkills: " + requiredSkills);
		System.out.println("getAvailableCapacityType department: " + department);
		System.out.println("getAvailableCapacityType startHour: " + startHour);
		System.out.println("getAvailableCapacityType startMinute: " + startMin);
		System.out.println("getAvailableCapacityType endHour: " + endHour);
		System.out.println("getAvailableCapacityType endMinute: " + endMin);

		String blockDate = "";

		// array of service areas and their types (divide string by ':' and then ';' W55;455
		String[] serviceAreaIDandTypesSplitted = serviceAreaIDandTypesStr.split(":");

		// store all the service areas and types for easier access
		String[][] serviceAreaIds_Types = new String[serviceAreaIDandTypesSplitted.length][2]; // type and value
		for (int j = 0; j < serviceAreaIDandTypesSplitted.length; j++) 
		{
			String wholeServiceAreaS = serviceAreaIDandTypesSplitted[j];
			String[] subStrS = wholeServiceAreaS.split(";");
			// An entry without ';' leaves subStrS with one element, so subStrS[1] throws
			// ArrayIndexOutOfBoundsException, which no catch in this method handles and which
			// propagates to the caller.
			serviceAreaIds_Types[j][0] = subStrS[0];
			serviceAreaIds_Types[j][1] = subStrS[1];			
		}

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Rejecting DOCTYPE declarations makes the parser fail on any input carrying a DTD; the
		// same builder later parses the service reply, so this applies there too.
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder db         = dbf.newDocumentBuilder();
		Document doc               = null;

		// Base64 of "user:password" in the platform default charset, the form HTTP Basic
		// authentication expects after the word Basic.
		byte[] encodedCredentials = Base64.encodeBase64((userName+":"+userPassword).getBytes());
		String authString = new String(encodedCredentials);

		String message;
		String requestMethod;
		Node root;
		Node child;

		requestMethod = "POST";

		// Template with empty fields; it is parsed into a DOM so the argument values are inserted
		// as text nodes and escaped when serialised, instead of being concatenated into the
		// markup.
		message = "<gfb:GetFreeBlocksBySkill_Request xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:gfb=\"http://www.jalvavik.com/aansluiting/2012/capacity/GetFreeBlocksReq/\">"+
				"<gfb:StartDate></gfb:StartDate>"+
				"<gfb:NumberOfWeeks>1</gfb:NumberOfWeeks>"+
				"<gfb:Department></gfb:Department>"+
				"<gfb:WOType></gfb:WOType>"+
				"<gfb:Skills>"+                                                     
				"<gfb:Skill></gfb:Skill>"+
				"</gfb:Skills>"+
		"</gfb:GetFreeBlocksBySkill_Request>";

		// create the DOM-object
		try
		{
			// The factory is not namespace-aware by default, so getElementsByTagName matches the
			// literal prefixed names such as gfb:StartDate.
			doc = db.parse(new InputSource(new StringReader(message)));
			// set the fields in document
			doc.getElementsByTagName("gfb:StartDate").item(0).setTextContent(timeslot);
			doc.getElementsByTagName("gfb:Skill").item(0).setTextContent(requiredSkills);
			doc.getElementsByTagName("gfb:Department").item(0).setTextContent(department);
			doc.getElementsByTagName("gfb:WOType").item(0).setTextContent(woType);

			root  = doc.getElementsByTagName("gfb:GetFreeBlocksBySkill_Request").item(0);

			// add service areas
			for (int i = 0; i < serviceAreaIds_Types.length; i++) 
			{
				// generate 1 service area node (child) string[] (i) [i][j]
				String[] serviceAreaArray = serviceAreaIds_Types[i];
				String type               = serviceAreaArray[0];
				String areaId             = serviceAreaArray[1];

				// One gfb:ServiceArea element per parsed pair, appended after the existing
				// children of the request root.
				child = doc.createElement("gfb:ServiceArea");    // create
				Attr attrType = doc.createAttribute("type");
				attrType.setNodeValue(type);                     // set attr
				Attr attrValue = doc.createAttribute("value");
				attrValue.setNodeValue(areaId);
				child.getAttributes().setNamedItem(attrType);    // append attr
				child.getAttributes().setNamedItem(attrValue);    // append attr
				root.appendChild(child);     // append to root
			}
		}
		catch (SAXException e1)
		{
			// A parse failure leaves doc null, so serialisation is skipped and the unfilled
			// template string is what gets posted.
			e1.printStackTrace();
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}

		if (doc!=null)
		{
			try {
				// Serialised text of the filled DOM; a default identity Transformer also writes an
				// XML declaration in front.
				message = getStringFromDocument(doc);
			} catch (TransformerException e1) 
			{
				e1.printStackTrace();
			}
		}
		try 
		{
			HttpURLConnection httpConn = (HttpURLConnection) new URL("http://localhost:8085/teamcap/").openConnection();
			httpConn.setRequestMethod(requestMethod); // methodPOST

			if(authString!=null) 
			{
				httpConn.setRequestProperty("Authorization", "Basic " + authString);
			}
			httpConn.setRequestProperty("Content-Type" ,"text/xml; charset=utf-8");
			// Content-Length uses the UTF-8 byte count rather than the character count, and must
			// be set before getOutputStream opens the connection, after which request properties
			// can no longer change.
			byte[] body = message.getBytes("UTF-8");
			httpConn.setRequestProperty("Content-Length",Integer.toString(body.length));
			httpConn.setUseCaches(false);
			httpConn.setDoOutput(true);
			DataOutputStream out = new DataOutputStream(httpConn.getOutputStream()); 
			// Send request 
			out.write(body); 
			out.flush(); 
			out.close();

			// HttpURLConnection throws IOException here for an error status, which reaches the
			// outer catch and makes the method return "0".
			BufferedReader rd = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
			String line;
			StringBuffer response = new StringBuffer(); 

			while ((line = rd.readLine()) !=null)
			{
				response.append(line);
				// readLine strips line terminators, so each line is rejoined with '\r', which the
				// XML parser treats as whitespace.
				response.append('\r');
			}
			rd.close();

			System.out.println("Response: " + response);

			doc = db.parse(new InputSource(new StringReader(response.toString())));

			// Blocks are collected from anywhere in the reply by their prefixed tag name, so the
			// reply must use the gfb prefix for them to be found.
			NodeList nodes = doc.getElementsByTagName("gfb:Block");

			// Dates are given as yyyy-MM-dd.
			SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd");
			// The window is built on the timeslot date in local time; e.g. startHour 9, startMin
			// 30, endHour 12, endMin 0 gives 09:30 to 12:00 on that day.
			Date startTime = inFormat.parse(timeslot);

			// Set the hours and minutes in startTime and endDate variables. 
			startTime.setHours(Integer.parseInt(startHour));
			startTime.setMinutes(Integer.parseInt(startMin));
			// The clone keeps the day, so only the end hour and minute are changed.
			Date endTime = (Date)startTime.clone();	
			endTime.setHours(Integer.parseInt(endHour));
			endTime.setMinutes(Integer.parseInt(endMin));
			String type;
			String area;
			for(int k=0; k<nodes.getLength();k++)
			{
				Node current = nodes.item(k);

				// gfb:Block/gfb:ServiceArea/attribute(type)+(value)
				type = getNodeByName(current.getChildNodes(), "gfb:ServiceArea").getAttributes().getNamedItem("type").getNodeValue();
				area = getNodeByName(current.getChildNodes(), "gfb:ServiceArea").getAttributes().getNamedItem("value").getNodeValue();
				// fields 
				blockDate = getNodeByName(current.getChildNodes(), "gfb:Date").getFirstChild().getNodeValue();
				String blockStartStr  = getNodeByName(current.getChildNodes(), "gfb:StartTime").getFirstChild().getNodeValue();
				String blockEndStr    = getNodeByName(current.getChildNodes(), "gfb:StopTime").getFirstChild().getNodeValue();
				int availableCapacity = Integer.parseInt(getNodeByName(current.getChildNodes(), "gfb:AvailableCapacity").getFirstChild().getNodeValue());
				
				// extract times
				int hourBlock;
				int minuteBlock;
				int hourBlockEnd;
				int minuteBlockEnd;

				// Times are read at fixed positions, hour at 0-2 and minute at 3-5, e.g.
				// "08:15:00" gives 8 and 15; a string shorter than five characters throws
				// StringIndexOutOfBoundsException.
				hourBlock       = Integer.parseInt(blockStartStr.substring(0,2));
				minuteBlock     = Integer.parseInt(blockStartStr.substring(3,5));
				hourBlockEnd    = Integer.parseInt(blockEndStr.substring(0,2));
				minuteBlockEnd  = Integer.parseInt(blockEndStr.substring(3,5));

				// convert Dates to DateTime objects
				Date blockStart = inFormat.parse(blockDate); 
				blockStart.setHours(hourBlock);
				blockStart.setMinutes(minuteBlock);
				Date blockEnd = (Date)blockStart.clone();
				blockEnd.setHours(hourBlockEnd);
				blockEnd.setMinutes(minuteBlockEnd);
				
				System.out.println("Test1: "+startTime.compareTo(blockStart));
				System.out.println("Test2: "+endTime.compareTo(blockEnd));
				System.out.println("Test3: "+blockDate.equalsIgnoreCase(timeslot));
				System.out.println("availableCapacity: "+availableCapacity);

				// The date check is a case-insensitive text comparison, so blockDate must carry
				// the same yyyy-MM-dd text as timeslot.
				if (availableCapacity > 0 && blockDate.equalsIgnoreCase(timeslot)) 
				{ // compareTo returns -1 if timeslot less than start, 0 if equal or 1 if more.
					// Date.compareTo yields only -1, 0 or 1, so this means blockStart <= startTime
					// and endTime <= blockEnd. E.g. block 08:00-12:00 matches window 09:30-11:00
					// but not 07:30-09:00.
					if (startTime.compareTo(blockStart) != -1 && endTime.compareTo(blockEnd) != 1)
					{
						// The first matching block in reply order wins; later blocks are not
						// examined.
						return type+";"+area;
					}
				}
			}

			// nothing found
			return "0";

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return "0";
	} //end of method

	/**
	 * Helper-method for finding a Node in the NodeList by the given name
	 * @param nodes (NodeList)
	 * @param name  (String)
	 * @return Node (Node)
	 */
	private Node getNodeByName(NodeList nodes, String name){
		// Searches only the direct children by exact node name, prefix included, and returns the
		// first match.
		for(int i=0; i<nodes.getLength(); i++){
			if(name.equals(nodes.item(i).getNodeName())){
				return nodes.item(i);
			}
		}
		return null;
	}

	/**
	 * Counts the free blocks on the given date that cover the given time range.
	 * @return the number of matching blocks as a String
	 */
	public String isThereCapacity(String startDate, String postcode, String skill, String startHour, String startMin, String endHour, String endMin) throws ParserConfigurationException
	{
		String blockDate = "";
		String res = "0";

		// read configuration, from the same file as getAvailableCapacityType
		try
		{
			String path = System.getProperty("jboss.server.home.dir") + configDirectory + propertiesFileName;
			Properties appProperties = new Properties();
			File externalConfig = new File(path);
			// Picks the external file when it exists, otherwise the classpath resource;
			// try-with-resources closes whichever stream was opened.
			try (InputStream in = externalConfig.exists() ? new FileInputStream(externalConfig) : AANCapacityQueryMgr.class.getResourceAsStream("/"+propertiesFileName)) {
				appProperties.load(in);
			}
			userName = appProperties.getProperty("getfreeblocksuser");
			userPassword = appProperties.getProperty("getfreeblockspassword");
		}
		catch (Exception ex)
		{
			System.out.println("ext config-file not found "+ex.getMessage());
		}
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = null;

		byte[] encodedCredentials = Base64.encodeBase64((userName+":"+userPassword).getBytes());
		String authString = new String(encodedCredentials);

		String message;
		String requestMethod;

		requestMethod = "POST";

		// Unlike getAvailableCapacityType, this request is wrapped in a SOAP envelope and carries
		// a postcode in place of Department, WOType and service areas.
		message = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<SOAP-ENV:Header/>"
				+ "<SOAP-ENV:Body>"                          
				+ "<gfb:GetFreeBlocksBySkill_Request xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:gfb=\"http://www.jalvavik.com/aansluiting/2012/capacity/GetFreeBlocksReq/\">"
				+ "<gfb:StartDate></gfb:StartDate>"
				+ "<gfb:Postcode></gfb:Postcode>"
				+ "<gfb:NumberOfWeeks>1</gfb:NumberOfWeeks>"
				+ "<gfb:Skills>"                                                     
				+ "<gfb:Skill></gfb:Skill>"
				+ "</gfb:Skills>"
				+ "</gfb:GetFreeBlocksBySkill_Request>"
				+ "</SOAP-ENV:Body>"
				+ "</SOAP-ENV:Envelope>";

		// create the DOM-object
		try
		{
			doc = db.parse(new InputSource(new StringReader(message)));
			// set the fields in document
			doc.getElementsByTagName("gfb:StartDate").item(0).setTextContent(startDate);
			doc.getElementsByTagName("gfb:Postcode").item(0).setTextContent(postcode);
			doc.getElementsByTagName("gfb:Skill").item(0).setTextContent(skill);
		}
		catch (SAXException e1)
		{
			// As in getAvailableCapacityType, a parse failure leaves doc null and the unfilled
			// template is posted.
			e1.printStackTrace();
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}

		if (doc!=null)
		{
			try {
				message = getStringFromDocument(doc);
			} catch (TransformerException e1) 
			{
				e1.printStackTrace();
			}
		}
		try 
		{
			HttpURLConnection httpConn = (HttpURLConnection) new URL("http://capacity-service.example:8085/teamcap/").openConnection();
			httpConn.setRequestMethod(requestMethod); // methodPOST

			if(authString!=null) 
			{
				httpConn.setRequestProperty("Authorization", "Basic " + authString);
			}
			httpConn.setRequestProperty("Content-Type" ,"text/xml; charset=utf-8");
			byte[] body = message.getBytes("UTF-8");
			httpConn.setRequestProperty("Content-Length",Integer.toString(body.length));
			httpConn.setUseCaches(false);
			httpConn.setDoOutput(true);
			DataOutputStream out = new DataOutputStream(httpConn.getOutputStream()); 
			// Send request 
			out.write(body); 
			out.flush(); 
			out.close();

			BufferedReader rd = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
			String line;
			StringBuffer response = new StringBuffer(); 

			while ((line = rd.readLine()) !=null) 
			{
				response.append(line);
				response.append('\r');
			}
			rd.close();

			// The reply is parsed with the same builder, so a DOCTYPE in it makes parsing fail and
			// the method return "0".
			doc = db.parse(new InputSource(new StringReader(response.toString())));

			NodeList nodes = doc.getElementsByTagName("gfb:Block");

			// The requested time range is taken on the current day.
			Date startTime = new Date();
			// Set the hours and minutes in startTime and endDate variables. 
			startTime.setHours(Integer.parseInt(startHour));
			startTime.setMinutes(Integer.parseInt(startMin));
			Date endTime = (Date)startTime.clone();	
			endTime.setHours(Integer.parseInt(endHour));
			endTime.setMinutes(Integer.parseInt(endMin));
			int count = 0;

			for(int k=0; k<nodes.getLength();k++)
			{
				Node current = nodes.item(k);

				// Date
				blockDate = current.getChildNodes().item(0).getFirstChild().getNodeValue();
				// Block children are read by position: item 0 date, 1 start, 2 stop. Whitespace
				// text nodes between elements shift these positions, and getFirstChild on a
				// missing or empty node throws; the catch then returns "0" even if some blocks
				// were already counted.
				String blockStartStr = current.getChildNodes().item(1).getFirstChild().getNodeValue();
				String blockEndStr = current.getChildNodes().item(2).getFirstChild().getNodeValue();

				int hourBlock;
				int minuteBlock;
				int hourBlockEnd;
				int minuteBlockEnd;

				hourBlock = Integer.parseInt(blockStartStr.substring(0,2));// Extract the time from the string
				minuteBlock = Integer.parseInt(blockStartStr.substring(3,5));
				hourBlockEnd = Integer.parseInt(blockEndStr.substring(0,2));
				minuteBlockEnd = Integer.parseInt(blockEndStr.substring(3,5));

				// Block times are cloned from today's window, so only hours and minutes are
				// compared; the block's own date is checked separately against startDate as text.
				Date blockStart = (Date)startTime.clone();
				blockStart.setHours(hourBlock);
				blockStart.setMinutes(minuteBlock);
				Date blockEnd = (Date)startTime.clone();
				blockEnd.setHours(hourBlockEnd);
				blockEnd.setMinutes(minuteBlockEnd);


				// Counts every block on startDate that encloses the window; no capacity value is
				// read in this method.
				if (blockDate.equalsIgnoreCase(startDate)) 
				{ // compareTo returns -1 if timeslot less than start, 0 if equal or 1 if more.
					if (startTime.compareTo(blockStart) != -1 && endTime.compareTo(blockEnd) != 1)
					{
						count++;
					}
				}
			}
			// Count as decimal text, e.g. two enclosing blocks give "2".
			res = count+"";

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return res;
	} //end of method isThereCapacity

	// Read a file into memory using the default charset.
   private static String readFile( String file ) throws IOException {
       FileInputStream stream = new FileInputStream( new File( file ) );
       try {
           FileChannel fc = stream.getChannel();
           // Maps the whole file read-only, sized to the file length at call time, and decodes it
           // with the platform default charset.
           MappedByteBuffer bb = fc.map( FileChannel.MapMode.READ_ONLY, 0, fc.size() );
           return Charset.defaultCharset().decode( bb ).toString();
       }
       finally {
           // Closing the stream closes its channel as well; the decoded String no longer depends
           // on the mapping.
           stream.close();
      }
   }
   
	/** This method returns a String (xml) from a Document (XML)
	 * @param doc
	 * @return String
	 * @throws TransformerException
	 */
	private static String getStringFromDocument(Document doc) throws TransformerException
	{
		DOMSource domSource = new DOMSource(doc);
		StringWriter writer = new StringWriter();
		StreamResult result = new StreamResult(writer);
		TransformerFactory tf = TransformerFactory.newInstance();
		// A Transformer built without a stylesheet performs an identity copy, writing the DOM
		// unchanged into the StringWriter.
		Transformer transformer = tf.newTransformer();
		transformer.transform(domSource, result);
		return writer.toString();
	}
} //end of class
