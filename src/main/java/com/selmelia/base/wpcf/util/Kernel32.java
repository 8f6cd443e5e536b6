/*
 * JNA binding to the Windows kernel32 library; BatFileUtils calls GetCurrentProcessId to put this
 * process's id into its scripts.
 */
package com.selmelia.base.wpcf.util;

import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * 获取当前进程Id
 * 
 */
public interface Kernel32 extends Library {
    Kernel32 INSTANCE = Native.loadLibrary("kernel32", Kernel32.class);

    public int GetLogicalDriveStringsA(int bufferLength, byte[] buffer);

    public int GetSystemDirectoryA(byte[] buffer, int bufferSize);

    public int GetCurrentProcessId();
}
