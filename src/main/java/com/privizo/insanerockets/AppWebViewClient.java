/*
 * Serves an embedded web UI: WebView requests for the app's own local and DCIM URL prefixes are
 * answered from bundled assets or DCIM files, and URLs carrying "/action/" on the app host are run
 * as commands by handleAction. Those commands cover file, media, speech, peripheral, radio, upload
 * and location work, and each returns a short text or byte result. interceptRequest tries
 * handleAction first, then a byte body, then a text body, then file lookup, and otherwise defers
 * to WebViewClient. Upload commands share pendingTempFile: filepart appends to it, and filesave,
 * mail or moveDoc consume it. attach must run before any command that uses storageDir or context.
 */
package com.privizo.insanerockets;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class AppWebViewClient extends WebViewClient {

    /**
     * Owning activity; it supplies assets, storage paths, speech, recording, peripheral and
     * network helpers, and the WebView that navigation and error handling drive.
     */
    private InsaneRockets activity = null;

    private AssetManager assets = null;
    /**
     * URL fragment that follows the scheme, so interceptRequest's indexOf matches it under either
     * http or https; the text after it is a path inside the bundled assets.
     */
    private static String localUrlPrefix = "://www.flightdeck.example/local/";
    /**
     * Same idea as the local prefix, but the text after it is appended to activity.dcimPath and
     * must resolve inside that folder.
     */
    private static String dcimUrlPrefix = "://www.flightdeck.example/DCIM/";
    /**
     * Marker that shouldOverrideUrlLoading looks for, at an index above 0, to treat a navigation
     * as a request to play a stored video.
     */
    private static String playVideoMarker = "local/action/playvideo_";

    /**
     * Path of the temp file that filepart appends to when no name is given; an empty string means
     * nothing is pending. filesave and mail clear it after copying, and moveDoc clears it only
     * when the rename succeeds.
     */
    private String pendingTempFile = "";

    /**
     * Set only by attach; the mail command uses it to resolve and start the share chooser, so it
     * stays null until attach runs.
     */
    private android.content.Context context = null;

    /**
     * Docs folder prefix that names from URLs are joined to by plain concatenation, so a name
     * lands inside the folder only if this ends with a separator; it stays empty until attach
     * copies activity.docsPath.
     */
    String storageDir = "";
    /**
     * Handler bound to the main looper, so LoopTimeoutTask callbacks run on the UI thread
     * whichever thread schedules them.
     */
    Handler mainHandler = null;

    /**
     * Building the handler from Looper.getMainLooper() lets this client be created on any thread;
     * the asset manager is cached for interceptRequest's asset lookups.
     */
    public AppWebViewClient(InsaneRockets activity) {
        mainHandler = new Handler(Looper.getMainLooper());
        long startTime = System.currentTimeMillis();
        this.activity = null;
        assets = null;
        this.activity = activity;
        assets = this.activity.getAssets();
    }

    /**
     * Shared body of both shouldInterceptRequest overloads: on Lollipop and later url is null and
     * the URL comes from request, while earlier only url is set. Results are tried in a fixed
     * order: action bytes, non-empty action text, then a file under the local or DCIM prefix, and
     * finally the WebViewClient default.
     */
    private WebResourceResponse interceptRequest(WebView view, String url,
                                                 WebResourceRequest request) {
        WebResourceResponse webresrsp = null;
        String urlstr;
        String path;
        String resURI = url;
        byte[] rspBytes = null;

        // If a request object arrives below Lollipop, resURI is emptied, so no action or prefix
        // can match and the default handling is used.
        if(request != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                urlstr = request.getUrl().toString();
                resURI = urlstr;
            } else {
                resURI = "";
            }
        }

        ActionResponse ar;

        // Any exception from handleAction is turned into a single-space text, which is non-empty
        // and therefore answered as a text response rather than falling through to file lookup.
        try {
            ar = handleAction(resURI);
        }
        catch (Exception e) {
            e.printStackTrace();
            ar = new ActionResponse();
            ar.text = " ";
        }

        // Only the ranged form of the "file" action fills bytes, and those bytes are always
        // labelled video/mp4 whatever the file holds.
        rspBytes = ar.bytes;
        if(rspBytes != null) {
            try {
                ByteArrayInputStream bais = null;
                bais = new ByteArrayInputStream(rspBytes);
                webresrsp = new WebResourceResponse("video/mp4", "UTF-8", bais);

                return webresrsp;
            }
            catch(Exception e) {
            }

        }

        // Non-empty text answers the request at once. Every action that succeeds returns at least
        // " ", while URLs that are not actions get "" from handleAction and so move on to the
        // prefix lookup below.
        String strrsp = "";
        strrsp = ar.text;

        // Media type comes from the first listed extension found anywhere in the URL, in this
        // order, so "data.json" contains ".js" and becomes text/javascript; a URL with none of
        // these becomes audio/mp4.
        String mediaType;
        if(resURI.indexOf(".css") >= 0)
            mediaType = "text/css";
        else if(resURI.indexOf(".js") >= 0)
            mediaType = "text/javascript";
        else if(resURI.indexOf(".html") >= 0)
            mediaType = "text/html";
        else if(resURI.indexOf(".jpg") >= 0)
            mediaType = "image/jpg";
        else if(resURI.indexOf(".png") >= 0)
            mediaType = "image/png";
        else if(resURI.indexOf(".gif") >= 0)
            mediaType = "image/gif";
        else if (resURI.indexOf(".mp4") >= 0)
            mediaType = "video/mp4";
        else
            mediaType = "audio/mp4";

        if (strrsp == null) {
            System.out.println("strrsp=null");
        } else if(strrsp.length()>0) {
            try {
                ByteArrayInputStream bais = null;
                bais = new ByteArrayInputStream(strrsp.getBytes("UTF-8"));
                webresrsp = new WebResourceResponse(mediaType, "UTF-8", bais);

                return webresrsp;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // The local asset prefix is tried first; only when it is absent is the DCIM prefix tried,
        // and inStorage records that the file comes from disk rather than from assets.
        int idx;
        String prefix = localUrlPrefix;
        idx = resURI.indexOf(prefix);

        boolean inStorage = false;
        if(idx < 0) {
            prefix = dcimUrlPrefix;
            idx = resURI.indexOf(prefix);
            if(idx >= 0)
                inStorage = true;
        }
        if (idx >= 0) {
            // The path is the text after the prefix, with the query and then the fragment cut off;
            // for example "game/main.js?v=3#top" becomes "game/main.js", and a bare prefix serves
            // index.html.
            path = resURI.substring(idx+prefix.length());
            try {

                if (path.length() == 0) {
                    path = "index.html";
                    mediaType = "text/html";
                }

                int queryIdx = path.indexOf('?');
                if (queryIdx >= 0)
                    path = path.substring(0, queryIdx);

                if (path.indexOf("#") >= 0)
                    path = path.substring(0, path.indexOf("#"));

                // The lower-cased copy is used only for the .mp4 test, so lookups keep the
                // original case that assets and file systems need.
                String pathlc = path.toLowerCase();

                // Read the whole resource into memory; .mp4 assets are reopened
                //  as a separate stream for the response.
                InputStream is1 = null;

                // DCIM paths are joined to dcimPath and checked by isWithin; an escaping path
                // raises FileNotFoundException, which the outer catch logs before the request goes
                // to the default handler.
                if(!inStorage) {
                    is1 = assets.open(path);
                } else {
                    String dcimFile = activity.dcimPath+path;
                    if(!isWithin(String.valueOf(activity.dcimPath), dcimFile))
                        throw new FileNotFoundException(path);
                    is1 = new FileInputStream(dcimFile);
                }

                // The resource is read in 4096-byte chunks until read returns 0 or -1, collecting
                // the whole file in memory.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int rblen = 0;
                byte[] buffer = new byte[4096];
                try {
                    if (is1 != null) {
                        while (true) {
                            rblen = is1.read(buffer);
                            if (rblen > 0)
                                baos.write(buffer, 0, rblen);
                            if (rblen <= 0)
                                break;
                        }
                        is1.close();
                    }

                    // For an .mp4 asset the bytes already read are not used; a fresh random-access
                    // asset stream is handed to WebView instead, while DCIM videos are served from
                    // the in-memory copy.
                    if(pathlc.indexOf(".mp4") >= 0) {
                        System.out.println(mediaType + ">>>" + resURI);
                        InputStream is2 = inStorage ? new ByteArrayInputStream(baos.toByteArray())
                                : assets.open(path, AssetManager.ACCESS_RANDOM);

                        webresrsp = new WebResourceResponse("video/mp4", "BINARY", is2);

                        return webresrsp;
                    } else {
                        System.out.println(mediaType + ">" + resURI);
                        ByteArrayInputStream bais = null;
                        bais = new ByteArrayInputStream(baos.toByteArray());
                        baos.close();

                        webresrsp = new WebResourceResponse(mediaType, "UTF-8", bais);

                        return webresrsp;
                    }
                } catch (IOException e) {
                    is1.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            // Any prefixed path that could not be served is passed to the base class, choosing the
            // overload that matches the platform and the caller.
            System.out.println("super>" + resURI);
            if(request!=null)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    return super.shouldInterceptRequest(view, request);
                else
                    return super.shouldInterceptRequest(view, url);
            else
                return super.shouldInterceptRequest(view, url);
        }
        else {
            // URLs without either prefix, including all other hosts, get the base class behaviour.
            if(request!=null)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    return super.shouldInterceptRequest(view, request);
                else
                    return super.shouldInterceptRequest(view, url);
            else
                return super.shouldInterceptRequest(view, url);

        }

    }



    /**
     * Sizes the buffer from File.length(), reads once and decodes the bytes as UTF-8; a missing
     * file or any read error yields an empty string, which interceptRequest treats as no text
     * answer.
     */
    public String readFileText(String strFile) {
        String strtr = "";

        File fromFile = new File(strFile);
        byte[] buffer = new byte[(int)fromFile.length()];

        try {
            FileInputStream fis = new FileInputStream(fromFile);
            fis.read(buffer);
            fis.close();

            strtr = new String(buffer, "UTF-8");
        }
        catch (Exception e) {

        }

        return strtr;
    }

    /**
     * Returns CSV text with a "name,size" header and one row per file ending in suffix: names
     * starting with "launch" first, then the rest, each group in File.list order. For example,
     * launch1.csv of 120 bytes and a.csv of 40 bytes give "name,size", "\"launch1.csv\",120",
     * "\"a.csv\",40". dir must end with a separator because sizes are read from dir+name.
     */
    public String listCsvFiles(String dir, String suffix) {
        String strtr = "";
        ArrayList<String> flist = new ArrayList<String>();
        String f, fpath;


        File dirfile = new File(dir);
        String[] dirFiles = dirfile.list();

        for(String file : dirFiles){
            if( file.endsWith(suffix) && file.startsWith("launch") )
                flist.add(file);
        }
        for(String file : dirFiles){
            if( file.endsWith(suffix) && !file.startsWith("launch")  )
                flist.add(file);
        }

        int filesCount = flist.size();
        for(int i=0; i<filesCount; i++) {
            f = flist.get(i);
            fpath = dir+f;
            strtr += String.format("\"%s\",%s\n", f, Long.toString(new File(fpath).length()));
        }

        strtr = "name,size\n" + strtr;

        return strtr;
    }


    /**
     * Copies docsPath once, so it must be called after the activity has set docsPath; later
     * changes to docsPath are not seen here.
     */
    public void attach(Context context) {
        this.context = context;
        storageDir = activity.docsPath;
    }

    /**
     * Does nothing unless scan is true. Then it asks the media scanner to index the file and adds
     * a completed-download entry titled with the last path segment. The MIME type is
     * video/quicktime for .mov, video/mp4 for .mp4 and text/csv for anything else, and notify
     * controls whether the system shows a notification. Errors are only logged.
     */
    public void registerDownload(String fnamepath, boolean scan, boolean notify) {
        String fname;
        int idx = fnamepath.lastIndexOf(File.separator);
        if(idx >= 0)
            fname = fnamepath.substring(idx+1);
        else
            fname = fnamepath;

        if(scan) {
            try {
                MediaScannerConnection.scanFile(activity, new String[]{ fnamepath }, null, null);
                DownloadManager dman = (DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);
                String desc = fname;

                String mimeType = "text/csv";

                if (fname.endsWith(".mov"))
                    mimeType = "video/quicktime";
                else if (fname.endsWith(".mp4"))
                    mimeType = "video/mp4";

                boolean bshowNotification = notify;

                dman.addCompletedDownload(fname, desc, true, mimeType, fnamepath, new File(fnamepath).length(), bshowNotification);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns up to len bytes starting at start, trimmed to what was actually read. For example, a
     * 100-byte file with start 90 and len 20 gives a 10-byte array. At or past end of file read
     * returns -1, creating the trimmed array throws, and the catch returns an empty array, as it
     * does for a missing file.
     */
    public byte[] readFileRange(String strFile, long start, long len) {

        File fromFile = new File(strFile);
        byte[] buffer = new byte[(int)len];
        byte[] buffer2;


        try {
            RandomAccessFile raf = new RandomAccessFile(fromFile, "r");
            raf.seek(start);
            int rlen = raf.read(buffer);
            raf.close();

            if(rlen < len) {
                buffer2 = new byte[rlen];
                for(int i=0; i<rlen; i++)
                    buffer2[i] = buffer[i];

                return buffer2;
            }
            else
                return buffer;

        }
        catch (Exception e) {

        }

        return new byte[0];

    }

    /**
     * Drops backslashes, colons, both quote kinds and every character at or below space, but keeps
     * '/', so subfolders are allowed; "my file:1.csv" becomes "myfile1.csv". The joined path must
     * still resolve inside storageDir, otherwise IllegalArgumentException is thrown, which
     * handleAction's outer catch answers with a single space.
     */
    String sanitizeFilePath(String strRaw) {
        String fpath;
        int len = strRaw.length();
        char ch;

        fpath = "";
        for(int i=0; i<len; i++) {
            ch = strRaw.charAt(i);
            if(ch == '\\' || ch == ':' || ch == '"' || ch == '\'')
                continue;
            if(ch > ' ')
                fpath += ch;
        }
        String full = storageDir+fpath;
        if(!isWithin(storageDir, full))
            throw new IllegalArgumentException("path outside storage folder");
        return full;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the test.
     * A path counts as inside if it equals the base or starts with base plus a separator; the
     * separator keeps "/x/docs2/f" from matching base "/x/docs". An empty or null base means the
     * working directory, and any IOException gives false.
     */
    private static boolean isWithin(String base, String fpath) {
        try {
            String dir = new File(base == null || base.length() == 0 ? "." : base).getCanonicalPath();
            String f = new File(fpath).getCanonicalPath();
            String dirPrefix = dir.endsWith(File.separator) ? dir : dir + File.separator;
            return f.equals(dir) || f.startsWith(dirPrefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Result of one action: interceptRequest checks bytes first and uses text only when bytes is
     * null; a null text is logged and then treated like an empty one.
     */
    class ActionResponse {
        String text = null;
        byte[] bytes = null;
    }

    /**
     * Acts only on URLs whose host is exactly the app host and that contain "/action/"; anything
     * else returns empty text so the caller can try file lookup. The command is the text between
     * "/action/" and the first '?' or '#', so ".../action/speakIs?x=1" gives "speakIs". Exceptions
     * inside the switch become " ", and cases that return early skip the final assignment.
     */
    public ActionResponse handleAction(String strUrl) {
        ActionResponse ar = new ActionResponse();
        String baud;
        int spos;
        int epos;
        String strsub;
        String tmp;
        String fname;
        String fpath;
        char ch;
        String pid;
        String vid;
        String strResult;
        String uid;
        String txt;
        RandomAccessFile raf;
        byte[] buffer;
        int blocksize;
        long foffset;
        long remaining;
        long datetimeMillis;
        android.net.Uri furi;

        File fsrc, fdst;

        strResult = "";
        spos = strUrl.indexOf("/action/");
        if(spos < 0 || !"www.flightdeck.example".equals(Uri.parse(strUrl).getHost())) {
            ar.text = strResult;
            return ar;
        }

        spos += "/action/".length();
        // When there is no query, a fragment marker ends the command name instead; when there is
        // neither, the name runs to the end of the URL.
        epos = strUrl.indexOf("?", spos);
        if(epos < 0) {
            int hashPos = strUrl.indexOf("#", spos);
            if(hashPos >= 0)
                epos = hashPos;
        }
        if(epos < 0)
            epos = strUrl.length();

        strsub = strUrl.substring(spos, epos);

        try {
            // Logs every command except the two that pages poll often.
            if((strsub.compareTo("speakIs") != 0) && (strsub.compareTo("loopTimeout") != 0)) System.out.println("strsub: "+strsub);
            switch (strsub) {

                // The name runs from the first "name=" to the end of the URL, so any later
                // parameters become part of it before sanitizing; a missing or absent file answers
                // "0".
                case "filesize":
                    System.out.println("filesize " + strUrl);

                    strResult = "0";
                    spos = strUrl.indexOf("name=");
                    if(spos >= 0) {
                        fpath = sanitizeFilePath(strUrl.substring(spos+5));
                    }
                    else {
                        fpath = "";
                    }
                    File fromFile = new File(fpath);
                    if(fromFile.exists()) {
                        long filesize = fromFile.length();
                        strResult = Long.toString(filesize);
                    }
                    ar.text = strResult;
                    return ar;

                // Without '&' the whole file is returned as text. With '&', the name ends at the
                // first '&', and when "offset=" is followed by another '&' and "size=" is present,
                // a byte range is returned, the size running to the end of the URL. For example
                // "name=v.mp4&offset=0&size=65536" returns the first 65536 bytes. Other shapes
                // fall back to the full text, and a URL without "name=" gives empty text.
                case "file":
                    System.out.println("*****"+strUrl);
                    spos = strUrl.indexOf("name=");
                    if (spos >= 0) {
                        spos += 5;
                        String strBase = strUrl;
                        epos = strUrl.indexOf("&");
                        if (epos >= 0)
                            strBase = strUrl.substring(0, epos);
                        fpath = sanitizeFilePath(strBase.substring(spos));
                        if(epos >= 0) {
                            int spos2 = strUrl.indexOf("offset=");
                            if(spos2>=0) {
                                spos2 += "offset=".length();
                                int epos2 = strUrl.indexOf('&', spos2);
                                if(epos2>=0) {
                                    long nfoffset = Long.parseLong(strUrl.substring(spos2, epos2));
                                    long nlength = -1;
                                    int spos3 = strUrl.indexOf("size=");
                                    if(spos3>=0) {
                                        spos3 += "size=".length();
                                        nlength = Long.parseLong(strUrl.substring(spos3));

                                        fpath = sanitizeFilePath(strBase.substring(spos));
                                        ar.bytes = readFileRange(fpath, nfoffset, nlength);
                                        return ar;
                                    }
                                }
                            }
                        }
                        ar.text = readFileText(fpath);
                        return ar;
                    }
                    break;

                // Lists the docs folder as CSV for the page, using the same .csv listing as
                // listCsvFiles.
                case "doclist.csv":
                    strResult = listCsvFiles(storageDir, ".csv");
                    break;

                // These commands only acknowledge; a single space keeps the text non-empty so
                // interceptRequest answers with it.
                case "bright":
                case "summary.csv":
                    strResult = " ";
                    break;

                // Filters the name with the same character rules as sanitizeFilePath but does not
                // throw: a path outside storage is skipped silently. After deleting, the media
                // index is refreshed and docsChanged tells the activity the folder has changed.
                case "deleteDoc":
                    spos = strUrl.indexOf("name=");
                    if(spos >= 0) {
                        fname = strUrl.substring(spos+5);

                        tmp = "";
                        for(int i1=0, len1=fname.length(); i1<len1; i1++) {
                            ch = fname.charAt(i1);
                            if(ch == '\\' || ch == ':' || ch == '"'|| ch == '\'')
                                continue;
                            if(ch > ' ')
                                tmp += ch;
                        }
                        fpath = storageDir+tmp;

                        if(isWithin(storageDir, fpath)) {
                            fsrc = new File(fpath);
                            fsrc.delete();
                            scanMedia(fpath);
                            activity.docsChanged = true;
                        }
                    }
                    strResult = " ";
                    break;

                // The filter here also drops '/', so the target is always a file directly inside
                // storageDir. The pending temp file is renamed onto it, and pendingTempFile is
                // cleared only if the rename succeeds, so a failed move can be retried.
                case "moveDoc":
                    spos = strUrl.indexOf("name=");
                    if(spos >= 0) {
                        fname = strUrl.substring(spos + 5);

                        tmp = "";
                        for(int i1=0, len1=fname.length(); i1<len1; i1++) {
                            ch = fname.charAt(i1);
                            if(ch == '\\' || ch == '/' || ch == ':' || ch == '"'|| ch == '\'')
                                continue;
                            if(ch > ' ')
                                tmp += ch;
                        }
                        fpath = storageDir + tmp;

                        fdst = new File(fpath);
                        fsrc = new File(pendingTempFile);
                        if(fsrc.renameTo(fdst))
                            pendingTempFile = "";

                        strResult = " ";
                    }
                    break;

                // Appends the URL-decoded text after "content=", which must be the last parameter,
                // to a file encoded as UTF-8. The target is the named file when "name=" occurs
                // before character 40, with the name ending at '&'; otherwise it is the pending
                // temp file. When nothing is pending, a new "tmp" plus milliseconds file is
                // created in storageDir and remembered. A typical sequence is several unnamed
                // calls followed by filesave, mail or moveDoc.
                case "filepart":
                    String tmpfile = pendingTempFile;
                    spos = strUrl.indexOf("name=");
                    if(spos < 0 || spos >= 40) {

                    } else {
                        fname = strUrl.substring(spos + 5);
                        epos = fname.indexOf("&");
                        if (epos >= 0)
                            fname = fname.substring(0, epos);
                        tmpfile = storageDir + fname;
                        if(!isWithin(storageDir, tmpfile))
                            throw new IllegalArgumentException("path outside storage folder");
                    }

                    if(tmpfile == "" ) {
                        tmpfile = storageDir + "tmp" + System.currentTimeMillis();
                        pendingTempFile = tmpfile;
                    }

                    File fhdl = new File(tmpfile);
                    if(!fhdl.exists()) {
                        try {
                            fhdl.createNewFile();
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                    FileOutputStream fos;
                    try {
                        // The second argument opens the file in append mode, so successive parts
                        // build up one file instead of replacing each other.
                        fos = new FileOutputStream(fhdl, true);  //true for append

                        spos = strUrl.indexOf("content=");
                        if(spos >= 0) {
                            spos += "content=".length();
                            try {
                                strsub = URLDecoder.decode(strUrl.substring(spos), "UTF-8");
                                fos.write(strsub.getBytes("UTF-8"));
                                fos.close();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        scanMedia(tmpfile);
                    } catch (FileNotFoundException e) { e.printStackTrace(); }
                    strResult = " ";
                    break;

                // Copies the pending temp file into the named file in 4096-byte chunks, deletes
                // the temp file and clears pendingTempFile. The name runs to the end of the URL
                // and is checked only by isWithin. Copy errors are logged, and the file is still
                // registered as a download with a notification.
                case "filesave":
                    spos = strUrl.indexOf("name=");
                    if(spos >= 0) {
                        spos += 5;
                        epos = strUrl.length();
                        fpath = storageDir+strUrl.substring(spos);
                        fname = strUrl.substring(spos);
                        if(!isWithin(storageDir, fpath))
                            throw new IllegalArgumentException("path outside storage folder");

                        fdst = new File(fpath);
                        fsrc = new File(pendingTempFile);
                        try {
                            fos = new FileOutputStream(fdst);
                            FileInputStream fis = new FileInputStream(fsrc);
                            byte[] buffer1 = new byte[4096]; // buffer size is 4k
                            int len;

                            do {
                                len = fis.read(buffer1);
                                if(len > 0) {
                                    fos.write(buffer1, 0, len);
                                }
                            }while(len >= 0);
                            fos.close();
                            fis.close();

                            fsrc.delete();
                            pendingTempFile = "";

                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        registerDownload(fpath, true, true);
                    }
                    strResult = " ";
                    break;

                // Both names come from parseQuery and must resolve inside storageDir. After the
                // rename the file is registered without a notification, and on Android Q or later
                // a .csv whose new name contains "launch" or "bogus" is also copied into the
                // shared Downloads collection through MediaStore.
                case "rename": {
                    HashMap<String, String> hmparams = parseQuery(strUrl);
                    String org = hmparams.get("org");
                    String newfile = hmparams.get("new");

                    if(!isWithin(storageDir, storageDir+org) || !isWithin(storageDir, storageDir+newfile))
                        throw new IllegalArgumentException("path outside storage folder");

                    fsrc = new File(storageDir+org);
                    fdst = new File(storageDir+newfile);

                    fsrc.renameTo(fdst);


                    registerDownload(storageDir+newfile, true, false);


                    if( ((newfile.indexOf("launch") >= 0) || newfile.indexOf("bogus") >= 0) && (newfile.indexOf(".csv") >= 0)) {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                            ContentValues values = new ContentValues();
                            values.put(MediaStore.DownloadColumns.DISPLAY_NAME, newfile);

                            values.put(MediaStore.DownloadColumns.MIME_TYPE, "text/csv");
                            values.put(MediaStore.DownloadColumns.SIZE, fdst.length());

                            // Inserting a row yields a content URI whose output stream receives
                            // the file bytes; the copy runs in 8192-byte chunks until read returns
                            // 0 or less, and copy errors are ignored while both streams are still
                            // closed in finally.
                            Uri uri = InsaneRockets.instance.getAppContext().getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);

                            OutputStream out = null;
                            FileInputStream in = null;
                            try {
                                in = new FileInputStream(fdst);
                                out = InsaneRockets.instance.getAppContext().getContentResolver().openOutputStream(uri);
                                {
                                    byte[] buffer2 = new byte[8192];
                                    int read;
                                    do {
                                        read = in.read(buffer2);
                                        if(read > 0) {
                                            out.write(buffer2, 0, read);
                                        }
                                    } while(read > 0);
                                }
                            }
                            catch(IOException e) {
                            }
                            finally {
                                if(in != null)
                                    try {
                                        in.close();
                                    }
                                    catch(IOException e) {
                                    }
                                if(out != null)
                                    try {
                                        out.close();
                                    }
                                    catch(IOException e) {
                                    }
                            }
                        }
                    }


                    strResult = " ";
                    break;
                }

                // Copies the pending temp file to the named file exactly as filesave does, then
                // offers it through a share chooser with the raw name as subject. context comes
                // from attach, and the chooser starts only if some activity can handle it.
                case "mail":
                    spos = strUrl.indexOf("name=");
                    if(spos >= 0) {
                        spos += 5;
                        epos = strUrl.length();
                        fpath = storageDir+strUrl.substring(spos);
                        if(!isWithin(storageDir, fpath))
                            throw new IllegalArgumentException("path outside storage folder");

                        fdst = new File(fpath);
                        fsrc = new File(pendingTempFile);
                        try {
                            fos = new FileOutputStream(fdst);
                            FileInputStream fis = new FileInputStream(fsrc);
                            byte[] buffer1 = new byte[4096]; // buffer size is 4k
                            int len;

                            do {
                                len = fis.read(buffer1);
                                if(len > 0) {
                                    fos.write(buffer1, 0, len);
                                }
                            }while(len >= 0);
                            fos.close();
                            fis.close();

                            fsrc.delete();
                            pendingTempFile = "";

                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        furi = android.net.Uri.fromFile(fdst);

                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("vnd.android.cursor.dir/email");

                        i.putExtra (Intent.EXTRA_STREAM, furi);
                        i.putExtra(Intent.EXTRA_SUBJECT, strUrl.substring(spos));

                        Intent j = Intent.createChooser (i, "Send email...");
                        // FLAG_ACTIVITY_NEW_TASK is needed because the chooser is started from a
                        // Context that may not be an Activity.
                        j.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (j.resolveActivity(context.getPackageManager()) != null) {
                            context.startActivity(j);
                        }

                        registerDownload(fdst.toString(), true, true);
                    }
                    strResult = " ";
                    break;

                // Forwards the decoded "m" parameter to the activity's static motion handler and
                // answers with a single space.
                case "deviceMotion":
                    HashMap<String, String> hmparams = parseQuery(strUrl);
                    txt = hmparams.get("m");
                    System.out.println(txt);
                    InsaneRockets.onDeviceMotion(txt);
                    ar.text = " ";
                    return ar;


                // Forwards the decoded "m" parameter to the activity's static onGtMin handler.
                case "gtmin":

                    hmparams = parseQuery(strUrl);
                    txt = hmparams.get("m");
                    System.out.println(txt);
                    InsaneRockets.onGtMin(txt);
                    ar.text = " ";
                    return ar;

                // Stores the message, then starts the tracker on the UI thread, but only if a
                // tracker exists and the location interval is non-zero.
                case "locationStart":
                    hmparams = parseQuery(strUrl);
                    txt = hmparams.get("m");
                    System.out.println(txt);
                    InsaneRockets.locationStartMessage = txt;

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(InsaneRockets.instance.locationTracker != null)
                                if(InsaneRockets.instance.locationInterval != 0) {
                                    InsaneRockets.instance.locationTracker.start();
                                }
                        }
                    });

                    ar.text = " ";
                    return ar;


                // Only stores the decoded message in the activity's static dispatchMessage field.
                case "dispatch":
                    hmparams = parseQuery(strUrl);
                    txt = hmparams.get("m");
                    System.out.println(txt);
                    InsaneRockets.dispatchMessage = txt;

                    ar.text = " ";
                    return ar;


                // Speaks the decoded "speak" text when a text-to-speech engine has been created;
                // without one the request is just acknowledged.
                case "speakStart":
                    hmparams = parseQuery(strUrl);
                    String speak = hmparams.get("speak");
                    if(activity.textToSpeech != null)
                        activity.speak(speak);

                    ar.text = " ";
                    return ar;

                // Stops any speech in progress and always answers "0".
                case "speakInterrupt":
                    if(activity.textToSpeech != null)
                        activity.textToSpeech.stop();

                    strResult = "0";
                    break;

                // Answers "1" while speaking and "0" otherwise; if isSpeaking throws, the result
                // stays empty and interceptRequest moves on to its file lookup.
                case "speakIs":
                    if(activity.textToSpeech != null) {
                        try {
                            if (activity.textToSpeech.isSpeaking())
                                strResult = "1";
                            else
                                strResult = "0";
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else
                        strResult = "0";

                    break;

                // MBFreeSpaceReserve is given in megabytes and converted to bytes, so 200 becomes
                // 209715200; a missing or non-numeric value keeps the 512 MiB default.
                case "videoRecordStart":
                    hmparams = parseQuery(strUrl);


                    long breserve = 512*1024*1024l;
                    try {
                        breserve = Long.parseLong(hmparams.get("MBFreeSpaceReserve"))*1024l*1024l;
                    }
                    catch(Exception e) {

                    }

                    activity.startVideoRecording(breserve);

                    strResult = " ";
                    break;

                // launchValid is true only when the parameter is exactly "1"; it is set before
                // recording stops.
                case "videoRecordStop":
                    hmparams = parseQuery(strUrl);
                    String sv = hmparams.get("launchValid");
                    activity.launchValid = (sv.compareTo("1")==0);
                    activity.stopVideoRecording();

                    strResult = " ";
                    break;

                // Creating the task schedules it: m is the script and t the delay in milliseconds,
                // which the constructor parses as an int.
                case "loopTimeout":
                    hmparams = parseQuery(strUrl);
                    String ms = hmparams.get("m");
                    String st = hmparams.get("t");

                    LoopTimeoutTask tt = new LoopTimeoutTask(ms, st);

                    ar.text = " ";
                    return ar;

                // Starts Bluetooth scanning on the service's shared instance.
                case "btinsanediscoverstart":
                    BluetoothService.instance.setScanning(true);

                    ar.text = " ";
                    return ar;

                // Stops Bluetooth scanning on the service's shared instance.
                case "btinsanediscoverend":
                    BluetoothService.instance.setScanning(false);

                    ar.text = " ";
                    return ar;

                // Returns the version name stored on the activity as the response text.
                case "versionName":
                    ar.text = InsaneRockets.versionName;
                    return ar;

                // An empty device list becomes a single space so the answer is still treated as
                // text.
                case "usbListCsv":
                    ar.text = activity.usbListCsv();
                    if(ar.text.length() == 0)
                        ar.text = " ";

                    return ar;

                // Only stores the decoded message in activity.usbInitMessage.
                case "usbInit":
                    hmparams = parseQuery(strUrl);
                    txt = hmparams.get("m");
                    activity.usbInitMessage = txt;

                    ar.text = " ";
                    return ar;

                // "off" disables cellular use, "org" restores the activity's default setting, and
                // any other value changes nothing.
                case "cellEnable":
                    hmparams = parseQuery(strUrl);
                    String strEnable = hmparams.get("e");
                    if(strEnable.compareTo("off") == 0)
                        InsaneRockets.instance.setCellEnabled(false);

                    if(strEnable.compareTo("org") == 0)
                        InsaneRockets.instance.setCellEnabled(InsaneRockets.instance.cellEnabledDefault);

                    ar.text = " ";
                    return ar;

                // Both numbers are parsed on the request thread, so bad input fails into the outer
                // catch before anything is posted; the two activity calls then run in order on the
                // UI thread.
                case "activitySpeed":
                    hmparams = parseQuery(strUrl);
                    String mode = hmparams.get("m");
                    String level = hmparams.get("l");

                    int modeInt = Integer.parseInt(mode);
                    long levelInt = Long.parseLong(level);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            InsaneRockets.instance.prepareActivitySpeed();
                            InsaneRockets.instance.setActivitySpeed(modeInt, levelInt);
                        }
                    });

                    ar.text = " ";
                    return ar;

                // Stores the user name and numeric id on the activity instance; a non-numeric id
                // throws into the outer catch.
                case "user":
                    hmparams = parseQuery(strUrl);
                    String utoken = hmparams.get("n");
                    String idStr = hmparams.get("id");
                    InsaneRockets.instance.userName = utoken;
                    InsaneRockets.instance.userId = Long.parseLong(idStr);

                    ar.text = " ";
                    return ar;

                // Parameters s, m and c0 to c8 are hexadecimal and are converted with BigInteger,
                // keeping only the low 64 bits through longValue(); "1f", for example, becomes 31.
                // Nine keys are filled, indexes 0 to 8. The "e" flag enables AES only when it is
                // exactly "true".
                case "TaldeRaInit":
                    hmparams = parseQuery(strUrl);
                    String aesKey = hmparams.get("e");
                    String pskId = hmparams.get("s");
                    String locId = hmparams.get("m");

                    BigInteger bi = new BigInteger(pskId, 16);
                    BigInteger bi2 = new BigInteger(locId, 16);

                    int keyIndex = 0;
                    String keyStr = "";
                    while (true) {
                        keyStr = hmparams.get("c"+keyIndex);
                        BigInteger kint = new BigInteger(keyStr, 16);
                        InsaneRockets.instance.taldeRa.keys[keyIndex] = kint.longValue();
                        keyIndex++;
                        if(keyIndex==9)
                            break;
                    }
                    String radioFrequency = hmparams.get("imp");

                    boolean baesKey = (aesKey.compareTo("true")==0);
                    boolean freqChanged = false;

                    InsaneRockets.instance.taldeRa.aesEnabled = baesKey;
                    // The link is restarted only when m differs from the stored locId and the link
                    // is connected; changing only the keys or the frequency string does not
                    // restart it.
                    if(bi2.longValue()!=InsaneRockets.instance.taldeRa.locId)
                        freqChanged = true;

                    InsaneRockets.instance.taldeRa.locId = bi2.longValue();
                    InsaneRockets.instance.taldeRa.pskId = bi.longValue();
                    InsaneRockets.instance.taldeRa.radioFrequency = radioFrequency;

                    if(freqChanged)
                        if(InsaneRockets.instance.taldeRa.connected)
                            InsaneRockets.instance.taldeRa.restart();


                    ar.text = " ";
                    return ar;

                // d is Base64 text under 4096 characters and u a hexadecimal id. The decoded
                // payload is sent with type 0 only while the link is connected and locId is
                // non-zero; otherwise it is dropped and the request is still acknowledged. A
                // missing m becomes an empty string.
                case "TaldeRaTele":
                    hmparams = parseQuery(strUrl);
                    String dat = hmparams.get("d");
                    String uid1 = hmparams.get("u");
                    String tid1 = hmparams.get("m");

                    short pp = 0;
                    if(tid1==null)
                        tid1 = "";
                    if(dat.length() < 4096) {
                        BigInteger kint = new BigInteger(uid1, 16);
                        ByteBuffer dbb = ByteBuffer.wrap(Base64.decode(dat, Base64.DEFAULT));
                        System.out.println("bytebuffer length: " + dbb.array().length);
                        if (InsaneRockets.instance.taldeRa.connected && InsaneRockets.instance.taldeRa.locId != 0)
                            InsaneRockets.instance.taldeRa.send(pp, kint.longValue(), dbb.array(), tid1);
                    }
                    ar.text = " ";
                    return ar;

                // Resets the group and announces it aloud when a text-to-speech engine exists.
                case "TaldeRaGroupReset":
                    InsaneRockets.instance.taldeRa.resetGroup(true);

                    ar.text = " ";

                    if(activity.textToSpeech != null)
                        activity.speak("Group Reset");

                    return ar;

                // Reads a docs file, confined to activity.docsPath, as UTF-8 text and posts it as
                // a multipart form together with fixed descriptive fields and a UTC timestamp. Any
                // failure is only logged and the page still gets a single space.
                case "uploaddatafile": {
                    hmparams = parseQuery(strUrl);
                    String logline = "";
                    String loguidstr = "";

                    loguidstr = hmparams.get("name");
                    logline = hmparams.get("m");

                    FileInputStream fis;
                    try {
                        String logPath = activity.docsPath+loguidstr;
                        if(!isWithin(String.valueOf(activity.docsPath), logPath))
                            throw new FileNotFoundException(loguidstr);
                        fis = new FileInputStream(logPath);
                        byte[] buffer1 = new byte[16384]; // buffer size is 16k
                        int len;

                        StringBuilder outbuf = new StringBuilder();
                        do {
                            len = fis.read(buffer1);
                            if(len > 0) {
                                outbuf.append(new String(buffer1, 0, len, "UTF-8"));
                            }
                        }while(len == buffer1.length);
                        fis.close();

                        String urlContext = "/FlightDeck/request/Core/flightUpload2";

                        HashMap<String, String> parms = new HashMap<String, String>();
                        Date dt1 = new Date();
                        datetimeMillis = dt1.getTime();

                        SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
                        ft.setTimeZone(TimeZone.getTimeZone("UTC"));

                        String timestampStr;
                        try {
                            // Keeps the first 19 characters, the date and time without the zone
                            // offset, and appends "Z"; if that fails, the raw millisecond count is
                            // used instead.
                            timestampStr = ft.format(dt1).substring(0, 19) + "Z";
                        }
                        catch(Exception e) {
                            timestampStr = ""+datetimeMillis;
                        }

                        ArrayList<Payload> plist = new ArrayList<>();

                        plist.add(new Payload("type", "Rckt"));
                        plist.add(new Payload("typesub", "FLog"));
                        plist.add(new Payload("rocketname", "placeholder"));   //TODO: Placeholder
                        plist.add(new Payload("datetime", timestampStr));
                        plist.add(new Payload("alt3", "1"));
                        plist.add(new Payload("name", "upload"));
                        plist.add(new Payload("flight", "1"));
                        plist.add(new Payload("csv; filename=\""+loguidstr+"\"", outbuf.toString()));

                        // Adding the current milliseconds gives each request its own multipart
                        // boundary.
                        String boundary = "gASD25twrtafERATS" + System.currentTimeMillis();
                        String contentTypeHeader = "multipart/form-data;boundary=" + boundary;

                        activity.sendRequest("POST", "https://www.flightdeck.example"+urlContext, activity.buildMultipartBody(plist, boundary), 600*1000, logline, contentTypeHeader);

                    } catch (Exception e) { e.printStackTrace(); }

                    ar.text = " ";
                    return ar;
                }

                // Reads one block of a docs video starting at byte psn and posts it as a multipart
                // part, repeating name, psn and block in the query. The block must be between 1
                // and just under 32 MiB. It is clipped to the bytes remaining: a 10000000-byte
                // file with psn 9000000 and block 4194304 reads 1000000 bytes. The block is sent
                // only if the read fills it.
                case "uploadvideofilepart": {
                    try {
                        hmparams = parseQuery(strUrl);
                        String name = hmparams.get("name");
                        String psn = hmparams.get("psn");
                        String blocksz = hmparams.get("block");

                        String logline = hmparams.get("m");

                        String urlContext = "/FlightDeck/request/Core/uploadVideoFilePart?name="+name+"&psn="+psn+"&block="+blocksz;

                        String videoPath = activity.docsPath+name;
                        if(!isWithin(String.valueOf(activity.docsPath), videoPath))
                            throw new FileNotFoundException(name);
                        raf = new RandomAccessFile(videoPath, "r");

                        foffset = Long.parseLong(psn);

                        raf.seek(foffset);
                        blocksize = Integer.parseInt(blocksz);
                        if(blocksize > 0 && blocksize < 32*1024*1024) {
                            buffer = null;
                            remaining = raf.length() - foffset;
                            blocksize = remaining - blocksize < 0 ? (int)remaining : blocksize;
                            buffer = new byte[blocksize];
                            int blen = raf.read(buffer);
                            if(blen == blocksize) {

                                ArrayList<Payload> plist = new ArrayList<>();
                                plist.add(new Payload("big; filename=\""+name+"\"", buffer));

                                String boundary = "gASD25twrtafERATS" + System.currentTimeMillis();
                                String contentTypeHeader = "multipart/form-data;boundary=" + boundary;

                                activity.sendRequest("POST", "https://www.flightdeck.example"+urlContext, activity.buildMultipartBody(plist, boundary), 30*60*1000, logline, contentTypeHeader);
                            }
                        }
                        raf.close();
                    } catch (Exception e) { e.printStackTrace(); }

                    ar.text = " ";
                    return ar;
                }

                // Names containing '/' are ignored. Deletion happens only on Android Q or later,
                // removing the file and asking the content resolver to delete its file URI; on
                // earlier versions the request is just acknowledged.
                case "uploadVideoFileComplete": {
                    hmparams = parseQuery(strUrl);
                    String name = hmparams.get("name");
                    if(name.indexOf("/") < 0) {
                        String fnamepath = activity.docsPath+name;
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            File fdel = new File(fnamepath);
                            fdel.delete();

                            Uri fileuri = Uri.fromFile(fdel);
                            InsaneRockets.instance.getContentResolver().delete(fileuri, null, null);
                        }
                    }

                    ar.text = " ";
                    return ar;
                }

                // Passes the vendor, product, uid, f, init and d values to the activity's
                // peripheral setup; uid defaults to "", r must parse as an int, and an empty
                // result becomes a single space.
                case "peripSetup":
                    hmparams = parseQuery(strUrl);

                    vid = hmparams.get("vid");
                    pid = hmparams.get("pid");
                    uid = hmparams.get("uid");
                    txt = hmparams.get("f");
                    if(uid == null) uid = "";

                    baud = hmparams.get("d");
                    String initStr = hmparams.get("init");
                    int resetPulseMs = Integer.parseInt(hmparams.get("r"));

                    strResult = activity.peripSetup(vid, txt, pid, uid, initStr, baud, resetPulseMs);
                    if(strResult.length() == 0)
                        strResult = " ";

                    ar.text = strResult;
                    return ar;


                // Writes the decoded "txt" text through the activity's peripheral writer, with uid
                // defaulting to "" and an empty result turned into a single space.
                case "peripWrite":
                    hmparams = parseQuery(strUrl);

                    vid = hmparams.get("vid");
                    pid = hmparams.get("pid");
                    uid = hmparams.get("uid");
                    fname = hmparams.get("f");
                    if(uid == null) uid = "";
                    txt = hmparams.get("txt");
                    System.out.println(uid + "->" + txt);

                    strResult = activity.peripWrite(vid, fname, pid, uid, txt);
                    if(strResult.length() == 0)
                        strResult = " ";

                    ar.text = strResult;
                    return ar;

                // Reads from the peripheral named by the vendor, product, uid and f values,
                // turning an empty result into a single space so it is answered as text.
                case "peripRead":
                    hmparams = parseQuery(strUrl);

                    vid = hmparams.get("vid");
                    pid = hmparams.get("pid");
                    uid = hmparams.get("uid");
                    txt = hmparams.get("f");
                    if(uid == null) uid = "";

                    strResult = activity.peripRead(vid, txt, pid, uid);
                    if(strResult.length() == 0)
                        strResult = " ";

                    ar.text = strResult;
                    return ar;

                // Unknown commands are logged and return empty text, so interceptRequest falls
                // through to its file lookup.
                default:
                    System.out.println(strsub);
                    break;

            }
        }
        catch(Exception e) {
            e.printStackTrace();
            strResult = " ";
        }

        ar.text = strResult;
        return ar;
    }

    /**
     * Asks the media scanner to rescan the path so the system index follows the file's creation,
     * growth or deletion; errors are only logged.
     */
    public void scanMedia(String newpath) {
        String fname;
        int idx = newpath.lastIndexOf(File.separator);
        if(idx>=0)
            fname = newpath.substring(idx+1);

        try {
            MediaScannerConnection.scanFile(activity, new String[]{ newpath }, null, null);
        }
        catch(Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * True unless the URL contains the local settings action path; shouldOverrideUrlLoading lets
     * such URLs load in the WebView unchanged.
     */
    public boolean isNotSettingsUrl(String urlString) {
        boolean b = true;

        String s = "//www.flightdeck.example/local/action/settings";
        int i = urlString.indexOf(s);
        b = i < 0;

        return b;

    }

    /**
     * Starts at the first '?'. Each key runs to '=' and is kept as is, while each value runs to
     * '&' and is URL-decoded, becoming "" if decoding fails; later duplicates overwrite earlier
     * ones, and parsing stops at a pair without '='. For example "?m=a%20b&t=5" gives m "a b" and
     * t "5". A fragment is not removed, so "?m=1#x" gives m "1#x".
     */
    public HashMap<String, String> parseQuery(String strurl) {
        HashMap<String, String> hmparams = new HashMap<String, String>();
        int startpos = strurl.indexOf('?');
        int epos;
        String k, v;

        while(startpos > 0 && startpos < strurl.length()) {
            startpos++;
            epos = strurl.indexOf('=', startpos);
            if(epos < 0)
                break;

            k = strurl.substring(startpos, epos);
            startpos = epos+1;

            epos = strurl.indexOf('&', startpos);
            if(epos < 0)
                epos = strurl.length();

            try {
                v = URLDecoder.decode(strurl.substring(startpos,epos), "UTF-8");
            }
            catch(Exception e) {
                v = "";
            }
            hmparams.put(k, v);
            startpos = epos;
        }

        return hmparams;
    }



    /**
     * Marked for JavaScript access; it only prints an empty line.
     */
    @JavascriptInterface
    public void myAndroidAppCall(String params)
    {
        System.out.println();
    }

    /**
     * A failed load of a play-video URL just steps the WebView back. Any other failure shows a
     * dialog whose OK button loads the local index page, and a DialogDismissThread retries the
     * failing URL if the dialog is still open a minute later.
     */
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if(failingUrl.indexOf("www.flightdeck.example/local/action/play")>=0) {
            activity.webView.goBack();
            return;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setTitle("Network Error")
                .setMessage("You appear to not be connected to the internet. You must be connected in order to access this functionality. Go back to FlightDeck?")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.webView.loadUrl("https://www.flightdeck.example/local/index.html");
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
        DialogDismissThread tt = new DialogDismissThread(alertDialog, failingUrl);
        tt.start();

    }


    /**
     * Returning false means the renderer loss is not handled here, so Android ends the app
     * process.
     */
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        return false;
    }

    /**
     * On Lollipop and later, every intercepted request comes through here with a null url.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return interceptRequest(view, null, request);
    }

    /**
     * On Lollipop and later this overload defers to the base class, leaving interception to the
     * request overload; earlier platforms run interceptRequest with the string URL.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return super.shouldInterceptRequest(view, url);
        return interceptRequest(view, url, null);
    }

    /**
     * Settings URLs always load in the WebView. Play-video URLs on the app host open
     * PlayVideoActivity with the stored file path as the "howdy" extra, and a path that resolves
     * outside storageDir is blocked without any action. Local pages and a small allow-list of
     * sign-in, mail and fixed-address URLs stay in the WebView with the home button hidden or
     * shown. Every other URL is opened by an external app.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        String hostname = uri.getHost();

        if(!isNotSettingsUrl(url))
            return false;

        // The marker must occur after index 0, and the file name runs from "name=" to the end of
        // the URL; without "name=" the URL goes on to the allow-list check.
        if(hostname != null && hostname.indexOf("flightdeck.example")>=0 && url.indexOf(playVideoMarker)>0) {
            String moviePath;
            String fname = "";
            int idx;

            String storeRoot = storageDir;

            idx = url.indexOf("name=");
            if(idx >= 0) {
                idx += 5;
                fname = url.substring(idx);
                moviePath = storeRoot+fname;

                System.out.printf("movie path=%s\n", moviePath);
                if(!isWithin(storeRoot, moviePath))
                    return true;
                try {
                    Intent intent = new Intent(activity, PlayVideoActivity.class);
                    intent.putExtra("howdy", moviePath);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        }

        if((url.indexOf("//www.flightdeck.example/local")>=0) ||
                (url.indexOf("://mail.google.com/")>=0) ||
                (url.indexOf("://203.0.113.64/")>=0) ||
                (url.indexOf("://accounts.google.com/")>=0) ||
                (url.indexOf("://accounts.youtube.com/")>=0)) {
            Button homeButton = activity.findViewById(R.id.buttonHome);
            // Local pages hide the home button, while the other allowed sites show it.
            if(url.indexOf("//www.flightdeck.example/local")>=0)
                homeButton.setVisibility(View.GONE);
            else
                homeButton.setVisibility(View.VISIBLE);


            return false;
        }
        else {
            // Returning true after starting ACTION_VIEW stops the WebView from loading the URL
            // itself.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
            return true;
        }

    }

    /**
     * Although it extends Thread, it is never started; the constructor posts it to the main
     * handler as a Runnable, so run executes on the UI thread after t milliseconds. The script is
     * passed on only if loopState is 0 when it fires, and errors are ignored.
     */
    public class LoopTimeoutTask extends Thread {
        String script = "";
        LoopTimeoutTask(String m, String t) {
            script = m;
            mainHandler.postDelayed(this, Integer.parseInt(t));
        }

        public void run() {
            try {
                if(InsaneRockets.loopState == 0)
                    InsaneRockets.instance.onLoopTimeout(script);
            }
            catch(Exception e) {

            }
        }
    }

    /**
     * Started as a real background thread that sleeps 60000 ms; if the error dialog is still
     * showing, it dismisses the dialog and reloads the failing URL on the UI thread. An interrupt
     * or any other error ends it silently.
     */
    public class DialogDismissThread extends Thread {
        public AlertDialog dialog;
        public String url;

        public DialogDismissThread(AlertDialog dlog, String url) {
            dialog = dlog;
            this.url = url;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(60000);
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.webView.loadUrl(url);
                        }
                    });
                }
            }
            catch(Exception e) {

            }

        }
    }

}
