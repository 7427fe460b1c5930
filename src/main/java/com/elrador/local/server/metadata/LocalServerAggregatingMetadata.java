/*
 * Extends LocalServerMetadata with a root flag, which defaults to true, and an optional metadata
 * parent file. Deletion hands the result of isLeafNode to the superclass delete. getInfo can add
 * the infos of ancestors ordered oldest first, and a relative_path computed from the file's parent
 * path relative to the metadata parent.
 */
package com.elrador.local.server.metadata;

import com.elrador.cache.FileCategory;
import com.elrador.local.server.LocalServerFile;
import com.elrador.local.server.LocalServerFileService;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.sf.zalbetec.annotations.NoColumn;

import org.apache.commons.lang.StringUtils;

/**
 * Abstract class to add in support for albums, playlists and groups with/without
 * children.
 *
 * NOTE - currently expects success.
 *
 */
public abstract class LocalServerAggregatingMetadata extends LocalServerMetadata {
  private boolean isRoot = true;  // default value true: metadata object is a root.
  private LocalServerFile metadataParent = null;  // default to no parent.

  protected LocalServerAggregatingMetadata(FileCategory _category) {
    super(_category);
  }

  public boolean getIsRoot() {
    return isRoot;
  }

  public void setIsRoot(boolean _isRoot) {
    isRoot = _isRoot;
  }

  // These are for the metadata object specific relative path parent.
  @NoColumn
  public void setRelativePath(LocalServerFile _metadataParent) {
    metadataParent = _metadataParent;
  }

  @NoColumn
  public LocalServerFile getRelativePath() {
    return metadataParent;
  }

  @NoColumn
  public abstract boolean isLeafNode();

  @Override
  public boolean delete() {
    if (isLeafNode()) {
      // The flag given to super.delete is exactly the result of isLeafNode.
      return super.delete(true);
    }
    else {
      return super.delete(false);
    }
  }

  @Override
  public Map<String, Object> getInfo() {
    return getInfo(false);
  }

  public Map<String, Object> getInfo(boolean _includeAncestors) {
    Map<String, Object> info = super.getInfo();
    LocalServerFileService fileService = LocalServerFileService.getInstance();
    LocalServerMetadataService metadataService = LocalServerMetadataService.getInstance();

    if (_includeAncestors) {
      List<Map<String, Object>> metadataList = new LinkedList<Map<String, Object>>();

      List<LocalServerAggregatingMetadata> ancestors = metadataService.getMetadataAncestors(this);
      // When no relative path is set yet, the file of the first ancestor returned becomes it, and
      // that also feeds the relative_path step below.
      if ((getRelativePath() == null) && !ancestors.isEmpty()) {
        // Try to set the root path...
        setRelativePath(fileService.findById(ancestors.get(0).getFileId(), false, false));
      }

      for (LocalServerAggregatingMetadata ancestor : ancestors) {
        // Ancestors are added through the no-argument getInfo, which passes false, so their own
        // ancestors are not nested.
        metadataList.add(ancestor.getInfo());
      }

      // Let's order - oldest parent first, ourselves last...
      Collections.reverse(metadataList);
      info.put("ancestors", metadataList);
    }

    if (getRelativePath() != null) {
      // Takes the part of the parent directory's path after the metadata parent's path. For
      // example, /media/music/rock/live after /media/music gives /rock/live, which becomes
      // rock/live. If the path doesn't contain the parent's path, substringAfter returns an empty
      // string and no key is stored.
      String parentPath = StringUtils.substringAfter(fileService.findParent(fileService.findById(getFileId(), false, false)).getPath(), metadataParent.getPath());
      if (parentPath.startsWith("/")) {
        parentPath = parentPath.substring(1);
      }

      if (!StringUtils.isEmpty(parentPath)) {
        info.put("relative_path", parentPath);
      }
    }

    return info;
  }
}
