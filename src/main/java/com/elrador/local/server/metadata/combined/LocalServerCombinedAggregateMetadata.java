package com.elrador.local.server.metadata.combined;

import com.elrador.cache.FileCategory;
import com.elrador.local.server.metadata.LocalServerAggregatingMetadata;

import net.sf.zalbetec.annotations.NoColumn;

/**
 * A node of the combined photo and video tree. Files are leaves; directories aggregate them.
 */
public class LocalServerCombinedAggregateMetadata extends LocalServerAggregatingMetadata {

    private boolean isLeaf = false;

    public LocalServerCombinedAggregateMetadata() {
        super(FileCategory.CombinedAggregate);
    }

    public boolean getIsLeaf() {
        return isLeaf;
    }

    public void setIsLeaf(boolean isLeaf) {
        this.isLeaf = isLeaf;
    }

    @NoColumn
    @Override
    public boolean isLeafNode() {
        return isLeaf;
    }
}
