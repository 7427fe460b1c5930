package com.elrador.media.ui;

import com.elrador.app.AppEventManager;
import com.elrador.app.EventListener;
import com.elrador.app.RunnableManager;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.CacheSettings;
import com.elrador.configuration.whitelabel.SetupWizardConfig;
import com.elrador.db.DBServer;
import com.elrador.folderwatcher.FolderWatcher;
import com.elrador.folderwatcher.FolderWatcherException;
import com.elrador.local.server.LocalServerFile;
import com.elrador.local.server.LocalServerFileService;
import com.elrador.os.NativeHelper;
import com.elrador.os.Platform;
import com.elrador.swt.SafeListener;
import com.elrador.ui.ZumoUI;
import com.elrador.util.FileUtility;
import com.elrador.util.ResourceHelper;
import com.elrador.util.SWTUtil;
import com.elrador.util.SafeRunnable;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * A GUI component that can display and add an arbitrary list of file system
 * directories. This is a Tree (not a Viewer)
 */
public class CombinedMediaSelector implements EventListener{
    /* I18N */
    protected static final I18n i18n = I18nFactory.getI18n(CombinedMediaSelector.class,
            "com.elrador.i18n.Messages");

    /* LOG */
    protected static final Log log = LogFactory.getLog("com.elrador.media.ui.CombinedMediaSelector");

    /* Constants */
    private static final String PATH_TEXT_COLOR = "888888";
    private static final int NAME_COLUMN_INDEX = 0;
    private static final int PATH_COLUMN_INDEX = 1;
    private static final int PATH_COLUMN_WIDTH = 180;

    /* UI, model, data */
    private ZumoUI ui;
    //The list of nodes that is/will be populated in the data model.
    private SortedSet<File> nodes = Collections.synchronizedSortedSet(new TreeSet<File>());
    //The list of nodes that is currently linking.
    private SortedSet<File> existingNodes = Collections.synchronizedSortedSet(new TreeSet<File>());

    /**
     * Re-read in the constructor and kept current by DB_STARTED and DB_SHUTDOWN. For an empty list
     * it picks between the loading spinner and the "No content yet" text.
     */
    protected boolean dbStarted = DBServer.getInstance().started();
    protected boolean uiReady = false;
    private boolean autoApply;

    /* The tree containing the file paths */
    protected Tree fileTree;

    /* Formatted text */
    private Font itemFont;
    private Font pathFont;
    private Font emptyFont;
    private Color pathColor;
    private TreeColumn nameColumn;
    private TreeColumn pathColumn;

    /**
     * @param ui the containing UI
     * @param prefShell the parent shell (not used)
     */
    public CombinedMediaSelector(ZumoUI ui, Shell prefShell) {
        // The selector keeps two sets. nodes is the edited list the tree shows, and existingNodes
        // holds the folders last loaded or applied. apply() turns the difference into
        // FolderWatcher add and remove calls.
        this.ui = ui;
        this.setAutoApply(false);

        // The registration stays until dispose() is called.
        AppEventManager.getManager().addEventListener(this);
        dbStarted = DBServer.getInstance().started();
        // uiReady is still false here, so only the model is filled; construct draws the tree
        // later.
        refreshData();
    }

    public boolean shouldAutoApply() {
        return autoApply;
    }

    public void setAutoApply(boolean autoApply) {
        this.autoApply = autoApply;
    }

    /**
     * Refresh both the model list and the UI tree.
     */
    public synchronized void refreshData() {
        // Read the current data into our existingNodes list, and then copy
        // existing nodes into the nodes list, for the UI to use.
        existingNodes.clear();

        List<LocalServerFile> dirs = LocalServerFileService.getInstance().findTopDirs();
        if (dirs != null) {
            for (LocalServerFile dir : dirs) {
                File f = dir.getFile();
                existingNodes.add(f);
            }
        }

        // nodes is replaced by the stored folders. Any folder added or removed but not yet applied
        // is lost on every refresh, including refreshes triggered by folder and database events.
        nodes.clear();
        nodes.addAll(existingNodes);

        // Only do the UI refresh at this point if the UI is ready
        if (uiReady) {
            refreshUI();
        }
    }

    /**
     * Creates the folder tree inside the given composite.
     * @param c the parent composite
     * @param style additional style bits for the tree
     */
    public void construct (Composite c, int style) {
        //prepare text formatting options
        itemFont = ui.getSystemFontOfSize(8, SWT.NORMAL);
        pathFont = ui.getSystemFontOfSize(7, SWT.NORMAL);
        emptyFont = ui.getSystemFontOfSize(9, SWT.BOLD);
        pathColor = ui.getColor(PATH_TEXT_COLOR);

        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.grabExcessHorizontalSpace = true;
        gd.grabExcessVerticalSpace = true;
        gd.horizontalAlignment = GridData.FILL;
        gd.verticalAlignment = GridData.FILL;
        gd.widthHint = c.getClientArea().width;

        // SWT.SINGLE limits the selection to one item.
        fileTree = new Tree(c, style | SWT.V_SCROLL | SWT.SINGLE);
        fileTree.setLayoutData(gd);
        fileTree.setFont(itemFont);
        fileTree.setHeaderVisible(true);

        nameColumn = new TreeColumn(fileTree, SWT.LEFT);
        nameColumn.setText(i18n.tr("Folder"));
        pathColumn = new TreeColumn(fileTree, SWT.LEFT);
        pathColumn.setText(i18n.tr("Location"));
        pathColumn.setWidth(PATH_COLUMN_WIDTH);

        //Create deferred children when necessary
        fileTree.addListener(SWT.Expand, new Listener() {
            public void handleEvent(Event event) {
                // A lone child with no data is treated as a placeholder and is replaced by the
                // folder's subdirectories on expansion. Items with several children, or none, are
                // left as they are.
                TreeItem rootNode = (TreeItem) event.item;
                TreeItem[] children = rootNode.getItems();
                // If there's more than one node, it's not a deferred node.
                if (children.length != 1) {
                    return;
                }
                // If there's at least one child and it has no data set, it's
                // a deferred node.
                if (children[0].getData() != null) {
                    return;
                }

                children[0].dispose();
                File f = (File) rootNode.getData();

                if (f == null) {
                    return;
                }
                // listFiles returns null on an I/O error or when the path is no longer a
                // directory. The placeholder is already disposed by then, so the item shows no
                // children. Plain files are skipped.
                File[] subChildren = f.listFiles();
                if (subChildren == null) {
                    return;
                }
                for(File sc : subChildren) {
                    if (!sc.isDirectory()) {
                        continue;
                    }
                    TreeItem i = new TreeItem(rootNode, 0);
                    populateTreeItem(i, sc);
                }
                layoutColumns();
            }
        });

        layoutColumns();

        // This must be set before the refreshUI call below, which does nothing while it is false.
        // The dispose listener clears it again so later refreshes skip the disposed tree.
        uiReady = true;
        c.addListener(SWT.Dispose, new SafeListener(){
            @Override
            public void safeHandleEvent(Event event) {
                itemFont.dispose();
                pathFont.dispose();
                emptyFont.dispose();
                uiReady = false;
            }
        });

        //Always refresh data to make sure we start in the correct state
        refreshUI();
    }

    /**
     * Listener will trigger when an item is selected in the tree
     * @param listener
     */
    public void addSelectionListener(Listener listener) {
        // Only valid after construct, which creates fileTree.
        fileTree.addListener(SWT.Selection, listener);
    }

    public void dispose() {
        AppEventManager.getManager().removeEventListener(this);
    }

    public void populateDefault(){
        // Scan roots go straight into nodes without the ancestor check that addFolder does;
        // duplicates collapse in the sorted set.
        for(File mediaRoot : NativeHelper.getMediaScanRoots()){
            nodes.add(mediaRoot);
        }
        refreshUI();
        autoApply();
    }

    public void addFolder(File folder) {
        // Collects the folder and all of its ancestors. Example: with /home/u/Music in nodes,
        // adding /home/u/Music/Rock is refused, while adding /home/u is accepted because only
        // ancestors are checked. This method neither refreshes nor applies; callers do both.
        Set<File> parentFolders = new HashSet<File>();
        File cursor = folder;
        while (cursor != null) {
            parentFolders.add(cursor);
            cursor = cursor.getParentFile();
        }

        Set<File> current;
        synchronized (nodes) {
            current = new HashSet<File>(nodes);
        }
        for(File node : current) {
            if(parentFolders.contains(node)){
                ZumoUI.getInstance().showMessage(
                        i18n.tr("The folder you are trying to add already exists in {0}", node.getName()),
                        i18n.tr("Could not add folder"),
                        SWT.ICON_ERROR | SWT.OK
                    );
                return;
            }
        }

        nodes.add(folder);
    }

    /**
     * This method removes the selected treeitem (folder) from the list
     */
    public void removeCurrent() {
        TreeItem[] selectedNodes = fileTree.getSelection();

        if (selectedNodes == null) {
            return;
        }

        for (TreeItem selectedNode : selectedNodes) {
            // Only top-level items hold a folder from nodes. A selected subfolder's file is not in
            // nodes, so removing it changes nothing.
            File nodeFolder = (File) selectedNode.getData();
            removeFolder(nodeFolder);
        }

        refreshUI();
        autoApply();
    }

    public void removeFolder(File folder) {
        nodes.remove(folder);
    }

    public void apply() {
        // Runs on its own thread, so the caller returns at once and the watcher changes happen
        // later.
        Thread applyThread = new Thread(new SafeRunnable() {

            @SuppressWarnings("unchecked")
            @Override
            public void safeRun() {
                synchronized(CombinedMediaSelector.this) {
                    // Both sets are copied before existingNodes is overwritten, so the diff compares
                    // against the previously applied state even if nodes changes meanwhile.
                    TreeSet<File> finalNodes;
                    synchronized (nodes) {
                        finalNodes = new TreeSet<File>(nodes);
                    }

                    TreeSet<File> newExistingNodes = new TreeSet<File>(existingNodes);

                    // Save a copy of the nodes so we reflect what we just applied, in case the
                    // model is changed while we are processing.
                    existingNodes.clear();
                    existingNodes.addAll(finalNodes);

                    // Any folder at all turns the local server on; an empty list leaves the setting as
                    // it is.
                    if (finalNodes.size() > 0 && !AppSettings.getLocalServerEnabled()) {
                        AppSettings.setLocalServerEnabled(true);
                    }

                    // Removals run before additions. Example: previously {A, B}, now {B, C}: A is
                    // removed from the watcher, C is added and B is left untouched.
                    for (File node : newExistingNodes){
                        if(!finalNodes.contains(node)){
                            FolderWatcher.getWatcher().removeFolder(node);
                        }
                    }

                    for (File node : finalNodes){
                        if(!newExistingNodes.contains(node)){
                            FolderWatcher.getWatcher().addFolder(node, false);
                        }
                    }
                }
            }
        }, "ApplyMediaSelector");
        applyThread.start();
    }

    /**
     * This method uses a DirectoryDialog to allow users to add
     * directories of their choice to the list of nodes
     */
    public void browseAndAddFile () {
        DirectoryDialog fd = new DirectoryDialog(ui.getShell(), SWT.APPLICATION_MODAL);
        fd.setText(i18n.tr("Add Folder"));

        if (Platform.isWindows()) {
            fd.setFilterPath(CacheSettings.getDefaultUserCacheDirRoot().getAbsolutePath());
        } else {
            fd.setFilterPath(System.getProperty("user.home"));
        }

        // Null when the user cancels the dialog.
        String directory = fd.open();

        if(directory != null) {
            File newDirectory = new File(directory);
            try {
                // canAddFolder signals refusal by throwing. Its message is shown as is and nothing
                // is added.
                FolderWatcher.canAddFolder(newDirectory, false);
            } catch (FolderWatcherException e) {
                log.warn("cannot add folder: "+newDirectory, e);
                MessageBox dialog = new MessageBox(ui.getShell(), SWT.ICON_ERROR | SWT.OK);
                dialog.setText(i18n.tr("Error selecting folder"));
                dialog.setMessage(e.getMessage());
                dialog.open();
                return;
            }

            addFolder(newDirectory);
            refreshUI();
            autoApply();
        }
    }

    /**
     * This method refreshes the UI with the contents in the models.  The
     * update is always scheduled through asyncExec.
     */
    public void refreshUI() {
        // uiReady is checked only when scheduling; the update itself runs later on the UI thread.
        if (!uiReady) {
            return;
        }

        ZumoUI.asyncExec(new SafeRunnable() {
            @Override
            public void safeRun() {
                // Keep track of everything we've got in the tree now.
                Set<File> existingFilesInTree = new HashSet<File>();

                // Examine each top-level node in the tree.  It should either have data (a file),
                //  or still be set as the loading marker.  Check for removal first, because that
                //  will be what sets the UI into the loading state again.
                TreeItem[] fileNodesFromTree = fileTree.getItems();
                // Items without data are the empty or loading message. They are always removed and
                // recreated below if still needed. Items whose folder has left nodes are disposed.
                if (fileNodesFromTree != null) {
                    for (TreeItem nodeFromTree : fileNodesFromTree) {
                        File fileFromTree = (File)nodeFromTree.getData();
                        if (fileFromTree != null) {
                            if (!nodes.contains(fileFromTree)) {
                                nodeFromTree.dispose();
                            } else {
                                existingFilesInTree.add(fileFromTree);
                            }
                        } else {
                            // loading.  Remove it.  It will be cycled back in naturally if we need it.
                            nodeFromTree.dispose();
                        }
                    }
                }

                if (nodes.isEmpty()) {
                    final TreeItem item = new TreeItem(fileTree, 0);
                    item.setFont(emptyFont);
                    // Are we in an initial loading state, or an empty state?
                    if (dbStarted) {
                        item.setText(i18n.tr("No content yet. You can add folders using the button below."));
                    } else {
                        item.setText(i18n.tr("Loading content..."));
                        ImageLoader loader = new ImageLoader();
                        loader.load(ResourceHelper.findResource(SetupWizardConfig.getSpinnerImage()).getPath());

                        // The first frame shows at once; the timer swaps in the later frames.
                        Image firstImage = new Image(ui.getDisplay(), loader.data[0]);
                        ui.registerResource(firstImage);
                        item.setImage(firstImage);

                        final long[] runnableID = new long[1];

                        SafeRunnable runnable = new SafeRunnable() {
                            int imageNumber = 0;
                            Image lastImage = null;
                            public void safeRun() {
                                // The next refreshUI disposes this item, and the animation stops
                                // by unregistering itself here.
                                if ((item == null) || (item.isDisposed())) {
                                    RunnableManager.getInstance().unregisterRunnable(runnableID[0]);
                                    if (lastImage != null && !lastImage.isDisposed()) {
                                        lastImage.dispose();
                                    }
                                    return;
                                }

                                // After the last frame, we loop back to the first frame.
                                if (imageNumber == loader.data.length - 1) {
                                    // With 8 frames the index runs 0 to 7 and then wraps to 0.
                                    imageNumber = 0;
                                } else {
                                    imageNumber++;
                                }

                                ImageData data = loader.data[imageNumber];
                                Image image = new Image(ui.getDisplay(), data);

                                // Each frame image is disposed when it is replaced, so frames do
                                // not pile up.
                                Image oldImage = item.getImage();
                                if (oldImage != null && !oldImage.isDisposed()) {
                                    oldImage.dispose();
                                }
                                item.setImage(image);
                                lastImage = image;
                            }
                        };

                        // Use 83ms per frame, which is about 12 fps.
                        runnableID[0] = RunnableManager.getInstance().registerRunnable(runnable,
                                83, true);
                    }
                } else {
                    // Add a tree root to the selection list for each file in the
                    //  list that wasn't already added (the files that are already
                    //  present for us don't get re-added, as it causes issues with
                    //  the tree selection model).
                    Set<File> remainingFileNodes;
                    synchronized (nodes) {
                        remainingFileNodes = new HashSet<File>(nodes);
                    }
                    // Items already in the tree are kept rather than recreated, which preserves
                    // the selection. New items follow the HashSet's order, not the sorted order of
                    // nodes.
                    for (File toAdd : remainingFileNodes) {
                        if (existingFilesInTree.contains(toAdd)) {
                            continue;
                        }
                        TreeItem item = new TreeItem(fileTree, 0);
                        populateTreeItem(item, toAdd);
                    }
                }

                layoutColumns();
            }
        });
    }

    /**
     * Returns the containing UI
     * @return ZumoUI
     */
    protected ZumoUI getUI() {
        return ui;
    }

    /**
     * Returns the model list
     * @return SortedSet<File>
     */
    protected SortedSet<File> getNodes() {
        return nodes;
    }

    /**
     * Determines if the given TreeItem is the root or not
     * @return boolean
     */
    protected boolean isRoot(TreeItem item) {
        return item.getParentItem() == null;
    }

    /**
     * This method populates tree items with images and text
     * @param t, the tree item
     * @param selection, the selected file
     */
    private void populateTreeItem(TreeItem t, File selection) {
        t.setData(selection);
        t.setText(NAME_COLUMN_INDEX, FileUtility.getDisplayFileName(selection));
        t.setImage(NAME_COLUMN_INDEX, SWTUtil.getFileImage(ZumoUI.getInstance().getDisplay(), selection));
        // A folder with subfolders gets the empty child that the Expand listener replaces by them.
        File[] subDirs = FileUtility.listDirs(selection);
        if (subDirs != null && subDirs.length > 0) {
            new TreeItem(t, 0);
        }
        // Only top-level items get the shortened parent path. Filesystem roots have no parent and
        // leave the column blank.
        if (isRoot(t) && selection.getParent() != null) {
            t.setFont(PATH_COLUMN_INDEX, pathFont);
            GC gc = new GC(ui.getDisplay());
            t.setText(PATH_COLUMN_INDEX, SWTUtil.shortenText(gc, selection.getParent(), PATH_COLUMN_WIDTH));
            gc.dispose();
            t.setForeground(PATH_COLUMN_INDEX, pathColor);
        }
    }

    private void layoutColumns() {
        // Example: a 500-pixel client area gives the name column 320 and the path column 180. With
        // no nodes the path column is hidden and the message spans the full width.
        int totalWidth = fileTree.getClientArea().width;
        if (nodes.isEmpty()) {
            nameColumn.setWidth(totalWidth);
            pathColumn.setWidth(0);
        } else {
            nameColumn.setWidth(totalWidth - PATH_COLUMN_WIDTH);
            pathColumn.setWidth(PATH_COLUMN_WIDTH);
        }
    }

    private void autoApply() {
        if (shouldAutoApply()) {
            apply();
        }
    }


    /**
     * Each event rebuilds the model from the stored folders. The database events update dbStarted
     * first, so an empty tree shows the right message.
     */
    public void onApplicationEvent(AppEventManager.Event evt) {
        switch(evt) {
            case FOLDER_LINKED:
            case FOLDER_UNLINKED:
                refreshData();
                break;
            case DB_STARTED:
                dbStarted = true;
                refreshData();
                break;
            case DB_SHUTDOWN:
                dbStarted = false;
                refreshData();
                break;
        }
    }
}
