/*
 * Helpers for a probe: estimating the wire size of HTTP headers, fetching the resolver address
 * reported by a public echo service, and converting text or bytes to and from GZIP-compressed
 * Base64. Each helper catches its own exceptions, logs them and returns a sentinel instead: -1 for
 * sizes, an empty string for the resolver, and "|ERROR=message" for compression and decompression.
 */
package com.bradania.android.sdk.webprobe;

import android.util.Base64;

import com.bradania.android.sdk.Public.EDebug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ProbeUtils {

    public static int getRequestHeadersSize(HttpURLConnection conn) {
        try {
            int size = 0;
            for (Map.Entry<String, List<String>> requestPropertyEntry : conn.getRequestProperties()
                    .entrySet()) {
                for (String value : requestPropertyEntry.getValue()) {
                    size += requestPropertyEntry.getKey().length()+2 + value.length()+2;
                }
            }
            // The extra 2 is the CRLF of the blank line that ends the header block.
            return size + 2;
        }catch (Exception e){
            EDebug.l(e,"GetRequestHeadersSize");
            // HttpURLConnection throws IllegalStateException when request properties are read
            // after connecting, which lands here.
            return -1;
        }
    }

    public static int getResponseHeadersSize(HttpURLConnection conn) {
        try {
            int size = 0;
            for (Map.Entry<String, List<String>> responsePropertyEntry : conn.getHeaderFields()
                    .entrySet()) {
                // The null key maps to the status line, which is left out of the count.
                if(responsePropertyEntry.getKey() == null){
                    continue;
                }
                for (String value : responsePropertyEntry.getValue()) {
                    size += responsePropertyEntry.getKey().length()+2 + value.length()+2;
                }
            }

            return size + 2;
        }catch (Exception e){
            EDebug.l(e,"GetResponseHeadersSize");
            return -1;
        }
    }

    public static String getDnsResolverIp(){
        try{
            String dnsInfo = NetworkUtils.fetchUrl("https://edns.ip-api.com/json", 4096);
            if (dnsInfo.isEmpty()){
                return "";
            }
            String dns = "";
            // Both markers must appear; the value runs from just after the last "ip": " to the
            // last double quote in the whole response, so it is the bare address only when that
            // quote closes it.
            if(dnsInfo.contains("\"dns\"") && dnsInfo.contains("\"ip\": \"")){
                dns = dnsInfo.substring(dnsInfo.lastIndexOf("\"ip\": \"") + 7, dnsInfo.lastIndexOf("\""));
            }
            return dns;
        }catch (Exception e){
            EDebug.l(e,"GetDNSResolverIP");
        }
        return "";
    }

    public static String compressString(String stringToCompress){
        String result = "";
        if (stringToCompress == null || stringToCompress.isEmpty()) {
            return result;
        }
        try {
            ByteArrayOutputStream rstBao = new ByteArrayOutputStream();
            GZIPOutputStream zipStream = new GZIPOutputStream(rstBao);
            zipStream.write(stringToCompress.getBytes("UTF-8"));
            // close() must come before toByteArray() so the GZIP trailer is written; reading
            // earlier gives an incomplete stream.
            zipStream.close();
            byte[] compressed = rstBao.toByteArray();
            rstBao.close();
            return  Base64.encodeToString(compressed, Base64.NO_WRAP);
        }catch (Exception e){
            result += "|ERROR=" + e.getMessage();
            EDebug.l(e,"compress");
        }
        return result;
    }


    public static String decompressString(String stringToDeCompress) {
        String unzipString = "";
        if (stringToDeCompress == null || stringToDeCompress.isEmpty()) {
            return unzipString;
        }
        try {
            // Base64.DEFAULT decoding also accepts the NO_WRAP output of the compress methods.
            ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(stringToDeCompress, Base64.DEFAULT));
            GZIPInputStream gzipin = new GZIPInputStream(bais, 32);
            // Collect raw bytes first so multi-byte characters split across reads decode correctly
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buf = new byte[32];
            int len;
            while ((len = gzipin.read(buf)) != -1) {
                output.write(buf, 0, len);
            }
            gzipin.close();
            bais.close();

            unzipString += output.toString("UTF-8");

        } catch (Exception e) {
            unzipString += "|ERROR=" + e.getMessage();
            EDebug.l(e,"decompress");
        }
        return unzipString;
    }

    public static String compressStream(ByteArrayOutputStream stream){
        try {
            ByteArrayOutputStream rstBao = new ByteArrayOutputStream();
            GZIPOutputStream zipStream = new GZIPOutputStream(rstBao);
            // A null stream throws here and comes back as an "|ERROR=" string.
            zipStream.write(stream.toByteArray());
            zipStream.close();
            byte[] compressed = rstBao.toByteArray();
            rstBao.close();
            return  Base64.encodeToString(compressed, Base64.NO_WRAP);
        }catch (Exception e){
            String errorString = "";
            errorString += "|ERROR=" + e.getMessage();
            EDebug.l(e,"compress");
            return errorString;
        }
    }
}
