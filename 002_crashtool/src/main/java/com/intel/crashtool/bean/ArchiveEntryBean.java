package com.intel.crashtool.bean;

import org.apache.commons.lang3.StringUtils;

/**
 * Ordered by entry name only, ignoring case; the archive name never takes part in the comparison.
 */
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

    @Override
    public int compareTo(ArchiveEntryBean o) {
        // A blank entry name on either side makes the pair compare as equal (0), so sorts keep
        // such entries where they were and the ordering is not a strict total order.
        if (StringUtils.isNotBlank(this.getEntryName()) && StringUtils.isNotBlank(o.getEntryName())) {
            return this.getEntryName().compareToIgnoreCase(o.getEntryName());
        } else {
            return 0;
        }
    }

}
