/*
 * Streams files from SMB shares over a local HTTP server, where a request path of "/stream/"
 * followed by an SMB URL names the file. serve decodes the path, answers 404 for other paths and
 * 405 for methods other than GET and HEAD, then builds a CIFS context through SambaClient, adding
 * credentials when any are known for the URL. Files whose length is zero or less are sent chunked.
 * Other files are sent with a fixed length, and a Range header is turned by parseRange into a
 * start offset and a byte count for a 206 reply. Any throwable ends in an empty 500 reply.
 */
package app.smb;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;
import jcifs.CIFSContext;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.Credentials;

public class SmbStreamServer extends NanoHTTPD
{

    /**
     * Binds to the loopback address only, on port 3510; connections are accepted once NanoHTTPD's
     * start() is called.
     */
    public SmbStreamServer()
    {
        super("127.0.0.1", 3510);
    }

    // Parses a "bytes=start-end" header value into inclusive offsets clamped to the file length.
    private boolean parseRange(String range, long length, long parsed[])
    {
        // Only the text after the first '=' is read, and the unit name before it is not checked.
        int p = range.indexOf('=');
        if (p == -1)
            return false;

        range = range.substring(p + 1);
        p = range.indexOf('-');
        if (p == -1)
            return false;

        String s = range.substring(0, p).trim();
        String e = range.substring(p + 1).trim();
        if (TextUtils.isEmpty(s) && TextUtils.isEmpty(e))
            return false;

        // Suffix form "bytes=-N" means the last N bytes, e.g. "-300" on length 1000 gives 700-999.
        // N above the length is cut to the length, so the whole file is returned.
        if (TextUtils.isEmpty(s))
        {
            parsed[0] = Long.parseLong(e);
            if (parsed[0] > length)
                parsed[0] = length;

            parsed[0] = length - parsed[0];
            parsed[1] = length - 1;

        } else
        {
            parsed[0] = Long.parseLong(s);
        }

        // An open end such as "bytes=200-" runs to the last byte. For a suffix range the end was
        // already set above.
        if (TextUtils.isEmpty(e))
            parsed[1] = length - 1;
        else if (!TextUtils.isEmpty(s))
            parsed[1] = Long.parseLong(e);

        // Both offsets are clamped to the last byte, so "bytes=5000-" on length 1000 becomes
        // 999-999 rather than failing.
        if (parsed[0] >= length)
            parsed[0] = length - 1;

        if (parsed[1] >= length)
            parsed[1] = length - 1;

        // A reversed range such as "bytes=500-100" is rejected, and the caller answers 416.
        if (parsed[1] < parsed[0])
            return false;

        return true;
    }

    @Override
    public NanoHTTPD.Response serve(IHTTPSession session)
    {
        NanoHTTPD.Method method = session.getMethod();
        String uri = session.getUri();
        try
        {
            // Percent-escapes in the SMB URL are decoded, and if decoding fails the raw path is
            // used.
            uri = URLDecoder.decode(uri, "UTF-8");
        } catch (UnsupportedEncodingException ignored)
        {
        }
        Log.i("SmbStreamServer", method + " '" + uri + "' ");

        NanoHTTPD.Response.Status status = NanoHTTPD.Response.Status.NOT_FOUND;

        if (!uri.startsWith("/stream/"))
        {
            return NanoHTTPD.newFixedLengthResponse(status, NanoHTTPD.MIME_PLAINTEXT, "");
        }

        if (method != NanoHTTPD.Method.GET && method != NanoHTTPD.Method.HEAD)
        {
            status = NanoHTTPD.Response.Status.METHOD_NOT_ALLOWED;
            return NanoHTTPD.newFixedLengthResponse(status, NanoHTTPD.MIME_PLAINTEXT, "");
        }

        InputStream fin = null;
        try
        {
            CIFSContext smbContext = SambaClient.getContext();
            // The part after "/stream/" is the SMB URL of the file
            String smbUrl = uri.substring(8);
            // A null result keeps the shared context with its default authentication.
            Credentials credentials = SambaClient.getCredentials(smbUrl);
            if (credentials != null)
                smbContext = smbContext.withCredentials(credentials);

            SmbFile file = new SmbFile(smbUrl, smbContext);
            long fileSize = file.length();
            fin = new SmbFileInputStream(file);
            if (method == NanoHTTPD.Method.HEAD)
            {
                // NanoHTTPD 2.3.1 sends the data after HEAD's headers too
                fin.close();
                fin = new ByteArrayInputStream(new byte[0]);
            }

            // A length of zero or less gets a chunked reply with no Content-Length, and any Range
            // header is ignored.
            if (fileSize <= 0)
            {
                Response resp = NanoHTTPD.newChunkedResponse(Response.Status.OK,
                        SambaClient.getMimeType(file.getName()), fin);
                resp.setRequestMethod(method);
                resp.setGzipEncoding(false);
                resp.setKeepAlive(true);
                return resp;
            } else
            {
                Map<String, String> headers = session.getHeaders();
                long streamSize = fileSize;
                long start = 0;

                // NanoHTTPD stores request header names in lower case, so "range" matches any
                // spelling the client sends.
                boolean processingRange = headers.containsKey("range");
                if (processingRange)
                {
                    long range[] = new long[2];
                    boolean rangeValid = parseRange(headers.get("range"), fileSize, range);
                    if (!rangeValid)
                    {
                        fin.close();
                        return NanoHTTPD.newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, NanoHTTPD.MIME_PLAINTEXT, "");
                    }
                    start = range[0];
                    // Offsets are inclusive, so "bytes=100-199" gives start 100 and 100 bytes.
                    streamSize = range[1] - start + 1;
                }

                // The stream is moved to the range start because the fixed-length reply sends at
                // most streamSize bytes from the current position.
                if (start > 0)
                    fin.skip(start);

                Response resp = NanoHTTPD.newFixedLengthResponse(Response.Status.OK,
                        SambaClient.getMimeType(file.getName()), fin, streamSize);
                resp.setRequestMethod(method);
                resp.setGzipEncoding(false);
                resp.setKeepAlive(true);


                if (processingRange)
                {
                    // For start 100, size 100 and a 1000-byte file this gives "bytes
                    // 100-199/1000".
                    resp.addHeader("Content-Range",
                            String.format("bytes %d-%d/%d",
                                    start, start + streamSize - 1, fileSize));

                    resp.setStatus(Response.Status.PARTIAL_CONTENT);
                }

                return resp;
            }
        } catch (Throwable t)
        {
            Log.e("SmbStreamServer", "", t);
            status = NanoHTTPD.Response.Status.INTERNAL_ERROR;
            // a malformed range or a failed skip leaves the opened stream to close here
            try
            {
                if (fin != null)
                    fin.close();
            } catch (Throwable ignored)
            {
            }
        }

        // This is reached only from the catch block, so status is always 500 here.
        return NanoHTTPD.newFixedLengthResponse(status, NanoHTTPD.MIME_PLAINTEXT, "");
    }

}
