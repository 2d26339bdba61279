package com.intel.crashtool.bean;

/**
 * 
 * Represents an archive's entry
 *
 */
public class ArchiveEntryBean {

  /**
   * Plain holder: the constructor and setters store both names as given, null included, and
   * nothing checks that the entry belongs to the archive.
   */
  private String archiveName;
  private String entryName;

  public ArchiveEntryBean(String archiveName, String entryName) {
    this.archiveName = archiveName;
    this.entryName = entryName;
  }

  /**
   * @return the archiveName
   */
  public String getArchiveName() {
    return archiveName;
  }

  /**
   * @param archiveName the archiveName to set
   */
  public void setArchiveName(String archiveName) {
    this.archiveName = archiveName;
  }

  /**
   * @return the entryName
   */
  public String getEntryName() {
    return entryName;
  }

  /**
   * @param entryName the entryName to set
   */
  public void setEntryName(String entryName) {
    this.entryName = entryName;
  }


}
