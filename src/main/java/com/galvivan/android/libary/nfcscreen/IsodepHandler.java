/*
 * Drives an NFC e-paper screen over IsoDep. getDeviceInfo reads the panel's description into
 * device. prepareImg turns a Bitmap into a BMP file sized for that panel. writeImage sends the
 * image in 250-byte pages, then triggers and polls a screen refresh. The calls must come in that
 * order, because prepareImg reads device, and writeImage reads device, imgPath and bitmap, all set
 * by the earlier steps. state follows the same path from NEW through INITED, PREPAIRETOFLUSH and
 * WRTIING, ending at COMPLATE on success or back at PREPAIRETOFLUSH on error. Write outcomes reach
 * the caller through the WriterListener given to writeImage.
 */
package com.galvivan.android.libary.nfcscreen;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.util.Log;

import com.galvivan.android.libary.nfcscreen.image.BMPConverterUtil;
import com.galvivan.android.libary.nfcscreen.image.BmpUtils;
import com.galvivan.android.libary.nfcscreen.image.ImageUtils;
import com.galvivan.android.libary.nfcscreen.modal.ScreenDevice;
import com.galvivan.android.libary.nfcscreen.modal.ScreenDeviceBuilder;
import com.galvivan.android.libary.nfcscreen.modal.VerifyResult;
import com.galvivan.android.libary.nfcscreen.util.LogUtil;
import com.fmsh.compress.CompressUtils;

import java.io.IOException;

public class IsodepHandler {


    /**
     * Decoded copy of the prepared BMP. The three-colour, four-colour and multicolour writers read
     * pixels from it, while the black-and-white writer reads the file at imgPath instead.
     */
    private Bitmap bitmap;
    /**
     * Retries left for the refresh command when the panel replies 6986 or 68C6. Most refresh
     * outcomes set it back to 5, and it carries over between writes on the same handler.
     */
    private int refreshRetries = 5;
    private NfcAdapter mNfcAdapter;

    /**
     * Panel description set by readDevice. prepareImg and the writers read its size, colour count
     * and flags, so getDeviceInfo must have succeeded first.
     */
    private ScreenDevice device;
    /**
     * Connection used for every command. getDeviceInfo and writeImage each replace it with the
     * IsoDep of the tag in their intent, and verifyPinCode reuses whatever is stored.
     */
    private IsoDep isoDep;
    private   State state=State.NEW;

    public   State getState() {
        return state;
    }

    public NfcAdapter getmNfcAdapter() {
        return mNfcAdapter;
    }

    /**
     * Returns false when the device has no NFC adapter or NFC is switched off. In the second case
     * mNfcAdapter is still stored.
     */
    public  boolean initNfc(Context context){
        NfcManager manager=  (NfcManager)context.getSystemService(Context.NFC_SERVICE);
        mNfcAdapter=manager.getDefaultAdapter();
        return mNfcAdapter!=null&&mNfcAdapter.isEnabled();
    }


    /**
     * Path of the BMP chosen by prepareImg. writeImage checks its format, and the black-and-white
     * writer reads its pixels.
     */
    private String imgPath;
    private Tag tag;
    /**
     * 显示屏连接nfc获取显示屏基本信息
     */
    public ScreenDevice getDeviceInfo(Intent intent) throws IsoException {
        // The tag is kept in the tag field as well as in the local variable. The IsoDep taken from
        // it is stored in isoDep only after connecting, so that readDevice can use it.
        Tag tag = this.tag = intent.getExtras().getParcelable(NfcAdapter.EXTRA_TAG);
        if (tag==null){
            throw new IsoException(1001,"can not get Adapt");
        }
        IsoDep dep = IsoDep.get(tag);
        if (dep==null){
            throw new IsoException(1002,"can not get isoDep, please check nfc permission!");
        }
        try {
            // Allows each transceive up to 50 seconds, the same timeout writeImage sets.
            dep.setTimeout(50 * 1000);
            if (!dep.isConnected()) {
                dep.connect();
            }
            isoDep=dep;
            ScreenDevice device = readDevice();
            dep.close();
            state=State.INITED;
            return device;
        } catch (IOException e) {
            // I/O failures from setTimeout, connect or close become code 1003. Failures inside
            // readDevice arrive as IsoException 1004 and pass through unchanged, because only
            // IOException is caught here.
            throw new IsoException(1003,e.getMessage());
        }





    }




    /**
     * 读取显示屏基本信息
     */
    private ScreenDevice  readDevice() throws IsoException {
        // Two commands are sent in this order, and their hex replies are joined, type reply first,
        // into the one string ScreenDeviceBuilder parses. Any exception, including a parse
        // failure, becomes IsoException 1004.
        if (isoDep==null){
            throw new IsoException(2001,"pelase init handler");
        }
        try {
            byte[] typeCommand = {(byte) 0x00, (byte) 0xD1, (byte) 0x00, (byte) 0x00, (byte) 0x00};
            byte[] typeReply = isoDep.transceive(typeCommand);



            byte[] infoCommand = {(byte) 0xF0, (byte) 0xD8, (byte) 0x00, (byte) 0x00, (byte) 0x05, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x0E};
            byte[] infoReply = isoDep.transceive(infoCommand);

            device = ScreenDeviceBuilder.buildDev(FMUtil.byteToHex(typeReply) + FMUtil.byteToHex(infoReply));
            return device;
        } catch (Exception e) {
            e.printStackTrace();
            throw new IsoException(1004,e.getMessage());
        }

    }



    /***
     * 销毁事件
     */
    public void destory() {
        // Closes only when a connection exists and is open. An IOException on close is printed,
        // not thrown.
        if (isoDep!=null){
            try {
                if (isoDep.isConnected()){
                    isoDep.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * 验证pinCode
     */
    public VerifyResult verifyPinCode(String pinCode) throws Exception {
        if (isoDep==null){
            throw new IsoException(2001,"pelase init handler");
        }
        // getDeviceInfo closes the connection after reading, so it is opened again here.
        if (!isoDep.isConnected()) {
            isoDep.connect();
        }
        // pinCode is taken as a hex string, and half its length gives the byte count. For example,
        // "123456" becomes 0020000103123456, carrying three data bytes.
        String str = String.format("00200001%02x%s", pinCode.length() / 2, pinCode);
        byte[] barray = FMUtil.hexToByte(str);
        // The whole reply is compared, so only a bare 9000 counts as verified. The hex reply is
        // returned for any other code.
        String strRet = FMUtil.byteToHex(isoDep.transceive(barray));

        // pinCode验证成功/失败
        return new VerifyResult("9000".equals(strRet),strRet);
    }

    /**
     * 准备图片
     */
    public  Bitmap  prepareImg(Bitmap bitmap,int maxWidth, int maxHeight, int pixelBytes){
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = false;
        opts.inBitmap = null;
        opts.inMutable = true;
        // Rotates the source by -90 degrees and mirrors it left to right, then scales it to the
        // panel's width and height.
        Bitmap flipbmp = getFlipBitmap(getRotateBitmap(bitmap, -90));

        Bitmap zoomBitmapEx = BmpUtils.zoomBitmapEx(flipbmp,device.getWidth(),device.getHeight());


        String bmppath = "";

        // Two-colour panels go through an extra conversion into a second file,
        // fmtempblackwhite.bmp. Other panels use the dithered save as it is. The boolean passed to
        // floydSteinberg differs between the two branches.
        if(device.getColorCount() == 2)
        {

            byte[] bmpdata = BMPConverterUtil.floydSteinberg(zoomBitmapEx, device.getDeviceType(),true);
            BmpUtils.saveBmp(zoomBitmapEx,  BmpUtils.getImagePath("bw.bmp"), bmpdata);
            BmpUtils.Convert24bmpToBlackWithebmp(device,BmpUtils.getImagePath("bw.bmp"),BmpUtils.getImagePath("/fmtempblackwhite.bmp"),true);
            bmppath =  BmpUtils.getImagePath("/fmtempblackwhite.bmp");
        }
        else
        {
            byte[] bmpdata = BMPConverterUtil.floydSteinberg(zoomBitmapEx, device.getDeviceType(),false);
            bmppath =BmpUtils.getImagePath("floydSteinberg.bmp");
            BmpUtils.saveBmp(zoomBitmapEx, bmppath, bmpdata);

        }

        imgPath=bmppath;
        // Decodes the chosen file into a new mutable bitmap, which the colour writers later read.
        this.bitmap = BitmapFactory.decodeFile(bmppath,opts);
        state=State.PREPAIRETOFLUSH;
        return this.bitmap;

    }


    private Bitmap  getFlipBitmap(Bitmap besMap){
        Matrix m = new Matrix();
        // Scaling x by -1 mirrors the image horizontally and keeps its width and height.
        m.postScale(-1, 1);
        return Bitmap.createBitmap(besMap, 0, 0, besMap.getWidth(), besMap.getHeight(), m, false);

    }

    private  Bitmap   getRotateBitmap(Bitmap bitmap,float rotateDegree){
        Matrix matrix = new Matrix();
        // A -90 degree turn swaps width and height in the bitmap that createBitmap returns.
        matrix.postRotate(rotateDegree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }

    /**
     * 写入数据
     */
    public void writeImage(Intent intent,WriterListener listener) {
        // The tag and IsoDep are taken from this intent, not from getDeviceInfo. Exceptions here
        // are reported to the listener, and the finally block always closes the connection.
        state=State.WRTIING;
        writerListener=listener;
        try {
            tag = intent.getExtras().getParcelable(NfcAdapter.EXTRA_TAG);
            // If the tag has no IsoDep, the null causes an exception on the next line. That
            // exception reaches the catch below and is reported as a write error.
            isoDep=IsoDep.get(tag);
            isoDep.setTimeout(50 * 1000);
            if (!isoDep.isConnected()) {
                isoDep.connect();
            }

            // 判断屏幕格式是否支持
            if (BmpUtils.getBmpFormat(imgPath, device)) {

                writerListener.onBeginWriter();
                // Dispatches on colour count: 2 and 3 have their own writers, 4 uses the
                // four-colour writer only when a colour description exists, and any other count
                // goes to the multicolour writer. Each writer is passed false for compression.
                int iNum = device.getColorCount();
                if (iNum == 2) // 黑白
                {
                    writeBlackWhiteScreen();

                } else if (iNum == 3)// 三色
                {
                    write3ColorScreen(false);
                } else if (iNum == 4 && device.getColorDesc() != null) {
                    write4ColorScreen(false);
                } else // 多色
                {
                    writeMulColorScreen(false);
                }
            } else
            {
                sendWriteError(-1,"图片格式错误");
            }

        } catch (Exception e) {
            e.printStackTrace();
            sendWriteError(-1, "请移动设备以找到合适的NFC接触区域");
        }finally {
            if (isoDep!=null){
                try {
                    isoDep.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


    }

    /***
     * 黑白屏1 display black and white
     */
    private  void writeBlackWhiteScreen() {

        byte[] colordatabmp1 = ImageUtils.readBmp8File(imgPath, device.getWidth(), device.getHeight());

        if (colordatabmp1 == null) {
            sendWriteError(-1, "请移动设备以找到合适的NFC接触区域");

            return;
        }

        // Bytes per row at one bit per pixel, padded up to a multiple of 4. For 212x104, scw = 27
        // with remainder 3, so scwPadded = 28, and sch = 13.
        int scw = (int)Math.ceil((device.getWidth() / 8.0));
        int scwsize = scw % 4;
        // 行字节数按4字节对齐
        int scwPadded = scw;
        if (scwsize != 0) {
            int scwOne = 4 - scwsize;
            scwPadded = scw + scwOne;
        }
        int sch = (int)Math.ceil(device.getHeight() /8.0);
        // Output buffer the same size as the file data. verticalScanning fills it using these
        // widths, and it is then sent as block 0 over pageCount pages before the refresh.
        byte[] roitemCu = new byte[colordatabmp1.length];

        ImageUtils.verticalScanning(roitemCu, colordatabmp1,scw,sch,scwPadded);
        int boffs = 0;
        int pnum = pageCount();
        if (writeBmpdataEx(roitemCu, pnum, boffs)) {
            refreshScreenAfterWriteBmpdataex(boffs);
        }

    }

    /** 4色屏
     * 点阵发送数据
     * draw four color screen
     */
    private void write4ColorScreen(boolean iscompress)
    {
        // Reads pixels from the bitmap field rather than from imgPath.
        byte[] colordata24bmp = ImageUtils.readBmp24File(bitmap, device,iscompress);
        if (colordata24bmp==null){
            sendWriteError(-1, "请移动设备以找到合适的NFC接触区域");
            return;
        }
        int psize = device.getWidth() * device.getHeight();
        byte[] roitemone = new byte[psize];
        byte[] roitemtwo = new byte[psize];
        int scw = device.getWidth();
        int sch = device.getHeight();
        ImageUtils.getColorDataBmp4(device, colordata24bmp, roitemone);
        String colordesc = device.getColorDesc();
        byte[] newcolor1 = null, newcolor2 = null;
        if (colordesc == null)
        {

            newcolor1 = ImageUtils.Color24VerticalScanning( scw,  sch, roitemone);
            newcolor2 = ImageUtils.Color24VerticalScanning( scw,  sch, roitemtwo);
        }
        else
        {
            if (device.getColor().contentEquals("黑白红黄四色"))
            {
                newcolor1 = ImageUtils.Color4VerticalScanning( scw,  sch, roitemone);
            }
        }
        int pagenum = pageCount();
        int boffs = 0;
        if (colordesc == null)
        {
            // Size 2 sends two planes as blocks 0 and 1, while size 1 sends only block 0.
            if (device.getSize() == 1)
            {
                if (!writeBmpdataEx(newcolor1, pagenum, boffs))
                    return;
            }
            else if (device.getSize() == 2)
            {
                boffs = 0;
                if (!writeBmpdataEx(newcolor1, pagenum, boffs))
                    return;
                boffs = 0X1;
                if (!writeBmpdataEx(newcolor2, pagenum, boffs))
                    return;
            }
        }
        else
        {
            // The four-colour plane goes out as block 0 with twice the page count, since pageCount
            // assumes one bit per pixel. For 212x104 that is 24 pages, or 6000 bytes.
            if (device.getColor().contentEquals("黑白红黄四色"))
            {
                boffs = 0;
                if (!writeBmpdataEx(newcolor1, pagenum * 2, boffs))
                    return;
            }
        }
        boffs = 0;
        refreshScreenAfterWriteBmpdataex(boffs);
    }


    /**
     * 3色屏
     * draw three color
     */
    private void write3ColorScreen(boolean iscompress) {

        byte[] colordata24bmp = ImageUtils.readBmp24File(bitmap, device,iscompress);

        if (colordata24bmp == null) {

            sendWriteError(-1, "请移动设备以找到合适的NFC接触区域");
            return;
        }
        int boffs = 0;
        int scw = device.getWidth();
        int sch = device.getHeight();
        int psize = scw * sch;
        byte[] roitemone = new byte[psize];
        byte[] roitemtwo = new byte[psize];
        // Splits the 24-bit data into two planes of one byte per pixel. Each plane is then
        // reordered by Color24VerticalScanning before sending.
        ImageUtils.getColorDataBmp24(device, colordata24bmp, roitemone, roitemtwo);
        byte[] newcolor1 = null, newcolor2 = null;

        newcolor1 = ImageUtils.Color24VerticalScanning(  scw, sch, roitemone);
        newcolor2 = ImageUtils.Color24VerticalScanning( scw, sch, roitemtwo);

        int pagenum = pageCount();

        // Size 1 sends the first plane as block 0, and size 2 also sends the second plane as block
        // 1. A failed write has already reported its error, so the method returns without
        // refreshing.
        if (device.getSize() == 1) {
            if (!writeBmpdataEx(newcolor1, pagenum, boffs))
                return;
        } else if (device.getSize() == 2) {
            boffs = 0;
            if (!writeBmpdataEx(newcolor1, pagenum, boffs))
                return;
            boffs = 0X1;
            if (!writeBmpdataEx(newcolor2, pagenum, boffs))
                return;
        }

        // The refresh always addresses block 0, whatever blocks were written.
        boffs = 0;

        refreshScreenAfterWriteBmpdataex(boffs);

    }

    /***
     * 多色屏
     */
    private void writeMulColorScreen(boolean iscompress) {

        byte[] colordata24bmp = ImageUtils.readBmp24File(bitmap, device, iscompress);
        if (colordata24bmp==null){
            sendWriteError(-1, "请移动设备以找到合适的NFC接触区域");
            return;
        }
        int scw = device.getWidth();
        int sch = device.getHeight();
        int colorSize = device.getSize();
        int psize = scw * sch;

        // One plane of psize bytes for each colour in getSize(), all filled by getColorDataBmp24.
        byte[][] roitem = new byte[colorSize][psize];
        ImageUtils.getColorDataBmp24(device, colordata24bmp, roitem);

        byte[][] newcolor = new byte[colorSize][];
        // Only a non-zero refresh-scan setting is handled, using horizontal scanning. A zero
        // setting reports an error before anything is written.
        if (device.getRefreshScan() != 0) {
            for (int i = 0; i < colorSize; i++) {
                newcolor[i] = ImageUtils.multicolor24horizontalScanning(  scw, sch, roitem[i]);
            }
        } else {
            sendWriteError(-1,"当前设备不支持扫描方式");
            return;
        }

        int pagenum = pageCount();

        int boffs = 0;
        if (device.getSize() == 1) { // 1 bpp
            boffs = 0;
            if (!writeBmpdataEx(newcolor[0], pagenum, boffs))
                return;
        } else if (device.getSize() == 2) { // 2 bpp
            boffs = 0;
            if (!writeBmpdataEx(newcolor[0], pagenum, boffs))
                return;
            boffs = 0X1;
            if (!writeBmpdataEx(newcolor[1], pagenum, boffs))
                return;
        } else {
            // With more than two planes, plane i goes as block i. For example, size 4 sends blocks
            // 0 to 3, each over pageCount pages.
            for (int i = 0; i < colorSize; i++) {
                boffs = i;
                if (!writeBmpdataEx(newcolor[i], pagenum, boffs))
                    return;
            }
        }
        boffs = 0;
        refreshScreenAfterWriteBmpdataex(boffs);

    }

    /**
     * Pages of 250 bytes that one plane takes at one bit per pixel, rounded up. For example,
     * 212x104 needs 2756 bytes, 12 pages.
     */
    private int pageCount() {
        return (int)Math.ceil(device.getWidth() * device.getHeight() / 8.0 / 250);
    }

    /***
     * 写入push数据 write push data
     *
     * @param rData
     *            图像转换数据 image data convert
     * @param pageIndex
     *            发送数据的页数 number of pages to send
     * @param scType
     *            数据块序号
     */

    private boolean writeBmpdataEx(byte[] rData, int pageIndex, int scType) {

        // Compressed panels hand the whole plane and its block number to CompressUtils, which does
        // its own transfer. Success is a reply of exactly 9000.
        if (device.isCompress()) {
            try {
                String ret = CompressUtils.compress(isoDep, rData, scType);
                if ("9000".equals(ret)) {
                    return true;
                } else {
                    LogUtil.e("WriteBmpdataEx iscomporess fail "+ret);
                    sendWriteError(-1,"压缩指令 返回异常:"+ret);

                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e("WriteBmpdataEx iscomporess exception "+e.getMessage());
                sendWriteError(-1, "请移动设备以找到合适的NFC接触区域");
                return false;
            }
        } else {
            int dwBufLength = rData.length;
            // 数据不足整页时补零
            if (dwBufLength < pageIndex * 250) {
                byte[] temdata = new byte[pageIndex * 250];
                System.arraycopy(rData, 0, temdata, 0, rData.length);
                rData = temdata;
            }

            // One 255-byte command is reused for every page: five header bytes, then 250 data
            // bytes at offsets 5 to 254. Byte 2 carries the block number.
            byte[] barray = new byte[255];
            barray[0] = (byte) 0xF0;
            barray[1] = (byte) 0xD2;
            barray[2] = (byte) scType;
            // 第4字节为页号
            barray[4] = (byte) 0xFA;

            // 每页250字节
            for (int i = 0; i < pageIndex; i++) {
                barray[3] = (byte) i;
                for (int j = 0; j < 250; j++) {
                    barray[5 + j] = rData[i * 250 + j];
                }
                try {
                    LogUtil.d(FMUtil.byteToHex(barray));
                    String strRet = FMUtil.byteToHex(isoDep.transceive(barray));
                    // Only the last four hex digits are checked. The local named state shadows the
                    // field, so the handler's state does not change here.
                    final String state = strRet.substring(strRet.length() - 4);
                    if (!state.equals("9000")) {
                        LogUtil.e("WriteBmpdataEx error "+state);
                        sendWriteError(-1, "写入指令 返回异常:" + state);
                        return false;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    sendWriteError(-1, "请移动设备以找到合适的NFC接触区域");
                    return false;
                }
            }
            return true;
        }

    }

    /***
     * 屏幕刷新 write complete after refresh
     *
     * @param scType
     *            数据块序号
     */
    public void refreshScreenAfterWriteBmpdataex(int scType) {
        // F0 D4 85 80 00
        final byte[] barray = {(byte) 0xF0, (byte) 0xD4, (byte) 0x85, (byte) (0x80 | scType), (byte) 0x00};
        // The reply picks the path. 698A fails at once, and 6986 or 68C6 retry. 019000 is
        // finished, and 009000 or 9000 hands over to polling in getRefreshResult. Any other reply
        // resends the command with the 0x80 bit cleared.
        try {
            LogUtil.d(FMUtil.byteToHex(barray));
            String strRet = FMUtil.byteToHex(isoDep.transceive(barray));
            LogUtil.d(strRet);
            if (strRet.equals("698A")) {

                sendWriteError(-1,"请移动设备以找到合适的NFC接触区域");
            } else if (strRet.equals("6986")
                    ||  "68C6".equals(strRet)
            		) {

                // While retries remain, one is spent and the command is resent with byte 3 set to
                // 0. Success is then reported whatever that reply is, and a 009000 or 9000 reply
                // restores the count to 5.
                if (refreshRetries > 0) {
                    refreshRetries -=  1;
                    barray[0] = (byte) 0xF0;
                    barray[1] = (byte) 0xD4;
                    barray[2] = (byte) 0x85;
                    barray[3] = (byte) 0x00;
                    barray[4] = (byte) 0x00;
                    String strRess = FMUtil.byteToHex(isoDep.transceive(barray));
                    LogUtil.d(strRess);
                    if (strRess.equals("009000") || strRess.equals("9000")) // 开始查询
                    {
                        refreshRetries = 5;

                    }
                    sendWriteComplate();
                } else {
                    // With no retries left, the write fails and the count goes back to 5 for the
                    // next attempt.
                    sendWriteError(-1,"屏幕接入异常，请排查后重新尝试");
                    refreshRetries = 5;

                }
            } else if (strRet.equals("019000")) {
                Log.e("IsoDepUtils", "刷新成功111111111");
                refreshRetries = 5;

                sendWriteComplate();
            } else if (strRet.equals("009000") || strRet.equals("9000")) {

                refreshRetries = 5;
                // The refresh was accepted, so the outcome now comes from polling.
                getRefreshResult(scType);
            } else {
                barray[0] = (byte) 0xF0;
                barray[1] = (byte) 0xD4;
                barray[2] = (byte) 0x85;
                // Byte 3 is now scType without the 0x80 bit. Only a bare 9000 reply counts as
                // success here.
                barray[3] = (byte) scType;
                barray[4] = (byte) 0x00;
                String str_ret = FMUtil.byteToHex(isoDep.transceive(barray));
                if (str_ret.equals("9000")) {
                    Log.e("IsoDepUtils", "刷新成功2222222222");
                    sendWriteComplate();
                } else {
                    sendWriteError(-1, "请移动设备以找到合适的NFC接触区域");
                }
            }
            // Runs on every path that does not throw, after the listener has already been called.
            LogUtil.d("刷屏",System.currentTimeMillis());
        } catch (IOException e) {
            e.printStackTrace();
            // An I/O failure on any of these transceives ends the write with an error.
            sendWriteError(-1, "请移动设备以找到合适的NFC接触区域");
        }
    }


    private void getRefreshResult(int scType) {
        final byte[] barray = {(byte) 0xF0, (byte) 0xD4, (byte) 0x85, (byte) (0x80 | scType), (byte) 0x00};

        try {
            // Each poll reuses the same 5 bytes as F0 DE 00 00 01. 019000 means still busy. Each
            // busy reply waits 100 ms, for up to 1000 polls; a panel still busy then is an error.
            barray[1] = (byte) 0xDE;
            barray[2] = (byte) 0x00;
            barray[3] = (byte) 0x00;
            barray[4] = (byte) 0x01;
            for (int i = 0; i < 1000; i++) {
                Log.e("IsoDepUtils", "refreshcmd:" + FMUtil.byteToHex(barray));
                String strResponse = FMUtil.byteToHex(isoDep.transceive(barray));
                Log.e("IsoDepUtils", "strResponse:" + strResponse);
                if (strResponse.equals("009000")) {
                    Log.e("IsoDepUtils", "刷新成功333333333333");
                    sendWriteComplate();
                    return;
                } else if (strResponse.equals("019000")) {
                    Thread.sleep(100);
                } else if (strResponse.equals("698A")) {

                    sendWriteError(-1, "请移动设备以找到合适的NFC接触区域" + strResponse);
                    return;
                } else if (strResponse.equals("6986")||"68C6".equals(strResponse)) {
                    sendWriteError(-1, "屏幕接入异常，请排查后重新尝试");
                    return;
                } else {
                    sendWriteError(-1, "请移动设备以找到合适的NFC接触区域" + strResponse);
                    return;
                }
            }
            sendWriteError(-1, "请移动设备以找到合适的NFC接触区域");
        } catch (Exception e) {
            // An interrupted sleep is also caught here and reported as the same error.
            e.printStackTrace();
            sendWriteError(-1, "请移动设备以找到合适的NFC接触区域");
        }
    }

    private WriterListener writerListener;
    /**
     * Both callbacks need writerListener, which only writeImage sets. An error moves state back to
     * PREPAIRETOFLUSH and leaves imgPath and bitmap in place for another writeImage.
     */
    private void sendWriteError(int code,String err){
       writerListener.onError(code, err);
        state=State.PREPAIRETOFLUSH;
    }
    /**
     * Success moves state to COMPLATE.
     */
    private void sendWriteComplate(){
       writerListener.onSuccess();
        state=State.COMPLATE;
    }



    /**
     * States in the order the handler's calls move through them. WRTIING is set at the start of
     * writeImage and replaced by whichever listener call ends the write.
     */
    public enum State {
          NEW,INITED,PREPAIRETOFLUSH,WRTIING,COMPLATE
    }
}
