/*
 * Keeps one TCP session with a shared drawing meeting. It sends this device's strokes, clears,
 * undos and images, and feeds strokes, clears, undos and images received from other members back
 * to the UI task. The constructor only stores the name, password and address (port 10001 by
 * default). connect() must succeed before run() or any send, because it creates the socket and
 * both streams. run() blocks on a loop that reads frames, drops frames carrying this socket's own
 * local address and port, and dispatches the packet type to the task. Points travel on a 2048-unit
 * grid that is scaled to and from the parent's surface size. disconnect() stops the loop and nulls
 * the streams.
 */
package com.dravator.presenter_control;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class DrawTcp{

    /**
     * Receives drawPath, clear, undo and changeImage callbacks from the read loop; parent supplies
     * the colour table, surface size and failure callbacks.
     */
    private MainActivity.DrawTcpTask task;
    private MainActivity parent;
    private Socket sock;
    private BufferedOutputStream out;
    private InputStream in;

    /**
     * ASCII bytes of the login name and password, sent only by createMeeting.
     */
    private byte[] byteName;
    private byte[] bytePassword;
    /**
     * Image bytes gathered across chunks; cleared when the first chunk of a new image arrives.
     */
    private byte[] imageBytes;
    /**
     * Local address and port recorded by connect; checkID compares incoming sender ids against
     * them to skip this client's own echoes.
     */
    private byte[] localIp;
    private int localPort;

    /**
     * Last decoded stroke, written just before task.drawPath so the task can read it; each new
     * stroke overwrites it.
     */
    public ArrayList<PointF> newPath;
    public int newColor;
    public float newWidth;

    /**
     * Largest image chunk payload, also the read buffer cap; 65000 plus the 6-byte chunk header
     * still fits the 16-bit length field written by sendBytes.
     */
    private final int SEND_SIZE = 65000;
    private final int TAG_SIZE = 3;
    /**
     * Upper bound for a declared incoming packet length and for accumulated image size.
     */
    private final int MAX_PACK_SIZE = Integer.MAX_VALUE;

    /**
     * Cleared by disconnect so the loop ends quietly instead of reporting the closed stream as a
     * failure.
     */
    private boolean mRun = false;
    /**
     * True while more chunks of the current image are expected, that is, while the last chunk
     * (byte 1 equal to 0x80) has not yet arrived.
     */
    private boolean imageRead = false;

    private String pviIp;
    private int pviPort;

    /**
     * Stores credentials and address only; no network work happens until connect.
     */
    public DrawTcp(String name, String password, String ip, MainActivity main, MainActivity.DrawTcpTask task) {
        login(name, password);
        setConnection(ip);
        parent = main;
        this.task = task;
    }

    public String getIp(){
        return pviIp;
    }

    public byte[] getImageBytes() {
        return imageBytes;
    }

    public void login(String name, String password) {
        byteName = name.getBytes(StandardCharsets.US_ASCII);
        bytePassword = password.getBytes(StandardCharsets.US_ASCII);
    }

    public void setConnection(String ip){
        setConnection(ip, 10001);
    }

    public void setConnection(String ip, int port){
        pviIp = ip;
        pviPort = port;
    }

    /**
     * Blocking connect; on any failure parent.failedSocket is called and sock, in and out stay
     * unset.
     */
    public void connect() {
        try {
            InetAddress addr = InetAddress.getByName(pviIp);
            sock = new Socket(addr, pviPort);
            localPort = sock.getLocalPort();
            localIp = sock.getLocalAddress().getAddress();
            out = new BufferedOutputStream(sock.getOutputStream());
            in = sock.getInputStream();
        }
        catch (Exception e) {
            parent.failedSocket();
            Log.d("ERROR", "Connect error...");
        }
    }

    /**
     * Frame layout read here: 0x55 0xAA tag, one id-length byte, that many id bytes, then a type
     * byte; only type 0x01 carries a data packet, and other types go back to scanning for the next
     * tag.
     */
    public void run() {//read
        mRun = true;
        try{
            while(mRun){
                int data;
                data = in.read();
                // End of stream while running is a failure; after disconnect the -1 just falls
                // through and the loop ends because mRun is false.
                if(data < 0 && mRun){
                    throw new IOException("Stream closed");
                }
                // Resync: bytes before 0x55 are skipped, and a 0x55 not followed by 0xAA is
                // dropped along with that next byte.
                if(data == 0x55){//check tag
                    data = in.read();
                    if(data != 0xAA){
                        continue;
                    }
                }
                else
                    continue;
                int idSize = in.read();
                if(idSize < 0){
                    throw new IOException("Stream closed");
                }
                // May return fewer bytes if the stream ends; checkID treats ids shorter than six
                // bytes as not our own.
                byte[] senderId = readPacket(idSize);
                // Bytes after a skipped own-id frame are scanned like any others until the next
                // tag.
                if(checkID(senderId)){
                    Log.d("SELF", "Input from self");
                    continue;
                }
                data = in.read();
                if (data == 0x01) {
                    getData();
                }
            }
        }catch(SocketException se){
            String errmsg = se.getMessage();
            if(!errmsg.equals("Socket closed")){
                parent.failedSocket();
                Log.d("ERROR", "SocketException error...");
            }
        }catch(Exception e){
            parent.failedSocket();
            Log.d("ERROR", "Other socket error...");
        }
    }

    /**
     * A 4-byte little-endian length comes first, then that many bytes; the first byte picks draw,
     * clear, image or undo, and other values are ignored.
     */
    private void getData() throws IOException{
        byte[] intBytes = readPacket(4);
        long packSize = findPackSize(intBytes);
        // Zero or oversized lengths are rejected before any body bytes are read.
        if(packSize < 1 || packSize > MAX_PACK_SIZE){
            return;
        }
        byte[] data = readPacket((int)packSize);
        if(data.length == 0){
            return;
        }
        switch(data[0]){
            case 0x00://draw
                readTrace(data);
                break;
            case 0x01://clear
                task.clear();
                break;
            case 0x02://image
                readImage(data);
                break;
            case 0x03://undo
                task.undo();
                break;
        }
    }

    /**
     * Reads in slices of at most 65000 bytes until size bytes arrive or the stream ends, so the
     * result can be short; size 0 gives an empty array.
     */
    private byte[] readPacket(int size) throws IOException{
        byte[] buffer = new byte[Math.min(size, SEND_SIZE)];
        ByteArrayOutputStream packet = new ByteArrayOutputStream(buffer.length);
        int remaining = size;
        while(remaining > 0){
            int count = in.read(buffer, 0, Math.min(remaining, buffer.length));
            if(count < 0)
                break;
            packet.write(buffer, 0, count);
            remaining -= count;
        }
        return packet.toByteArray();
    }

    /**
     * Little-endian: byte i is shifted left by 8*i, so {0xE8,0x03,0x00,0x00} gives 1000; using
     * long keeps a top byte of 0x80 or more positive, and the caller's bound check then rejects
     * it.
     */
    private long findPackSize(byte[] data){
        long size = 0;
        int i = 0;
        while(i < 4){
            size += ((long)data[i] & 0xFF) << i * 8;
            ++i;
        }
        return size;
    }

    /**
     * Layout: byte 1 must have bit 0x80 set, byte 3 is the colour index, bytes 4-6 are the packed
     * start point, and byte 7 is the width in grid units; further points sit every 5 bytes, with
     * coordinates at i+1..i+3 starting from i = 10.
     */
    private void readTrace(byte[] data){
        if(data.length < 8 || (data[1] & 0x80) != 0x80){
            return;
        }
        // The index byte is signed, so values 0x80 and above read as negative and are rejected
        // along with out-of-range ones.
        if(data[3] < 0 || data[3] >= parent.colors.length){
            return;
        }
        int color = parent.colors[data[3]];
        PointF start = getCoords(data[4], data[5], data[6]);
        // Grid width is scaled by surfaceHeight/2048 plus 0.5, e.g. 16 on a 1024-pixel-high
        // surface gives 8.5 pixels.
        float width = (data[7] & 0xFF) * parent.surfaceHeight / 2048.0F + 0.5f;

        // serialPath subtracts half the width before sending; this adds half the width (plus 0.5)
        // back.
        start.x = (float)(start.x + (width / 2.0 + 0.5));
        start.y = (float)(start.y + (width / 2.0 + 0.5));

        ArrayList<PointF> traces = new ArrayList<>();
        traces.add(start);
        // i + 3 < length guarantees the three coordinate bytes exist, so a trailing partial point
        // is ignored.
        for(int i = 10; i + 3 < data.length; i += 5){
            PointF next = getCoords(data[i + 1], data[i + 2], data[i + 3]);
            next.x = (float)(next.x + (width / 2.0 + 0.5));
            next.y = (float)(next.y + (width / 2.0 + 0.5));
            traces.add(next);
        }

        newPath = traces;
        newColor = color;
        newWidth = width;
        task.drawPath();
    }

    /**
     * Unpacks two 12-bit values: x = high<<4 | mid>>4 and y = (mid&0x0F)<<8 | low, e.g. 0x40 0x08
     * 0x00 gives x 1024 and y 2048, then each is scaled by surface size/2048 (x 1024 on an
     * 800-pixel width gives 400).
     */
    private PointF getCoords(byte high, byte mid, byte low){
        int gridX = high & 0xFF;
        gridX = gridX << 4;
        int midX = mid & 0xFF;
        midX = midX >>> 4;
        gridX += midX;
        gridX = gridX & 0xFFF;

        int midY = mid & 0x0F;
        midY = midY << 8;
        int gridY = low & 0xFF;
        gridY += midY;
        gridY = gridY & 0xFFF;

        float x = (float)gridX * parent.surfaceWidth / 2048;
        float y = (float)gridY * parent.surfaceHeight / 2048;

        return new PointF(x, y);
    }

    /**
     * Chunk layout: byte 1 is 0x80 on the last chunk, bytes 2-5 are a little-endian offset, and
     * the payload starts at byte 6.
     */
    private void readImage(byte[] data){
        if(data.length < 6){
            return;
        }
        // imageRead is false after a last chunk, so this chunk begins a new image and the old
        // bytes are dropped.
        if(!imageRead)
            imageBytes = null;
        imageRead = data[1] != (byte)0x80;
        int imagePos = (data[2] & 0xff) + ((data[3] & 0xff) << 8) +
                ((data[4] & 0xff) << 16) + ((data[5] & 0xff) << 24);
        byte[] imageBytes = new byte[data.length - 6];
        System.arraycopy(data, 6, imageBytes, 0, imageBytes.length);
        saveImageBytes(imageBytes, imagePos);
    }

    /**
     * Sender id: bytes 0-1 are a big-endian port (0x27 0x11 gives 10001) and bytes 2-5 are an IPv4
     * address; both must match this socket's local values.
     */
    private boolean checkID(byte[] idNbr){
        if(idNbr.length < 6){
            return false;
        }
        boolean portMatch = (idNbr[0] << 8 & 0xFFFF | idNbr[1] & 0xFF) == localPort;
        boolean ipMatch = true;
        for(int i = 0; i < 4; ++i){
            if((idNbr[i+2] & 0xFF) != (localIp[i] & 0xFF)){
                ipMatch = false;
                break;
            }
        }
        return portMatch && ipMatch;
    }

    /**
     * Appends chunks in arrival order; if the total would pass MAX_PACK_SIZE, the whole image is
     * dropped. Once the last chunk is stored, the task is told to show it.
     */
    public void saveImageBytes(byte[] data, int pos) {
        if (imageBytes != null) {
            if (imageBytes.length + data.length > MAX_PACK_SIZE) {
                imageBytes = null;
                return;
            }
            imageBytes = concatByteArrays(imageBytes, data);
        }
        else {
            imageBytes = data;
        }
        if(!imageRead) {
            sendImgToMainThread();
        }
    }

    private void sendImgToMainThread() {
        task.changeImage();
    }

    /**
     * Clears mRun first so the read loop treats the coming close as expected. It sends the
     * disconnect frame and closes the socket; on any error it still closes and reports
     * disconnectFail. A new connect is needed afterwards.
     */
    public void disconnect() {
        mRun = false;
        byte[] disconnect = concatByteArrays(Bytes.TAG, Bytes.DISCONNECT);
        try {
            out.write(disconnect);
            out.flush();
            sock.close();
        } catch (Exception e) {
            try { sock.close(); } catch (Exception ignored) { }
            parent.disconnectFail();
        }
        out = null;
        in = null;
        sock = null;
    }

    /**
     * Every outgoing frame goes through here; the flush is needed because out is buffered, and a
     * write failure is reported through failedSocket.
     */
    private void sendToMeeting(byte[] data) {
        try {
            out.write(data, 0, data.length);
            out.flush();
        }
        catch (Exception e) {
            parent.failedSocket();
            Log.d("ERROR", "Send error...");
        }
    }

    public void createMeeting() {
        // Name and password are separated by a NULL byte between the create start and end markers.
        byte[] crCreate = concatByteArrays(Bytes.TAG, Bytes.CREATE_START, byteName, Bytes.NULL, bytePassword, Bytes.CREATE_END);
        sendToMeeting(crCreate);
    }

    /**
     * Compresses the picture to JPEG at quality 100 and sends it in 65000-byte chunks, each with a
     * 6-byte header [2, flag, 4-byte little-endian offset]; e.g. 150000 bytes go out as 65000,
     * 65000 and 20000 at offsets 0, 65000 and 130000.
     */
    public void sendImage(Uri uri) throws IOException{
        Bitmap img = MediaStore.Images.Media.getBitmap(parent.getContentResolver(), uri);
        byte[] bytes = bitmapToBytes(img);
        // Ceiling division: a partial remainder adds one chunk; empty image data sends nothing.
        int sendTimes = bytes.length / SEND_SIZE;
        sendTimes = (bytes.length % SEND_SIZE > 0) ? sendTimes + 1 : sendTimes;
        int bytePos = 0;
        int end = SEND_SIZE;
        int endByte = 0;
        for(int i = 0; i < sendTimes; ++i){
            // The last chunk takes whatever remains and carries the 0x80 end flag that readImage
            // on other clients checks.
            if(i == sendTimes - 1){
                end = bytes.length - bytePos;
                endByte = 0x80;
            }
            byte[] imgBytes = new byte[end + 6];
            System.arraycopy(bytes, bytePos, imgBytes, 6, end);
            imgBytes[0] = 2;
            imgBytes[1] = (byte)endByte;
            imgBytes[2] = (byte)bytePos;
            imgBytes[3] = (byte)(bytePos >>> 8);
            imgBytes[4] = (byte)(bytePos >>> 16);
            imgBytes[5] = (byte)(bytePos >>> 24);
            sendBytes(imgBytes);
            bytePos += end;
        }
    }

    private byte[] bitmapToBytes(Bitmap img) throws IOException{
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        img.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Converts a screen path to grid units and sends it as one trace packet. The first point gets
     * a 9-byte header with start flag, colour index and width twice, and later points take 5 bytes
     * each. A one-point path has its point repeated so it still carries one following point.
     */
    public void serialPath(ArrayList<PointF> path) {
        byte currentColor = parent.getColorIndex();
        // Width in grid units uses surfaceWidth here, while readTrace scales width back with
        // surfaceHeight.
        float width = parent.getSize() * 2048.0F / parent.surfaceWidth;
        byte bytesize = (byte) (width + 0.5);
        byte[] pathBytes = null;
        boolean first = true;

        for (PointF p : path) {
            //find x
            float xFloat = p.x * 2048 / parent.surfaceWidth;
            // E.g. p.x 400 on an 800-pixel width gives 1024; with width 16 it becomes (int)(1024 -
            // 8 + 0.5) = 1016.
            int x = (int) (xFloat - width / 2.0 + 0.5);
            x = (x < 0) ? 0 : x;
            // Clamped to 0..2048, which fits the 12 bits each coordinate gets.
            x = (x > 2048) ? 2048 : x;

            //find y
            float yFloat = p.y * 2048 / parent.surfaceHeight;
            int y = (int) (yFloat - width / 2.0 + 0.5);
            y = (y < 0) ? 0 : y; //make positive
            y = (y > 2048) ? 2048 : y;

            //setup bytes for x and y coodinates
            byte upper = (byte) (x >>> 4);
            byte mid = (byte) ((x << 4) + (y >>> 8));
            byte lower = (byte) y;

            //initial trace
            //byte start plus color
            if (first) {
                byte pathStart = (byte) 0x80;
                pathBytes = new byte[]{pathStart, 0x00, currentColor, upper, mid, lower, bytesize, bytesize, 0x09};
                if (path.size() == 1) {
                    pathBytes = concatByteArrays(pathBytes, new byte[]{0x00, upper, mid, lower, 0x05});
                } else {
                    first = false;
                }
            }
            //inter traces
            else {
                pathBytes = concatByteArrays(pathBytes, new byte[]{0x00, upper, mid, lower, 0x05});
            }
        }
        sendBytes(concatByteArrays(Bytes.TYPE_TRACE, pathBytes));
    }

    /**
     * Frame: tag, NULL, 2-byte little-endian length, payload; only the low 16 bits of the length
     * are written.
     */
    private void sendBytes(byte[] data){
        byte[] sendBytes = concatByteArrays(Bytes.TAG, Bytes.NULL, getBytesSize(data), data);
        sendToMeeting(sendBytes);
    }

    public void clear() {
        byte[] clear = concatByteArrays(Bytes.TAG, Bytes.CLEAR);
        sendToMeeting(clear);
    }

    public void undo(){
        byte[] undo = concatByteArrays(Bytes.TAG, Bytes.UNDO);
        sendToMeeting(undo);
    }

    /**
     * Joins the arrays in argument order; ByteArrayOutputStream does not throw IOException, so the
     * catch is only for the signature.
     */
    public static byte[] concatByteArrays(byte[]... bytesToCat){
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream( );
        try {
            for (byte[] bitData : bytesToCat)
                outputStream.write(bitData);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return outputStream.toByteArray();
    }
    /**
     * Little-endian 16-bit length, e.g. 300 bytes gives {0x2C, 0x01}.
     */
    private byte[] getBytesSize(byte[] data){
        byte lower = (byte)data.length;
        byte upper = (byte)(data.length >>> 8);
        return new byte[]{lower, upper};
    }
}
