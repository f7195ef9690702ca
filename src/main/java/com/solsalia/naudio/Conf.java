package com.solsalia.naudio;

import android.content.Context;
import android.media.AudioRecord;
import android.os.Build;

/**
 * Singleton wrapper around the native "xrecorder" library. Every native call is guarded by an SDK
 * check because the library is loaded only on Lollipop and later.
 */
public class Conf {

    private static final String TAG = Conf.class.getSimpleName();

    private static Conf instance = null;

    private static final Object lock = new Object();

    private int sdkLevel = Build.VERSION.SDK_INT;

    // The native library is only loaded on Lollipop and later.
    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            try {
                System.loadLibrary("xrecorder");
            } catch (Exception e) {e.printStackTrace();}
    }

    private Conf() {

    }

    protected long systemCtx = 0;

    private native boolean init();
    public native void destroy();

    /**
     * @return the shared instance, or null if native initialization failed
     */
    public static Conf getInstance() {
        // All reads and writes of instance go through lock. A failed init leaves instance null, so
        // the next call builds and initializes a fresh object.
        synchronized(lock) {
            if (instance == null) {
                instance = new Conf();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    if (! instance.init() )
                        instance = null;
                }
            }
            return instance;
        }
    }


    public static void destroyInstance() {
        synchronized(lock) {
            // Before Lollipop no library is loaded, so destroy is never called there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                try {
                    if (instance != null) {
                        instance.destroy();
                        instance = null;
                    }
                } catch (Exception e) {e.printStackTrace();}
            }

        }
    }

    /* attaches XRecorder to an AudioRecord */
    public native boolean phase1(Context context, AudioRecord ar, int preset, int samplingRate);
    public native void phase2();
    public native void setPhase(int phase);

    /* Attaches XRecorder to the given AudioRecord; does nothing before Lollipop. */
    public static void setXRecorder(Context context, AudioRecord ar, int preset, int samplingRate)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            try {
                // getInstance returns null when native init failed; the resulting
                // NullPointerException is caught and logged here.
                Conf.getInstance().phase1(context, ar, preset, samplingRate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void finalize() throws Throwable {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            destroy();
        super.finalize();
    }
}
