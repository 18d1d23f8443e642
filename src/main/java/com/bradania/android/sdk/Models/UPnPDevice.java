/*
 * Models a UPnP device found on the network. The constructor takes the host and a discovery
 * response header and pulls the LOCATION, SERVER, USN and ST values from it. update later supplies
 * the device description XML, which is stored and then parsed into the descriptive fields. Those
 * fields stay null until update runs and keep earlier values when a tag is absent from new XML.
 */
package com.bradania.android.sdk.Models;

import com.bradania.android.sdk.Public.EDebug;

import java.io.StringReader;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class UPnPDevice {

  /**
   * Header lines must end with CRLF; parseHeader uses it both to find line starts and to cut
   * values off.
   */
  private static final String LINE_END = "\r\n";

  /**
   * Tags include the trailing space, so a line such as "LOCATION:value" with no space is not
   * found.
   */
  private static String LOCATION_TEXT = "LOCATION: ";

  private static String SERVER_TEXT = "SERVER: ";

  private static String USN_TEXT = "USN: ";

  private static String ST_TEXT = "ST: ";

  private String mLocation;

  private String mServer;

  private String mUSN;

  private String mST;

  private String mDeviceType;

  private String mFriendlyName;

  private String mHeader;

  private String mHostAddress;

  private String mManufacturer;

  private String mManufacturerURL;

  private String mModelDescription;

  private String mModelName;

  private String mModelNumber;

  private String mModelURL;

  private String mPresentationURL;

  private String mSerialNumber;

  private String mUDN;

  private String mUPC;

  private String mXML;

  /**
   * The four header values become "" rather than null when their tag is missing; header must be
   * non-null.
   */
  public UPnPDevice(final String host, final String header) {
    mHeader = header;
    mHostAddress = host;
    mLocation = parseHeader(header, LOCATION_TEXT);
    mServer = parseHeader(header, SERVER_TEXT);
    mUSN = parseHeader(header, USN_TEXT);
    mST = parseHeader(header, ST_TEXT);
  }

  /**
   * Searches an upper-cased copy so tags match in any case and only at a line start, but cuts the
   * value from the original header so its case is kept. Returns "" when the tag is absent; a value
   * on the last line runs to the end of the header.
   */
  private static String parseHeader(final String header, final String tag) {
    String upper = header.toUpperCase(Locale.US);
    // Prefixing CRLF lets a first-line tag match like any other, and the hit index equals the
    // tag's start in upper. For "HTTP/1.1 200 OK\r\nST: x\r\n" the search returns 17, start
    // becomes 21 and the value is "x". Only the first occurrence counts.
    int start = (LINE_END + upper).indexOf(LINE_END + tag);
    if (start != -1) {
      start += tag.length();
      int end = upper.indexOf(LINE_END, start);
      return header.substring(start, end == -1 ? header.length() : end);
    }
    return "";
  }

  /**
   * Walks the description with a pull parser, namespaces off, copying the text of each known
   * element into its field; element names match case-sensitively. Any exception is swallowed, so
   * malformed XML leaves whichever fields were set before the failure.
   */
  private void xmlParse(final String descXml) {
    XmlPullParser parser;
    try {
      parser = XmlPullParserFactory.newInstance().newPullParser();
      parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
      parser.setInput(new StringReader(descXml));
      // Elements before the first device tag are read too, since nothing gates on deviceTagReached
      // except the second device tag.
      boolean deviceTagReached = false;
      boolean deviceTagFinished = false;
      int eventType = parser.getEventType();
      while (eventType != XmlPullParser.END_DOCUMENT && !deviceTagFinished) {

        switch (eventType) {
          case XmlPullParser.START_TAG:
            String name = parser.getName();
            if ("device".equals(name)) {
              if (deviceTagReached) {
                deviceTagFinished = true;
                // This break leaves only the switch; the check after it exits the loop.
                break;
              }
              deviceTagReached = true;
            } else if ("deviceType".equals(name)) {
              // Read the text from the start tag
              mDeviceType = parser.nextText();
            } else if ("presentationURL".equals(name)) {
              mPresentationURL = parser.nextText();
            } else if ("friendlyName".equals(name)) {
              mFriendlyName = parser.nextText();
            } else if ("manufacturer".equals(name)) {
              mManufacturer = parser.nextText();
            } else if ("manufacturerURL".equals(name)) {
              mManufacturerURL = parser.nextText();
            } else if ("modelDescription".equals(name)) {
              mModelDescription = parser.nextText();
            } else if ("modelName".equals(name)) {
              mModelName = parser.nextText();
            } else if ("modelNumber".equals(name)) {
              mModelNumber = parser.nextText();
            } else if ("modelURL".equals(name)) {
              mModelURL = parser.nextText();
            } else if ("serialNumber".equals(name)) {
              mSerialNumber = parser.nextText();
            } else if ("UDN".equals(name)) {
              mUDN = parser.nextText();
            } else if ("UPC".equals(name)) {
              mUPC = parser.nextText();
            }
            break;
        }
        // Stop at the start of a nested device without reading further
        if (deviceTagFinished) {
          break;
        }
        eventType = parser.next();
      }

      // Logged only when the walk completes without an exception.
      EDebug.l(this.toString());

    } catch (Exception ignored) {
      // do nothing when exception occurs
    }
  }

  /**
   * Null until update has been called.
   */
  public String getDescriptionXML() {
    return mXML;
  }

  public String getDeviceType() {
    return mDeviceType;
  }

  public String getFriendlyName() {
    return mFriendlyName;
  }

  public String getHeader() {
    return mHeader;
  }

  public String getHostAddress() {
    return mHostAddress;
  }

  public String getLocation() {
    return mLocation;
  }

  public String getManufacturer() {
    return mManufacturer;
  }

  public String getManufacturerURL() {
    return mManufacturerURL;
  }

  public String getModelDescription() {
    return mModelDescription;
  }

  public String getModelName() {
    return mModelName;
  }

  public String getModelNumber() {
    return mModelNumber;
  }

  public String getModelURL() {
    return mModelURL;
  }

  public String getPresentationURL() {
    return mPresentationURL;
  }

  public String getST() {
    return mST;
  }

  public String getSerialNumber() {
    return mSerialNumber;
  }

  public String getServer() {
    return mServer;
  }

  public String getUDN() {
    return mUDN;
  }

  public String getUSN() {
    return mUSN;
  }

  public String getUPC() {
    return mUPC;
  }

  /**
   * A later update whose XML has a UPC element replaces this value.
   */
  public void setUPC(String upc) {
    this.mUPC = upc;
  }

  @Override
  public String toString() {
    return "|FriendlyName=" + mFriendlyName + "|ModelName=" + mModelName + "|HostAddress="
            + mHostAddress + "|Location=" + mLocation + "|Server=" + mServer + "|USN=" + mUSN
            + "|ST=" + mST + "|DeviceType=" + mDeviceType + "|PresentationURL=" + mPresentationURL
            + "|SerialNumber=" + mSerialNumber + "|ModelURL=" + mModelURL + "|ModelNumber="
            + mModelNumber + "|ModelDescription=" + mModelDescription + "|Manufacturer="
            + mManufacturer + "|ManufacturerURL=" + mManufacturerURL + "|BaseURL=" + mLocation
            + "|UDN=" + mUDN + "|UPC=" + mUPC;
  }

  /**
   * Stores the raw XML before parsing, so getDescriptionXML returns it even when parsing fails;
   * synchronized so two updates on one device do not interleave their field writes.
   */
  public synchronized void update(String xml) {
    mXML = xml;
    xmlParse(mXML);
  }

}
