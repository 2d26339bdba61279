package com.intel.crashtool.crashtoolDb.bean.util;

import java.util.Comparator;
import java.util.zip.ZipEntry;

/**
 * Orders aplog zip entries by their names, as {@link AplogNameComparator} does.
 */
public class AplogZipEntryComparator implements Comparator<ZipEntry> {

    private final AplogNameComparator nameComparator = new AplogNameComparator();

    @Override
    public int compare(ZipEntry entry1, ZipEntry entry2) {
        // A null entry compares as a null name, and AplogNameComparator decides where nulls sort.
        return nameComparator.compare(entry1 == null ? null : entry1.getName(), entry2 == null ? null : entry2.getName());
    }
}
