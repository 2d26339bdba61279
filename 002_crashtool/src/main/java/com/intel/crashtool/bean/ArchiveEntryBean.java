/*
 * Pairs an archive name with the name of an entry inside it, both mutable, and orders such pairs
 * by entry name alone, ignoring case.
 */
package com.intel.crashtool.bean;

import org.apache.commons.lang3.StringUtils;

public class ArchiveEntryBean implements Comparable<ArchiveEntryBean> {
    private String archiveName;
    private String entryName;

    public ArchiveEntryBean(String archiveName, String entryName) {
        this.archiveName = archiveName;
        this.entryName = entryName;
    }

    public String getArchiveName() {
        return archiveName;
    }

    public void setArchiveName(String archiveName) {
        this.archiveName = archiveName;
    }

    public String getEntryName() {
        return entryName;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    /**
     * The archive name plays no part, so entries named "Log.txt" and "log.txt" in two different
     * archives compare as equal.
     */
    @Override
    public int compareTo(ArchiveEntryBean o) {
        // A null entry name sorts before any other.
        return StringUtils.compareIgnoreCase(this.getEntryName(), o.getEntryName());
    }

}
