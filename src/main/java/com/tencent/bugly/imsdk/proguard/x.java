/*
 * Buffers formatted log lines in memory and, once the buffer passes its cap, posts one background
 * task that appends the buffer to a text file in the app's files directory. a(Context) must run
 * first: it creates the builders, builds the file path, records the pid and sets l, and every
 * logging call returns early until then. Each logging call also passes the raw text to b(...),
 * which calls appendLogToNative on another object when that object is present. The buffer e, the
 * pending-flush flag f and the file writer g are shared under the lock n, and a(boolean) reads the
 * buffer and the current file together under that lock. The nested class a owns one file: it
 * recreates the file empty, then appends UTF-8 text for as long as it stays usable.
 */
package com.tencent.bugly.imsdk.proguard;

import android.content.Context;
import android.os.Process;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Crash上报时的日志记录
 */
public final class x {

    // 是否已初始化
    private static boolean l = false;

    // 是否启用日志记录
    public static boolean a = true;

    // 是否已安排写文件任务
    private static boolean f = false;

    // 缓冲区与日志文件的锁
    private static Object n = new Object();

    // 待写入文件的缓冲区
    private static StringBuilder e;
    // 拼接单行日志用
    private static StringBuilder d;
    // 时间格式
    private static SimpleDateFormat b;

    // 日志文件名的组成部分
    private static String h;
    private static String i;
    private static Context j;
    // 日志文件路径
    private static String k;
    // 进程号
    private static int m;
    // 日志文件
    private static a g;

    // 缓冲区上限
    private static int c = 5120;

    static {

        // If the formatter cannot be built, b stays null and the logging method falls back to
        // Date.toString(). The formatter is only used inside the static synchronized logging
        // method, so calls on it never overlap.
        try {
            b = new SimpleDateFormat("MM-dd HH:mm:ss");
        } catch (Throwable unused) {
        }
    }

    /**
     * Returns true only when appendLogToNative reports success. Every throwable is caught and
     * gives false, and the stack trace is printed only when w.a(th) is false. The logging method
     * ignores this result.
     */
    private static boolean b(String level, String tag, String log) {
        try {
            com.tencent.bugly.imsdk.crashreport.common.info.a b = com.tencent.bugly.imsdk.crashreport.common.info.a.b();
            if (b != null && b.C != null) {
                return b.C.appendLogToNative(level, tag, log);
            }
        } catch (Throwable th) {
            if (!w.a(th)) {
                th.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 初始化
     */
    public static synchronized void a(Context context) {
        if (l) {
            return;
        }
        if (context == null) {
            return;
        }
        // When logging is disabled, nothing is created and l stays false, so later logging calls
        // keep returning early until a(Context) is called again with a set to true.
        if (!a) {
            return;
        }

        try {

            e = new StringBuilder(0);
            d = new StringBuilder(0);

            x.j = context;
            com.tencent.bugly.imsdk.crashreport.common.info.a info =
                    com.tencent.bugly.imsdk.crashreport.common.info.a.a(context);

            x.h = info.d;
            x.i = "";
            x.k = x.j.getFilesDir().getPath()
                    + "/buglylog_"
                    + x.h + "_" + x.i + ".txt";

            // The pid is read once here and written into every line.
            m = Process.myPid();

        } catch (Throwable ignored) {}

        l = true;
    }

    /**
     * 设置缓冲区
     */
    public static void a(int maxBufferLength) {
        // The value is clamped to the range 0 to 10240, so -5 becomes 0 and 20000 becomes 10240.
        // With 0, any non-empty buffer exceeds the cap, so every line asks for a flush. The write
        // happens under n because the logging path reads c under n.
        synchronized (n) {
            x.c = maxBufferLength;
            if (maxBufferLength < 0) {
                x.c = 0;
            } else if (maxBufferLength > 10240) {
                x.c = 10240;
            }
        }
    }

    /**
     * 写入Throwable
     */
    public static void a(String priority, String tag, Throwable throwable) {
        // A null throwable is dropped. A null message becomes empty, so the content starts with a
        // newline followed by the text from y.b(throwable).
        if (throwable == null) {
            return;
        }
        String msg = throwable.getMessage();
        if (msg == null) {
            msg = "";
        }
        String content = msg + "\n" + y.b(throwable);
        a(priority, tag, content);
    }

    public static synchronized void a(String priority, String tag, String content) {
        // The builders e and d only exist after a(Context), so both checks must pass before any
        // buffer is touched.
        if (!l) {
            return;
        }
        if (!a) {
            return;
        }

        b(priority, tag, content);

        // Process.myTid() gives the kernel thread id, not the Java Thread id.
        final long currentThreadId = Process.myTid();
        // The builder d is shared by all calls; reusing it works because this method is static
        // synchronized.
        d.setLength(0);

        String line;

        // Cut log with limited 30KB
        if (content.length() > 30720) {
            // Only the last 30720 characters are kept, so a 40000-character message loses its
            // first 9280.
            content = content.substring(content.length() - 30720);
        }
        Date date = new Date();
        line = null;
        if (b != null) {
            line = b.format(date);
        }

        if (line == null) {
            line = date.toString();
        }
        // Each line has the form "time pid tid priority tag: content", then a char 1 marker and
        // CRLF.
        d.append(line).append(" ").append(m)
                .append(" ").append(currentThreadId).append(" ")
                .append(priority).append(" ").append(tag).append(": ")
                .append(content).append((char)1).append("\r\n");

        // Get new line
        final String logLine = d.toString();

        // Update buffer
        synchronized (n) {
            // Every line is appended to the buffer, but a flush is scheduled only once the total
            // length exceeds c, and only if none is already pending. With the default 5120, lines
            // pile up until the buffer passes 5120 characters.
            e.append(logLine);

            // don't cache too much
            if (e.length() <= c) {
                return;
            }
            if (f) {
                return;
            }
            // f is set before the task is posted, so lines that overflow the buffer meanwhile only
            // append; the task clears f once it has written.
            f = true;

            // Write buffer to log file
            v.a().a(new Runnable() {

                @Override
                public final void run() {
                    synchronized (x.n) {
                        try {

                            // File logging
                            if (x.g == null) {
                                // The first flush creates the writer, which deletes and recreates
                                // the file. After that, the file is recreated empty when it is
                                // missing or when its length plus the buffer length exceeds g.e
                                // (30720). For example, a 28000-byte file plus a 5200-character
                                // buffer gives 33200, so the old file is wiped before writing. The
                                // file length is in bytes and the buffer length is in characters.
                                x.g = new a(x.k);
                            } else if (x.g.b == null
                                    || x.g.b.length() + x.e.length() > x.g.e) {
                                x.g.a();
                            }
                            // On success the buffer is emptied. If the writer is unusable, the
                            // buffer is cut down to just the line that triggered this flush, which
                            // keeps memory bounded but drops the earlier lines.
                            if (x.g.a) {
                                x.g.a(x.e.toString());
                                x.e.setLength(0);
                            } else {
                                x.e.setLength(0);
                                x.e.append(logLine);
                            }
                            x.f = false;

                        } catch (Throwable ignored) {}
                    }
                }
            });

        }
    }

    /**
     * 获取日志文件
     */
    public static byte[] a(boolean stampedFile) {
        if (!a) {
            return null;
        }
        synchronized (n) {

            try {
                File file = null; // Prepare output data
                // The file is included only when the caller asks for it and the writer is still
                // usable.
                if (stampedFile && (g != null) && g.a) {
                    file = g.b;
                }

                // Returns null when the buffer is empty and no file qualifies, when logging is
                // disabled, or when anything throws.
                if (e.length() != 0 || file != null) {
                    return y.a(file, e.toString());
                }
            } catch (Throwable t) {
                return null;
            }
        }

        return null;
    }

    /**
     * Log writer/manager
     */
    public static final class a {
        // 文件路径
        private String c;
        // 日志文件
        private File b;
        // 文件是否可用
        private boolean a;
        // 文件大小上限
        private long e = 30720L;
        // 已写入的字节数
        private long d;

        /**
         * A null or empty path leaves a false, so every write on this writer returns false.
         */
        public a(String path) {
            if (path != null && !path.equals("")) {
                this.c = path;
                this.a = a();
            }
        }

        /**
         * 准备文件
         */
        private synchronized boolean a() {
            // Deletes any existing file, then creates a new empty one. Any failure sets a to
            // false. On success it returns true but does not set a itself: only the constructor
            // stores the result, and the flush task ignores it.
            try {
                b = new File(c);

                // 删除
                if (b.exists() && !b.delete()) {
                    a = false;
                    return false;
                }

                // 创建
                if (!b.createNewFile()) {
                    a = false;
                    return false;
                }

                // log文件创建成功
            } catch (Throwable th) {
                a = false;
                return false;
            }

            return true;
        }

        /**
         * 写入Log
         */
        public final synchronized boolean a(String content) {
            if (!a) {
                return false;
            }

            FileOutputStream outputStream = null;

            try {
                // The stream opens in append mode, so each call adds to the end of the file.
                outputStream = new FileOutputStream(b, true);
                byte[] bytes = content.getBytes("UTF-8");
                outputStream.write(bytes);
                outputStream.flush();
                outputStream.close();
                this.d += bytes.length;
            } catch (Throwable th) {
                // Any write error sets a to false, and every later write then returns false at
                // once.
                a = false;
                return false;
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            return true;
        }
    }
}
