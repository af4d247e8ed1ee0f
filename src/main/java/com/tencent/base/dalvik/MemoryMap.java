/*
 * Reads a Linux /proc/<pid>/maps file into one object per mapping, holding the start and end
 * address, permission bits, file offset, device, inode and path. readAsMap feeds each line to
 * parse, which matches it against a regex and keeps only lines that match and convert. findFirst
 * and sortByStartAddr then let callers pick a segment by a substring of its path, with the
 * earliest entry in list order winning.
 */
package com.tencent.base.dalvik;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 第一列：内存区域地址
 * 第二列：该内存区域的访问权限，其中最后一个字母为p表示私有，为s表示共享
 * 第三列：该内存在文件中以页为单位的偏移，vDSO等项目所在页处于内核态，这一列将为零
 * 第四列：文件系统主要和次要设备号，vDSO等项目是不映射到任何文件系统的，所以是00：00
 * 第五列：映射文件节点号，和具体文件系统有关
 * 第六列：映射文件所在目录，或者是堆栈，或者是vDSO等项目，空则是匿名映射
 */
public class MemoryMap {

    private String mPathName;
    private long mStartAddr, mEndAddr;
    private long mOffset;
    private int mInode;
    private int mPerms;
    private String mDevice;

    private static final String TAG = "MemoryMap";

    /**
     * Bit flags OR-ed together by parsePerm. Private and Shared sit in high bits, clear of the rwx
     * bits 1, 2 and 4.
     */
    interface Perm {
        int None = 0;
        int Read = 1;
        int Write = 1 << 1;
        int Execute = 1 << 2;

        int Private = 0x10000000;
        int Shared = 0x20000000;
    }

    public MemoryMap() {
        mPathName = "";
        mEndAddr = mStartAddr = 0;
        mPerms = 0;
        mOffset = 0;
        // Placeholder device, replaced by the parsed field for every entry returned by parse.
        mDevice = "--:--";
        mInode = 0;
    }

    /**
     * Matches by substring in list order, so "[heap]" matches any path containing it; a null list
     * gives null.
     */
    public static MemoryMap findFirst(List<MemoryMap> mapList, String pathName) {
        MemoryMap resu = null;

        if (mapList != null) {
            for (MemoryMap currMap : mapList) {
                String currName = currMap.getPathName();
                if (currName != null && currName.contains(pathName)) {
                    resu = currMap;
                    break;
                }
            }
        }

        return resu;
    }

    /**
     * Sorts ascending in place. It compares with < and == instead of subtracting, since the
     * difference of two longs cannot safely be narrowed to the int result.
     */
    public static void sortByStartAddr(List<MemoryMap> mapList) {
        if (mapList != null) {
            Collections.sort(mapList, new Comparator<MemoryMap>() {
                public int compare(MemoryMap lhs, MemoryMap rhs) {
                    long lhsAddr = lhs.getStartAddr();
                    long rhsAddr = rhs.getStartAddr();
                    return lhsAddr < rhsAddr ? -1 : (lhsAddr == rhsAddr ? 0 : 1);
                }
            });
        }
    }

    public static List<MemoryMap> getSelfMap() {
        return readAsMap("/proc/self/maps");
    }

    public static List<MemoryMap> getMap(int pid) {
        return readAsMap("/proc/" + pid + "/maps");
    }

    /**
     * Never returns null. A missing or unreadable file is logged and yields whatever lines were
     * parsed before the failure, possibly none. Lines that parse rejects are simply left out.
     */
    public static List<MemoryMap> readAsMap(String mmapFilePath) {
        List<MemoryMap> resultMap = new ArrayList<MemoryMap>();

        File mmapFile = new File(mmapFilePath);

        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(mmapFile)));

            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                MemoryMap currMap = parse(line);
                if (currMap != null) {
                    resultMap.add(currMap);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "fatal error reading " + mmapFile.getAbsolutePath(), e);
        } finally {
            //释放下资源
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception ignored) {
                }
            }
        }

        return resultMap;
    }

    /**
     * Pattern groups are start-end, perms, offset, device, inode and the rest of the line as the
     * path. For example, "00008000-0000a000 r-xp 00000000 1f:01 123 /system/bin/app_process" gives
     * start 0x8000, end 0xa000, Read|Execute|Private, offset 0, device "1f:01", inode 123.
     */
    private static MemoryMap parse(String mmapFileLine) {
        MemoryMap resuMap = null;

        if (!TextUtils.isEmpty(mmapFileLine)) {
            Pattern p = Pattern
                    .compile("([0-9a-zA-Z]+)-([0-9a-zA-Z]+)\\s+([rwxps-]+)\\s+([0-9a-zA-Z]+)\\s+([^\\s]+)[\\s+]([^\\s]+)\\s+(.*)");
            Matcher m = p.matcher(mmapFileLine);
            if (m.matches() && m.groupCount() >= 7) {
                try {
                    resuMap = new MemoryMap();
                    resuMap.mStartAddr = parseHex(m.group(1));
                    resuMap.mEndAddr = parseHex(m.group(2));
                    resuMap.mPerms = parsePerm(m.group(3));
                    resuMap.mOffset = parseHex(m.group(4));
                    resuMap.mDevice = m.group(5);
                    // The inode is decimal in the maps file; it is cut to int, so large values wrap.
                    resuMap.mInode = (int) Long.parseLong(m.group(6));
                    resuMap.mPathName = m.group(7);
                } catch (Exception e) {
                    resuMap = null;
                    Log.w(TAG, "exception during parsing line = [" + mmapFileLine
                            + "]", e);
                }

            } else {
                Log.w(TAG, "cannot parse line = [" + mmapFileLine + "]");
            }
        }

        return resuMap;
    }

    /**
     * Reads base 16 without a prefix, e.g. "4000a000" gives 1073782784. Empty input and values
     * beyond the long range throw NumberFormatException.
     */
    private static long parseHex(String hexStr) throws NumberFormatException {
        long resu = 0;

        if (TextUtils.isEmpty(hexStr)) {
            throw new NumberFormatException("Please tell me how to convert EMPTY to a number?");
        } else {
            resu = Long.parseLong(hexStr, 16);
        }

        return resu;
    }

    /**
     * Each letter is tested anywhere in the string regardless of position, e.g. "rw-p" gives 1 | 2
     * | 0x10000000 = 0x10000003; an empty string gives 0 (None).
     */
    private static int parsePerm(String permStr) {
        int resu = 0;

        if (!TextUtils.isEmpty(permStr)) {
            if (permStr.indexOf('r') >= 0) {
                resu |= Perm.Read;
            }
            if (permStr.indexOf('w') >= 0) {
                resu |= Perm.Write;
            }
            if (permStr.indexOf('x') >= 0) {
                resu |= Perm.Execute;
            }

            if (permStr.indexOf('s') >= 0) {
                resu |= Perm.Shared;
            }
            if (permStr.indexOf('p') >= 0) {
                resu |= Perm.Private;
            }
        }

        return resu;
    }

    public long getStartAddr() {
        return mStartAddr;
    }

    public long getEndAddr() {
        return mEndAddr;
    }

    public int getPerms() {
        return mPerms;
    }

    public long getOffset() {
        return mOffset;
    }

    public String getDevice() {
        return mDevice;
    }

    public int getInode() {
        return mInode;
    }

    public String getPathName() {
        return mPathName;
    }
}
