/*
 * A single shared handler keeps a CombinedAggregate metadata record for photo and video files,
 * storing whether each entry is a regular file (a leaf). process filters by category, fetches the
 * record through LocalServerMetadataService, sets the leaf flag and saves it. Thumbnails are
 * delegated to the file itself, and only the form that takes Dimensions is supported.
 */
package com.elrador.local.server.metadata.combined;

import com.elrador.cache.FileCategory;
import com.elrador.local.server.LocalServerFile;
import com.elrador.local.server.metadata.FiletypeHandlerInterface;
import com.elrador.local.server.metadata.LocalServerMetadata;
import com.elrador.local.server.metadata.LocalServerMetadataService;
import com.elrador.util.Dimensions;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.TimeoutException;

public class CombinedAggregateFiletypeHandler implements FiletypeHandlerInterface {

    /**
     * Only these categories are processed; the EnumSet gives a cheap contains check on each call.
     */
    public static final Set<FileCategory> COMBINED_CATEGORIES = EnumSet.of(FileCategory.Photo, FileCategory.Video);

    private static final int DIRECTORY_CRITERIA = 1;

    private static CombinedAggregateFiletypeHandler instance = null;

    private CombinedAggregateFiletypeHandler() {
    }

    /**
     * The method is synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized CombinedAggregateFiletypeHandler getInstance() {
        if (instance == null) {
            instance = new CombinedAggregateFiletypeHandler();
        }
        return instance;
    }

    @Override
    public boolean process(LocalServerFile file) {
        // Files of any other category, such as Music, return false before the database is touched.
        if (!COMBINED_CATEGORIES.contains(file.getCategory())) {
            return false;
        }

        LocalServerMetadataService lsms = LocalServerMetadataService.getInstance();
        LocalServerMetadata metadata = lsms.getMetadata(file.getId(),
                                                        FileCategory.CombinedAggregate,
                                                        true);

        // The lookup may return null or a record of a different category, and both cases return
        // false, so the cast below cannot fail.
        if (metadata == null || metadata.getCategory() != FileCategory.CombinedAggregate) {
            return false;
        }

        LocalServerCombinedAggregateMetadata metaCA = (LocalServerCombinedAggregateMetadata) metadata;
        // A directory gets false here and a regular file gets true, following isFile.
        metaCA.setIsLeaf(file.isFile());

        // The outcome of saving the record becomes the result of process.
        return lsms.updateMetadata(metaCA);
    }

    @Override
    public boolean canResizeThumbnail() {
        return true;
    }

    @Override
    public BufferedImage getThumbnail(LocalServerFile file) throws IOException, TimeoutException {
        // Callers must use the overload that takes Dimensions, because this one always throws.
        throw new UnsupportedOperationException("Cannot call getThumbnail without dimensions here...");
    }

    @Override
    public RenderedImage getThumbnail(LocalServerFile file, Dimensions dimensions) throws IOException, TimeoutException {
        return file.getThumbnail(dimensions);
    }

    @Override
    public int getDirectoryCriteria() {
        return DIRECTORY_CRITERIA;
    }

    @Override
    public boolean canAggregate() {
        return true;
    }

    @Override
    public boolean shouldRefreshOnRename() {
        return true;
    }

    @Override
    public boolean shouldIgnore(File file) {
        return false;
    }

}
