/*
 * Converts crash events and device properties to and from an XML document, and packs that document
 * into an archive for offline upload. getXML builds a root element stamped with a format version.
 * Under it go a device element, whose attributes come from a property map, and an events element
 * with one event element per CrashEvent, each field stored as a string attribute. getEvents parses
 * such text back, refuses any other version, and refills the caller's list and map in place.
 * createOfflineFile writes getXML's output to events.xml in a temporary folder, passes it with the
 * caller's files to ZipHelper, then deletes the temporary file.
 */
package com.intel.crashtooluploader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.intel.crashtooluploader.CrashEvent.EVENT_STATUS;
import com.intel.crashtooluploader.LogHelper.LOG_LEVEL;

/**
 * Holds no instance state; the public constants fix the element and attribute names, so renaming
 * one changes both what is written and what an existing file must contain to be read back.
 */
public class CrashEventSerializer
{
    /**
     * Element names of the tree: the root holds one device element and one events element, and the
     * events element holds the event elements.
     */
    public static final String NODE_ROOT = "mpta_crashtool_offline_data";
    public static final String ATTR_ROOT_VERSION = "version";
    public static final String NODE_DEVICE = "device";
    public static final String NODE_EVENTS = "events";
    public static final String NODE_EVENT = "event";

    /**
     * Written by getXML into the root's version attribute; getEvents accepts a file only when that
     * attribute equals this text exactly, so changing it makes files written under the old value
     * unreadable.
     */
    public static final String CURRENT_VERSION = "1.1";

    /**
     * Attribute names on each event element. getXML writes every one of them and getEvents reads
     * every one of them with no fallback, so a new name needs both a write and a read step, and a
     * file lacking any of them fails to load.
     */
    public static final String ATTR_EVENT_ID = "id";
    public static final String ATTR_EVENT_EVENTID = "eventid";
    public static final String ATTR_EVENT_EVENT = "event";
    public static final String ATTR_EVENT_DATETIME = "datetime";
    public static final String ATTR_EVENT_TYPE = "type";
    public static final String ATTR_EVENT_DATA0 = "data0";
    public static final String ATTR_EVENT_DATA1 = "data1";
    public static final String ATTR_EVENT_DATA2 = "data2";
    public static final String ATTR_EVENT_DATA3 = "data3";
    public static final String ATTR_EVENT_DATA4 = "data4";
    public static final String ATTR_EVENT_DATA5 = "data5";
    public static final String ATTR_EVENT_BUILDID = "buildid";
    public static final String ATTR_EVENT_DEVICEID = "deviceid";
    public static final String ATTR_EVENT_CRASHFILEPATH = "crashfilepath";
    public static final String ATTR_EVENT_UPTIME = "uptime";
    public static final String ATTR_EVENT_UPLOADEDSTATUS = "uploadedstatus";
    public static final String ATTR_EVENT_LOGSUPLOADEDSTATUS = "logsuploadedstatus";
    public static final String ATTR_EVENT_PDSTATUS = "pdstatus";
    public static final String ATTR_EVENT_VARIANT = "variant";
    public static final String ATTR_EVENT_INGREDIENTS = "ingredient";

    public static final String ATTR_EVENT_BOOTMODE = "bootmode";
    
    public static final String ATTR_EVENT_UNIQUEKEY = "uniqueKey";
    public static final String ATTR_EVENT_MODEMVERSIONUSED = "modemversionused";

    /**
     * These three carry booleans, stored as "1" or "0"; the URL after them is stored as an empty
     * string when the event has none.
     */
    public static final String ATTR_EVENT_EVENTTOBESENT = "eventtobesent";
    public static final String ATTR_EVENT_LOGFILESTOBESENT = "logfilestobesent";
    public static final String ATTR_EVENT_EMPTYCRASHFILEPATH = "emptycrashfilepath";
    public static final String ATTR_EVENT_CRASHTOOLURL = "crashtoolurl";

    /**
     * Names for device properties; getXML writes whatever keys the device map holds as attributes
     * of the device element, so these become attribute names when callers use them as keys.
     */
    public static final String PROP_DEVICE_IMEI = "imei";
    public static final String PROP_DEVICE_FINGERPRINT = "fingerprint";
    public static final String PROP_DEVICE_KERNEL = "kernel";
    public static final String PROP_DEVICE_BUILDUSER = "builduser";
    public static final String PROP_DEVICE_HOSTNAME = "hostname";
    public static final String PROP_DEVICE_MODEM = "modem";
    public static final String PROP_DEVICE_IFWI = "ifwi";
    public static final String PROP_DEVICE_IAFW = "iafw";
    public static final String PROP_DEVICE_SCU = "scu";
    public static final String PROP_DEVICE_PUNIT = "punit";
    public static final String PROP_DEVICE_VALHOOKS = "valhooks";
    public static final String PROP_DEVICE_DEVICEID = "deviceid";
    public static final String PROP_DEVICE_SSND = "ssn";
    public static final String PROP_DEVICE_SPID = "spid";
    public static final String PROP_DEVICE_BUILDID = "buildid";
    public static final String PROP_DEVICE_GCMTOKEN = "gcmtoken";
    public static final String PROP_DEVICE_URL = "crashtoolurl";
    public static final String PROP_DEVICE_CHAABI = "chaabi";
    public static final String PROP_DEVICE_ORGANIZATION = "organisation";
    public static final String PROP_DEVICE_TARGETDEVICE = "targetdevice";
    public static final String PROP_DEVICE_TARGETPRODUCT = "targetproduct";

    /**
     * Returns indented XML text with no declaration, or null when the parser or the transformer
     * can't be created or run; those two exceptions are logged. events must be non-null; a null
     * deviceProp gives an empty device element. A device key that isn't a legal XML name makes
     * createAttribute throw a DOMException, which isn't caught here and reaches the caller.
     */
    public static String getXML(CrashEvent[] events, HashMap<String, String> deviceProp)
    {
        try
        {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            
            Document doc = docBuilder.newDocument();

            // root element
            Element rootElement = doc.createElement(NODE_ROOT);
            doc.appendChild(rootElement);
            // One Attr variable is reused throughout; that works because each setAttributeNode
            // call attaches the node before the variable is reassigned.
            Attr attr = doc.createAttribute(ATTR_ROOT_VERSION);
            attr.setValue(CURRENT_VERSION);
            rootElement.setAttributeNode(attr);

            // The device element is written even when it has no attributes, because getEvents
            // reads the first device element and fails when there is none.
            Element deviceNode = doc.createElement(NODE_DEVICE);
            rootElement.appendChild(deviceNode);

            if(deviceProp != null)
            {
                // Attributes follow the map's iteration order; the reader rebuilds a map, so that
                // order carries no meaning.
                for(String key : deviceProp.keySet())
                {
                    attr = doc.createAttribute(key);
                    attr.setValue(deviceProp.get(key));
                    deviceNode.setAttributeNode(attr);
                }
            }

            // Written even for an empty array, which gives a file that reads back as zero events.
            Element rootEvents = doc.createElement(NODE_EVENTS);
            rootElement.appendChild(rootEvents);

            // Each event yields one element with the full fixed set of attributes, the same set
            // getEvents requires; the order of the set calls below has no effect on reading.
            for(CrashEvent e : events)
            {
                // one node per event to upload
                Element eventNode = doc.createElement(NODE_EVENT); 
                rootEvents.appendChild(eventNode);

                // store event properties as attributes
                attr = doc.createAttribute(ATTR_EVENT_ID);
                attr.setValue(e.getId());
                eventNode.setAttributeNode(attr);

                attr = doc.createAttribute(ATTR_EVENT_EVENTID);
                attr.setValue(e.getEventID());
                eventNode.setAttributeNode(attr);

                attr = doc.createAttribute(ATTR_EVENT_EVENT);
                attr.setValue(e.getEvent());
                eventNode.setAttributeNode(attr);

                attr = doc.createAttribute(ATTR_EVENT_DATETIME);
                attr.setValue(e.getDatetime());
                eventNode.setAttributeNode(attr);

                attr = doc.createAttribute(ATTR_EVENT_TYPE);
                attr.setValue(e.getType());
                eventNode.setAttributeNode(attr);

                attr = doc.createAttribute(ATTR_EVENT_DATA0);
                attr.setValue(e.getData0());
                eventNode.setAttributeNode(attr);

                attr = doc.createAttribute(ATTR_EVENT_DATA1);
                attr.setValue(e.getData1());
                eventNode.setAttributeNode(attr);

                attr = doc.createAttribute(ATTR_EVENT_DATA2);
                attr.setValue(e.getData2());
                eventNode.setAttributeNode(attr);

                attr = doc.createAttribute(ATTR_EVENT_DATA3);
                attr.setValue(e.getData3());
                eventNode.setAttributeNode(attr);

                attr = doc.createAttribute(ATTR_EVENT_DATA4);
                attr.setValue(e.getData4());
                eventNode.setAttributeNode(attr);

                attr = doc.createAttribute(ATTR_EVENT_DATA5);
                attr.setValue(e.getData5());
                eventNode.setAttributeNode(attr);

                attr = doc.createAttribute(ATTR_EVENT_BUILDID);
                attr.setValue(e.getBuildID());
                eventNode.setAttributeNode(attr);

                attr = doc.createAttribute(ATTR_EVENT_DEVICEID);
                attr.setValue(e.getDeviceID());
                eventNode.setAttributeNode(attr);

                attr = doc.createAttribute(ATTR_EVENT_CRASHFILEPATH);
                attr.setValue(e.getCrashfilePath());
                eventNode.setAttributeNode(attr);

                attr = doc.createAttribute(ATTR_EVENT_UPTIME);
                attr.setValue(e.getUptime());
                eventNode.setAttributeNode(attr);

                attr = doc.createAttribute(ATTR_EVENT_UPLOADEDSTATUS);
                // The status enums are written by name so getEvents can rebuild them with valueOf;
                // a null status, as history_event events have, is written as UNKNOWN.
                attr.setValue(e.getUploadedStatus() == null ? EVENT_STATUS.UNKNOWN.name() : e.getUploadedStatus().name());
                eventNode.setAttributeNode(attr);

                attr = doc.createAttribute(ATTR_EVENT_LOGSUPLOADEDSTATUS);
                attr.setValue(e.getLogsUploadedStatus() == null ? EVENT_STATUS.UNKNOWN.name() : e.getLogsUploadedStatus().name());
                eventNode.setAttributeNode(attr);

                attr = doc.createAttribute(ATTR_EVENT_PDSTATUS);
                attr.setValue(e.getPdStatus());
                eventNode.setAttributeNode(attr);
                
                attr = doc.createAttribute(ATTR_EVENT_VARIANT);
                attr.setValue(e.getVariant());
                eventNode.setAttributeNode(attr);

                attr = doc.createAttribute(ATTR_EVENT_INGREDIENTS);
                attr.setValue(e.getIngredients());
                eventNode.setAttributeNode(attr);
                
                attr = doc.createAttribute(ATTR_EVENT_BOOTMODE);
                attr.setValue(e.getBootMode());
                eventNode.setAttributeNode(attr);
                
                attr = doc.createAttribute(ATTR_EVENT_UNIQUEKEY);
                attr.setValue(e.getUniqueKey());
                eventNode.setAttributeNode(attr);
                
                attr = doc.createAttribute(ATTR_EVENT_MODEMVERSIONUSED);
                attr.setValue(e.getModemVersionUsed());
                eventNode.setAttributeNode(attr);
                
                attr = doc.createAttribute(ATTR_EVENT_EVENTTOBESENT);
                // Booleans become "1" or "0"; getEvents treats only "1" as true.
                attr.setValue(e.getEventToBeSent()?"1":"0");
                eventNode.setAttributeNode(attr);

                attr = doc.createAttribute(ATTR_EVENT_LOGFILESTOBESENT);
                attr.setValue(e.getLogFilesToBeSent()?"1":"0");
                eventNode.setAttributeNode(attr);

                attr = doc.createAttribute(ATTR_EVENT_EMPTYCRASHFILEPATH);
                attr.setValue(e.getEmptyCrashfilePath()?"1":"0");
                eventNode.setAttributeNode(attr);

                attr = doc.createAttribute(ATTR_EVENT_CRASHTOOLURL);
                // A null URL is stored as "", so after a round trip the event holds an empty
                // string rather than null.
                if(e.getCrashtoolUrl() != null)
                    attr.setValue(e.getCrashtoolUrl());
                else
                    attr.setValue("");
                eventNode.setAttributeNode(attr);
            }

            // Serialises the DOM into an in-memory string; OMIT_XML_DECLARATION drops the leading
            // XML declaration, and the indent-amount key is the Xalan output property that sets
            // two spaces per nesting level.
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(writer));

            return writer.getBuffer().toString();
        }
        catch (ParserConfigurationException pce)
        {
            LogHelper.getInstance().log(LOG_LEVEL.ERROR, "", pce);
        }
        catch (TransformerException tfe)
        {
            LogHelper.getInstance().log(LOG_LEVEL.ERROR, "", tfe);
        }
        return null;
    }

    /**
     * On success, replaces the contents of events and deviceProp with what the xml holds and
     * returns true. It returns false for a missing root, a wrong or absent version, or any
     * exception, which is logged. Clearing happens before the reading loop, so a failure part-way
     * can leave the caller's collections emptied or partly filled. A null xml, list or map ends in
     * a caught exception and false.
     */
    public static boolean getEvents(String xml, List<CrashEvent>events, HashMap<String, String>deviceProp)
    {
        try
        {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            // reject DOCTYPE declarations to block external entities, where the parser supports it
            try
            {
                // With the feature on, any input containing a DOCTYPE fails to parse, is logged,
                // and gives false.
                docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            }
            catch (ParserConfigurationException unsupported)
            {
                // parser does not support the feature, keep default settings
            }
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

            InputSource is = new InputSource(new StringReader(xml));
            // Malformed text makes parse throw; that lands in the catch at the end and gives
            // false.
            Document doc = docBuilder.parse(is);

            // getElementsByTagName searches the whole tree, so the root is found by name wherever
            // it sits; only the first match is used.
            if(doc.getElementsByTagName(NODE_ROOT) == null || doc.getElementsByTagName(NODE_ROOT).getLength() <= 0)
            {
                return false;
            }

            NodeList nodes = doc.getElementsByTagName(NODE_ROOT);
            Node rootNode = nodes.item(0);

            // The version must be present and equal CURRENT_VERSION; for example, a file stamped
            // 1.0 is logged and rejected before either collection is touched.
            if((rootNode.getAttributes().getNamedItem(ATTR_ROOT_VERSION) != null && rootNode.getAttributes().getNamedItem(ATTR_ROOT_VERSION).getTextContent().equals(CURRENT_VERSION)))
            {
                // ok
            }
            else
            {
                LogHelper.getInstance().log(LOG_LEVEL.ERROR, "Invalid file format version. Expected version: " + CURRENT_VERSION);
                return false;
            }

            if(doc.getElementsByTagName(NODE_DEVICE) == null || doc.getElementsByTagName(NODE_EVENTS) == null)
            {
                return false;
            }

            // With no device element, item(0) yields null and the getAttributes call below throws;
            // the catch at the end turns that into false after logging.
            Node deviceNode = doc.getElementsByTagName(NODE_DEVICE).item(0);

            // The map is emptied first so that it holds exactly the device element's attributes,
            // which getXML wrote from the original map's keys and values.
            deviceProp.clear();
            NamedNodeMap attr = deviceNode.getAttributes();
            for (int i = 0; i < attr.getLength(); i++)
            {
                String key = attr.item(i).getNodeName();
                String value = attr.item(i).getTextContent();
                deviceProp.put(key, value);
            }

            events.clear();
            // Event elements are collected by name from anywhere in the document, in document
            // order, so events come back in the order getXML wrote them.
            NodeList eventNodes = doc.getElementsByTagName(NODE_EVENT);
            for(int i=0;i<eventNodes.getLength();i++)
            {
                Node eventNode = eventNodes.item(i);

                // Every attribute is required: a missing one makes getNamedItem return null and
                // the chained call throw, which ends the whole load with false.
                String id = eventNode.getAttributes().getNamedItem(ATTR_EVENT_ID).getTextContent();
                String eventID = eventNode.getAttributes().getNamedItem(ATTR_EVENT_EVENTID).getTextContent();
                String event = eventNode.getAttributes().getNamedItem(ATTR_EVENT_EVENT).getTextContent();
                String datetime = eventNode.getAttributes().getNamedItem(ATTR_EVENT_DATETIME).getTextContent();
                String type = eventNode.getAttributes().getNamedItem(ATTR_EVENT_TYPE).getTextContent();
                String data0 = eventNode.getAttributes().getNamedItem(ATTR_EVENT_DATA0).getTextContent();
                String data1 = eventNode.getAttributes().getNamedItem(ATTR_EVENT_DATA1).getTextContent();
                String data2 = eventNode.getAttributes().getNamedItem(ATTR_EVENT_DATA2).getTextContent();
                String data3 = eventNode.getAttributes().getNamedItem(ATTR_EVENT_DATA3).getTextContent();
                String data4 = eventNode.getAttributes().getNamedItem(ATTR_EVENT_DATA4).getTextContent();
                String data5 = eventNode.getAttributes().getNamedItem(ATTR_EVENT_DATA5).getTextContent();
                String buildID = eventNode.getAttributes().getNamedItem(ATTR_EVENT_BUILDID).getTextContent();
                String deviceID = eventNode.getAttributes().getNamedItem(ATTR_EVENT_DEVICEID).getTextContent();
                String crashfilePath = eventNode.getAttributes().getNamedItem(ATTR_EVENT_CRASHFILEPATH).getTextContent();
                String uptime = eventNode.getAttributes().getNamedItem(ATTR_EVENT_UPTIME).getTextContent();
                // The two statuses are stored as enum names; a name not in EVENT_STATUS makes
                // valueOf below throw IllegalArgumentException, which also ends in false.
                String uploadedStatus = eventNode.getAttributes().getNamedItem(ATTR_EVENT_UPLOADEDSTATUS).getTextContent();
                String logsUploadedStatus = eventNode.getAttributes().getNamedItem(ATTR_EVENT_LOGSUPLOADEDSTATUS).getTextContent();
                String pdStatus = eventNode.getAttributes().getNamedItem(ATTR_EVENT_PDSTATUS).getTextContent();
                String variant = eventNode.getAttributes().getNamedItem(ATTR_EVENT_VARIANT).getTextContent();
                String ingredients = eventNode.getAttributes().getNamedItem(ATTR_EVENT_INGREDIENTS).getTextContent();
                String bootmode = eventNode.getAttributes().getNamedItem(ATTR_EVENT_BOOTMODE).getTextContent();
                String uniqueKey = eventNode.getAttributes().getNamedItem(ATTR_EVENT_UNIQUEKEY).getTextContent();
                String modemVersionUsed = eventNode.getAttributes().getNamedItem(ATTR_EVENT_MODEMVERSIONUSED).getTextContent();
                // Anything other than exactly "1", including "true", reads as false.
                boolean eventToBeSent = eventNode.getAttributes().getNamedItem(ATTR_EVENT_EVENTTOBESENT).getTextContent().equals("1");
                boolean logFilesToBeSent = eventNode.getAttributes().getNamedItem(ATTR_EVENT_LOGFILESTOBESENT).getTextContent().equals("1");
                boolean emptyCrashFilePath = eventNode.getAttributes().getNamedItem(ATTR_EVENT_EMPTYCRASHFILEPATH).getTextContent().equals("1");
                String crashToolUrl = eventNode.getAttributes().getNamedItem(ATTR_EVENT_CRASHTOOLURL).getTextContent();

                // An event without a row id (written as "") gets its null id back.
                CrashEvent eventObject = new CrashEvent(id.isEmpty() ? null : id,
                                                        eventID,
                                                        event,
                                                        datetime,
                                                        type,
                                                        data0,
                                                        data1,
                                                        data2,
                                                        data3,
                                                        data4,
                                                        data5,
                                                        buildID,
                                                        deviceID,
                                                        crashfilePath,
                                                        uptime,
                                                        EVENT_STATUS.valueOf(uploadedStatus),
                                                        EVENT_STATUS.valueOf(logsUploadedStatus),
                                                        true,
                                                        pdStatus,
                                                        variant,
                                                        ingredients,
                                                        bootmode,
                                                        uniqueKey,
                                                        modemVersionUsed);
                // These four fields aren't passed to the constructor call above, so they are
                // applied right after construction.
                eventObject.setEventToBeSent(eventToBeSent);
                eventObject.setLogFilesToBeSent(logFilesToBeSent);
                eventObject.setEmptyCrashfilePath(emptyCrashFilePath);
                eventObject.setCrashtoolUrl(crashToolUrl);

                events.add(eventObject);
            }

            return true;
        }
        catch (Exception t)
        {
            LogHelper.getInstance().log(LOG_LEVEL.ERROR, "", t);
        }
        return false;
    }

    /**
     * Writes the events XML to events.xml inside tempFolder, builds the archive at
     * absoluteFilepath from inputFiles plus that file, then deletes events.xml. Returns false only
     * when events.xml can't be opened for writing, after logging the failure; otherwise returns
     * true once ZipHelper.writeZipFile has returned. An existing events.xml in tempFolder is
     * overwritten.
     */
    public static boolean createOfflineFile(CrashEvent[] events, HashMap<String, String> deviceProp, String absoluteFilepath, File[] inputFiles, String tempFolder)
    {
        File phoneinfo = new File(tempFolder, "events.xml");
        // try-with-resources closes the writer, so the file is complete on disk before the zip
        // step reads it.
        try (PrintWriter out = new PrintWriter(phoneinfo))
        {
            out.print(getXML(events, deviceProp));
            out.flush();
        }
        catch (FileNotFoundException e)
        {
            LogHelper.getInstance().log(LOG_LEVEL.ERROR, "Unable to create the offline file " + phoneinfo.getAbsolutePath(), e);
            return false;
        }

        File relativePath = null;
        File[] zipFiles = null;

        if(inputFiles != null && inputFiles.length > 0)
        {
            // all files to be zipped might come from the same dir
            // then the relative path to zip is the same for all files
            // files with different relative path are not supported
            relativePath = inputFiles[0].getParentFile();
            zipFiles = new File[inputFiles.length + 1]; 
            for(int i=0;i<inputFiles.length;i++)
                zipFiles[i] = inputFiles[i];
        }
        else
        {
            // With no input files the archive holds only events.xml, named relative to its folder.
            relativePath = phoneinfo.getParentFile();
            zipFiles = new File[1];
        }
        // Fills the last slot in both branches: the reserved index inputFiles.length, or index 0
        // of the one-element array.
        zipFiles[zipFiles.length-1] = phoneinfo;
        // The archive path, the base folder and the file list go to ZipHelper; events.xml is
        // deleted only afterwards, since the zip step reads it.
        ZipHelper.writeZipFile(new File(absoluteFilepath), relativePath, zipFiles);
        phoneinfo.delete();
        return true;
    }
}
