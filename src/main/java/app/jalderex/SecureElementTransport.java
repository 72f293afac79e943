/*
 * Base for secure element transports. create picks the implementation by API level, and subclasses
 * implement connecting, reader lookup and transmission. This class holds the per-instance reader
 * name, ATR and listener. The default AID list, the lock and resetPending are static, so every
 * instance sees the same values and waits on the same monitor. transmitFirst and describeException
 * rely only on the abstract methods and on exception types.
 */
package app.jalderex;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * 安全元件(SE)访问的抽象基类，按系统版本选择具体实现
 */
public abstract class SecureElementTransport {

    // 未指定AID时依次尝试选择的AID
    public static String[] aids = new String[] { "A0000005591010FFFFFFFF8900000100", "A0000005591010FFFFFFFF8900050500" };

    /**
     * A single static monitor shared by every transport. OmapiTransport holds it while it opens,
     * transmits, closes and shuts down. Java monitors are reentrant, so sendApdu can call
     * closeChannel while it already holds the lock.
     */
    public static final Object lock = new Object();

    // 为true时，下次发送APDU前先关闭通道
    public static boolean resetPending = false;

    /**
     * API level 28 and above gets OmapiSecureElement; every older level gets OmapiTransport.
     */
    public static SecureElementTransport create() {
        // Every call returns a new instance, so per-reader fields such as mReaderName are never
        // shared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return new OmapiSecureElement();
        }
        return new OmapiTransport();
    }

    /**
     * OmapiSecureElement reads it through a fixed AID and closes the channel afterwards.
     */
    public abstract String getCplc();

    public abstract boolean checkReaderPresent() throws InterruptedException, ExecutionException, TimeoutException, ApduChannelException, ReaderNotPresentException;

    /**
     * Returns the response data hex. OmapiSecureElement returns an empty string when no channel
     * opens and can throw checked exceptions that are not declared here.
     */
    public abstract String transmitApdu(String apdu);

    public abstract ArrayList<String> getSupportedReaders() throws ApduChannelException;

    public abstract void closeChannel();

    public abstract boolean connectService(Context context) throws ApduChannelException;

    public abstract void closeService();

    /**
     * Both start as empty strings. An empty mReaderName makes OmapiTransport.checkReaderPresent
     * skip the reader lookup.
     */
    public String mReaderName = "";
    /**
     * Overwritten with the session's answer-to-reset each time OmapiSecureElement opens a channel,
     * so it always holds the latest one.
     */
    public String mAtr = "";
    /**
     * Holds a single listener: setConnectListener replaces it and clearConnectListener sets it
     * back to null.
     */
    public ConnectListener mConnectListener = null;

    public String getAtr() {
        return mAtr;
    }

    public String getReaderName() {
        return mReaderName;
    }

    /**
     * Maps the exception type to fixed text. Only ExecutionException and the fallback branch
     * append getMessage(), so every other message is dropped.
     */
    public String describeException(Exception ex) {
        String strDescribe;
        // The first matching instanceof wins, so a subclass takes its parent's text; a
        // NumberFormatException, for example, gets the IllegalArgumentException text.
        if (ex instanceof IOException) {
            // Reader或SE存在通信问题
            strDescribe = "IOException:Reader或SE存在通信问题";
        } else if (ex instanceof IllegalStateException) {
            // 通道在关闭后被使用
            strDescribe = "IllegalStateException:通道在关闭后被使用";
        } else if (ex instanceof IllegalArgumentException) {
            // 命令字节数组的长度小于4个字节,Lc字节与字节数组的长度不一致,CLA字节无效，INS字节0x6x或0x9x无效
            strDescribe = "IllegalArgumentException:命令字节数组的长度小于4个字节,Lc字节与字节数组的长度不一致,CLA字节无效，INS字节0x6x或0x9x无效";
        } else if (ex instanceof SecurityException) {
            // 命令被安全策略过滤
            strDescribe = "SecurityException:命令被安全策略过滤";
        } else if (ex instanceof NoSuchElementException) {
            strDescribe = "NoSuchElementException:安全元件上的AID不可用或无法选择,或者逻辑通道已经打开了一个不能多选的Applet";
        } else if (ex instanceof UnsupportedOperationException) {
            // 设备不支持给定的参数
            strDescribe = "UnsupportedOperationException:设备不支持给定的参数";
        } else if (ex instanceof NullPointerException) {
            // 命令为NULL
            strDescribe = "NullPointerException:命令为NULL";
        } else if (ex instanceof InterruptedException) {
            strDescribe = "InterruptedException:执行函数被中断";
        } else if (ex instanceof ExecutionException) {
            strDescribe = "ExecutionException:执行函数异常" + ex.getMessage();
        } else if (ex instanceof TimeoutException) {
            strDescribe = "TimeoutException:执行函数超时";
        } else {
            // Unmatched types, including ApduChannelException itself, keep their message after the
            // Exception: prefix.
            strDescribe = "Exception:" + ex.getMessage();
        }
        return strDescribe;
    }

    public void setConnectListener(ConnectListener mConnectListener) {
        this.mConnectListener = mConnectListener;
    }

    public void setReaderName(String name) {
        mReaderName = name;
    }

    // 依次发送APDU，返回第一个非空的响应
    public String transmitFirst(List<String> apdus) {
        // An empty list, or a list whose commands all return "", yields "". A null result would
        // throw at length(). An exception from transmitApdu ends the loop and propagates.
        String result = "";
        for (String command : apdus) {
            // Each command goes through transmitApdu separately, so with OmapiSecureElement each
            // can reuse the channel the previous command opened.
            result = transmitApdu(command);
            if (result.length() > 0) {
                break;
            }
        }
        return result;
    }

    public void clearConnectListener() {
        mConnectListener = null;
    }
}
