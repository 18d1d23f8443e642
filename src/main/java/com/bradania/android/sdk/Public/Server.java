package com.bradania.android.sdk.Public;

import java.io.Serializable;

/**
 * A speed-test server as the server list returns it. Id 0 marks a custom server reached through
 * CustomDownloadURL and CustomUploadURL.
 */
public class Server implements Serializable {
	public Integer Id;
	public String Domain;
	public String Scheme;
	public String DownloadFolderPath;
	public String UploadFolderPath;
	public String Script;
	public String CustomDownloadURL;
	public String CustomUploadURL;
	public String UserIP;
	public String UserISP;

	public Server() {
	}

	/**
	 * Every field is a String or an Integer, both immutable, so this field-by-field copy doesn't
	 * change when s does.
	 */
	public Server(Server s) {
		Id = s.Id;
		Domain = s.Domain;
		Scheme = s.Scheme;
		DownloadFolderPath = s.DownloadFolderPath;
		UploadFolderPath = s.UploadFolderPath;
		Script = s.Script;
		CustomDownloadURL = s.CustomDownloadURL;
		CustomUploadURL = s.CustomUploadURL;
		UserIP = s.UserIP;
		UserISP = s.UserISP;
	}

	/**
	 * A null Id is not treated as custom. Otherwise Scheme and Domain are joined with "://".
	 */
	public String printInfo() {
		return Id != null && Id == 0 ? CustomDownloadURL : Scheme + "://" + Domain;
	}
}
