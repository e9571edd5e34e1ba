/*
 * Replacement for the APK expansion zip library's reader, which no registry serves: it indexes
 * the entries of one or more zip files (later files win) and hands out a stream, or for an entry
 * stored without compression a descriptor on its bytes inside the zip.
 */
package com.android.vending.expansion.zipfile;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

public class ZipResourceFile {

    private static final int LOCAL_HEADER_SIZE = 30;

    private final HashMap<String, File> entryFiles = new HashMap<String, File>();

    /**
     * The library's class has a public constructor that takes the first zip's path, and an
     * addPatchFile that takes a path; here the object starts empty, and every file, the first
     * included, comes in through this method as a File.
     */
    void addPatchFile(File zipFile) throws IOException {
        ZipFile zip = new ZipFile(zipFile);
        try {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                entryFiles.put(entry.getName(), zipFile);
            }
        } finally {
            zip.close();
        }
    }

    /**
     * @return a stream on the entry's uncompressed bytes, null if no file holds it
     */
    public InputStream getInputStream(String assetPath) throws IOException {
        File file = entryFiles.get(assetPath);
        if (file == null) {
            return null;
        }
        // Unlike the library's class, which keeps each indexed zip open, this opens the zip again
        // for every stream and closes it only when the stream is closed.
        final ZipFile zip = new ZipFile(file);
        return new FilterInputStream(zip.getInputStream(zip.getEntry(assetPath))) {
            @Override
            public void close() throws IOException {
                super.close();
                zip.close();
            }
        };
    }

    /**
     * @return a descriptor on the entry's bytes, null if no file holds it or it is compressed
     */
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) throws IOException {
        File file = entryFiles.get(assetPath);
        if (file == null) {
            return null;
        }
        long length;
        ZipFile zip = new ZipFile(file);
        try {
            ZipEntry entry = zip.getEntry(assetPath);
            if (entry.getMethod() != ZipEntry.STORED) {
                return null;
            }
            length = entry.getSize();
        } finally {
            zip.close();
        }
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            long localHeaderOffset = findLocalHeader(raf, assetPath);
            // name and extra field lengths, little endian, at 26 and 28 of the local header
            raf.seek(localHeaderOffset + 26);
            int nameLength = readShort(raf);
            int extraLength = readShort(raf);
            long dataOffset = localHeaderOffset + LOCAL_HEADER_SIZE + nameLength + extraLength;
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(pfd, dataOffset, length);
        } finally {
            raf.close();
        }
    }

    /** Walks the central directory, found from the end record, to the entry's local header. */
    private static long findLocalHeader(RandomAccessFile raf, String name) throws IOException {
        long end = raf.length() - 22;
        while (end >= 0) {
            raf.seek(end);
            if (readInt(raf) == 0x06054b50) {
                break;
            }
            end--;
        }
        raf.seek(end + 10);
        int count = readShort(raf);
        raf.seek(end + 16);
        long position = readInt(raf) & 0xffffffffL;
        for (int i = 0; i < count; i++) {
            raf.seek(position + 28);
            int nameLength = readShort(raf);
            int extraLength = readShort(raf);
            int commentLength = readShort(raf);
            raf.seek(position + 42);
            long localOffset = readInt(raf) & 0xffffffffL;
            byte[] nameBytes = new byte[nameLength];
            raf.readFully(nameBytes);
            if (name.equals(new String(nameBytes, "UTF-8"))) {
                return localOffset;
            }
            position += 46 + nameLength + extraLength + commentLength;
        }
        throw new IOException("No entry " + name);
    }

    private static int readShort(RandomAccessFile raf) throws IOException {
        return raf.read() | (raf.read() << 8);
    }

    private static int readInt(RandomAccessFile raf) throws IOException {
        return readShort(raf) | (readShort(raf) << 16);
    }
}
